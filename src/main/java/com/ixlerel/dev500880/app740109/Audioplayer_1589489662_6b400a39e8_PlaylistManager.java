/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through the static getStatus and isX helpers. A successful load or expand replaces the static
 * current playlist, notifies AudioService and sends a local broadcast. Failures and cancels send
 * an error broadcast that carries the status. The volatile fields let the main thread and the
 * worker see each other's cancel flags and active loader or expander.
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

/**
 * Loads or saves a playlist on a separate thread, so that operations won't
 * block UI actions.
 */
public class Audioplayer_1589489662_6b400a39e8_PlaylistManager extends IntentService {

    /**
     * Namespace for action names and for broadcast actions such as PREFIX +
     * "broadcast.PLAYLIST_LOADED"; getPrefix exposes it so receivers can build matching filters.
     */
    private static final String PREFIX =
            "com.ixlerel.dev500880.app740109.Audioplayer_1589489662_6b400a39e8.PlaylistManager.";

    /**
     * Name of the private preferences file; only the STATUS key is written to it.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev500880.app740109.Audioplayer_1589489662_6b400a39e8.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extras use their own namespace, separate from PREFIX, so receivers must read FILENAME,
     * STATUS and PLAYLIST_ID with this prefix.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;

    /**
     * The last status set, which is also copied into the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load or save so that onDestroy and a cancel reach the loader currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /** The "current" playlist that is being worked on. */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, and every broadcast goes through it, so no broadcast can be sent
     * before onCreate runs.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1589489662_6b400a39e8_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1589489662_6b400a39e8_PlaylistManager");
    }

    /**
     * Creates an Intent to load a new playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent addressed to this service; the action selects the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589489662_6b400a39e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, because loadPlaylist enforces only positive limits;
        // without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file; a positive maxAgeMillisecs marks
     * older playlists as stale and leaves them unloaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            // The time is read before loading, so the time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Returns without setting a status, so onHandleIntent reports either a cancel or
            // PLAYLIST_NOT_LOADED while the status is still LOADING.
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            long age = now - loader.timestamp;
            // Only a positive limit is enforced, and a negative age also counts as stale. Example:
            // with a limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent sets it as current and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Gets the status last stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // Stored values come from putStatus as enum names, so valueOf turns them back into the
            // same constant.
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the given playlist as the currently active one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every service instance and caller; it is replaced
        // after a successful load or expand.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist under the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or missing argument is reported as ERROR_SAVING with a broadcast, and no loader
        // is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy can see it; onDestroy leaves it running while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts, and the preference lets other components read the status
     * through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is already stored when setStatus
                // returns on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell the kinds of error apart, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the Playlist that is saved as the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; otherwise the loader is cancelled only while it
        // is still pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // from the start of the request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent; intents from createLoadIntent always
            // carry 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading and wins over any result, because a cancel may
            // have changed the loader state while load was running.
            if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // The playlist is made current before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new one.
                    Intent newIntent = new Intent();
                    newIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(newIntent);
                }
            } else {
                // The STATUS extra explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed without an exception.
                Intent newIntent = new Intent();
                newIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);

            // Expanding starts from the current playlist; without one, the result is
            // ERROR_EXPANDING and the broadcast has no id.
            Playlist sourcePlaylist = getCurrentPlaylist();
            if (sourcePlaylist != null) {
                String sourcePlaylistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descrsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before the expander exists is reported at once, and no
                // tracks are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] types = resources.getStringArray(typesResId);
                            // The roots are copied from the source, so the added tracks resolve
                            // against the same locations as the existing ones.
                            expander.filesRoot = sourcePlaylist.filesRoot;
                            expander.descriptionsRoot = sourcePlaylist.descriptionsRoot;
                            expander.titlesRoot = sourcePlaylist.titlesRoot;
                            expander.trackTypesRoot = sourcePlaylist.trackTypesRoot;
                            playlist = expander.addTracks(filenames, titles, descrs, types).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand or onDestroy that happened while tracks
                // were being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    // The order is: notify AudioService, make the playlist current and broadcast,
                    // then save the expanded playlist if asked.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        newIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(newIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) { // a cancel was reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent waits in a queue, so a cancel here can reach work already in
            // progress.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels pending or running
                // work.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
