/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * outcome is reported through local broadcasts, and the status is persisted to shared preferences
 * so other components can poll it through readStatus and the is* helpers. LOAD reads a file with a
 * PlaylistLoader, checks its age and stores the result in the static loadedPlaylist. EXPAND takes
 * that stored playlist, adds tracks from four string-array resources and can then save the result;
 * SAVE writes whatever loadedPlaylist holds. CANCEL is handled on the main thread in
 * onStartCommand, which flags cancellation and cancels the current loader or expander; the worker
 * checks for this after each job step.
 */
package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned by the worker before each load or save, so that onStartCommand and onDestroy on the
     * main thread can reach the running instance and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL intent on the main thread; the worker reads it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance; it is shared between the LOAD,
     * EXPAND and SAVE jobs and with callers of getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1589490535_a2f78860fb_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the freshness check in loadPlaylist, so a file with
     * any timestamp is accepted; without this extra, onHandleIntent would use a one-day limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.LOAD", null, context,
                PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, loader refers to the instance created by savePlaylist, so it is left
        // alone rather than flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME");
                // A missing extra means a limit of one day; 0 or a negative value turns the age
                // check off.
                final long maxAgeMs = intent
                        .getLongExtra(
                                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // a cancel may have arrived while loading
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result without a cancel means loadPlaylist failed or rejected the
                        // file, and STATUS carries the status it left, such as STALE or NOT_FOUND.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent resIntent = new Intent();
                                resIntent.setAction(
                                        "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getLoadedPlaylist on PLAYLIST_LOADED already see the new
                                // playlist.
                                loadedPlaylist = playlist;
                                resIntent.putExtra(
                                        "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", filename);
                                resIntent.putExtra(
                                        "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(resIntent);
                            }
                        } else {
                            final Intent resIntent = new Intent();
                            resIntent
                                    .setAction(
                                            "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resIntent
                                    .putExtra(
                                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS", status.name());
                            resIntent.putExtra(
                                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(resIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setLoadedPlaylist cannot change the
                // input partway through the job.
                final Playlist inputPlaylist = loadedPlaylist;
                String playlistId = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // All four IDs must name string-array resources; 0 is not a valid resource ID,
                    // so getStringArray would throw for any extra that is missing.
                    final int scTracksResId = intent.getIntExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int scTrackNamesResId = intent.getIntExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int scTrackDescsResId = intent.getIntExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int scTrackTypesResId = intent.getIntExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; in that case savePlaylist rejects it later
                    // and reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) { // quickly respond to cancel
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, inputPlaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a CANCEL on the
                            // main thread can call cancel on this expander while it runs.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                final String[] scTracks = resources.getStringArray(scTracksResId);
                                final String[] scTrackNames = resources.getStringArray(scTrackNamesResId);
                                final String[] scTrackDescs = resources.getStringArray(scTrackDescsResId);
                                final String[] scTrackTypes = resources.getStringArray(scTrackTypesResId);
                                expander.artist = inputPlaylist.artist;
                                expander.image = inputPlaylist.image;
                                expander.description = inputPlaylist.description;
                                expander.link = inputPlaylist.link;
                                expandedPlaylist = expander.addTracks(scTracks, scTrackNames, scTrackDescs, scTrackTypes).build();
                            }
                        }
                    }
                    // check expander, too, as the expansion may have been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent resIntent = new Intent();
                            resIntent.setAction(
                                    "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            resIntent.putExtra(
                                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resIntent);
                        }
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, playlistId is still null, so the error broadcast
                    // carries only STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // cancel event is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file passed
     * the age check; every other path returns null after setting a status. Example: with the start
     * time at 1,000,000 ms, a file timestamp of 900,000 ms and maxAgeMs of 86,400,000, the age is
     * 100,000 ms, so the file is FRESH. A timestamp after the start time gives a negative age and
     * is STALE whenever maxAgeMs > 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Published to the field before load starts, so a CANCEL can set its state while the read
        // is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                final long startTimestampMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMs = startTimestampMs - loader.timestamp;
                    // maxAgeMs==0 means no time check
                    if (maxAgeMs > 0 && (playlistAgeMs < 0 || playlistAgeMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist. Success returns early after the
     * SAVED broadcast; any rejected argument or IOException falls through to ERROR_SAVING, with a
     * filename that may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent resIntent = new Intent();
        resIntent.setAction(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resIntent.putExtra(
                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resIntent);
    }

    /**
     * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * they are non-null, so receivers must allow for either one being absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent resIntent = new Intent();
        resIntent.setAction(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.broadcast.ERROR");
        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resIntent.putExtra(
                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resIntent.putExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resIntent.putExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resIntent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; other components see only the
     * persisted copy through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name; saveStatus writes only such
     * names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager",
                MODE_PRIVATE);
        final String statusKey = "STATUS";
        if (sharedPrefs != null && sharedPrefs.contains(statusKey)) {
            readStatus = PlaylistStatus.valueOf(
                    sharedPrefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Uses commit, which writes synchronously, so the new status is on disk before the worker
     * moves on to the next step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEd = sharedPrefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                prefsEd.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Matches the shared prefix of the action strings: for example, prefix + "action.LOAD" gives
     * the LOAD action. The extra keys use a shorter prefix, so they do not start with this one.
     */
    public static String getKeyPrefix() {
        return "com.ixlerel.dev500880.app740109.Audioplayer_1589490535_a2f78860fb.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so any component with a ContextWrapper can
     * call this without holding a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a LOAD or EXPAND job; the status moves off these values when the job records its
     * outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while an expanded playlist is being saved, since savePlaylist sets SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
