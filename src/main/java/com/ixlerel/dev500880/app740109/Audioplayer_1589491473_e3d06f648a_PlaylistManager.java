/*
 * Loads, expands and saves playlists on the IntentService worker thread. onHandleIntent picks the
 * work by intent action and reports each outcome by local broadcast. Every phase change goes
 * through setStatus, which sets the volatile field and commits the status name to private
 * SharedPreferences, so static helpers such as readStatus can check progress without a service
 * instance. The static currentPlaylist is set when a load or expansion is broadcast, and
 * ACTION_EXPAND and ACTION_SAVE read it, so a load or setCurrentPlaylist must come first. A cancel
 * is handled at once in onStartCommand on the main thread, which flags the loader or expander that
 * the worker checks after the current step returns.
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

public class Audioplayer_1589491473_e3d06f648a_PlaylistManager extends IntentService {

    /**
     * getActionPrefix exposes this; every action and broadcast constant below starts with it,
     * while the extra keys use a different, shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.";
    /**
     * readStatus and saveStatus must both use this preferences file name, or status queries would
     * read a file the service never writes.
     */
    private static final String PREFERENCES = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app740109.Audioplayer_1589491473_e3d06f648a.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel and read by the worker; nothing here ever clears it, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can reach
     * the loader that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and by callers through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589491473_e3d06f648a_PlaylistManager() {
        super("Audioplayer_1589491473_e3d06f648a_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; a stored string that names
     * no PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status =
                    PlaylistStatus.valueOf(
                            preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())
                    );
        }
        return status;
    }

    /**
     * Reads the persisted value, so it reports the last status committed, even when no service
     * instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager; onCreate runs before any onHandleIntent, so it
        // is set by the time they are called.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a saved playlist is accepted
     * however old it is; a load intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589491473_e3d06f648a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: even a playlist that loaded fine (status
                    // FRESH) is reported as CANCELLED_LOADING and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the shared playlist once, so the id used in error reports matches the
                // playlist that was expanded.
                Playlist playlistInput = currentPlaylist;
                if (playlistInput != null) {
                    String playlistIdInput = playlistInput.id;
                    // All four array ids are required: the 0 default is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag has effect only when a filename is given; a null filename passes
                    // the empty check, so savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist = expandPlaylist(playlistInput, filesResId, titlesResId, descResId, typesResId);
                    // A cancelled expander is checked before the result, so a cancel during
                    // addTracks reports CANCELLED_EXPANDING with the input playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdInput);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the broadcast; broadcastPlaylistExpanded
                            // also makes the expanded playlist current, and the optional save
                            // writes that same object.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) { // expandPlaylist reported a cancel
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistIdInput);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; savePlaylist reports ERROR_SAVING if it is null or
                // the filename is null or empty.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because onHandleIntent would only see
            // it after the running intent finished.
            if (ACTION_CANCEL.equals(action)) {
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
        // The superclass still queues the intent, cancels included, which is why onHandleIntent
        // has an empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is spared while the status is SAVING, so destroying the service
        // does not cancel a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The time is taken before load and compared with the loader's timestamp. Example:
     * maxAgeMillis 86,400,000 (one day) with a timestamp two days old gives an age of 172,800,000,
     * so the result is null and STALE; a timestamp in the future gives a negative age, which is
     * also stale; maxAgeMillis 0 accepts any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancelled or failed loads return null without setting a status here;
                // onHandleIntent decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, and before the broadcast
                        // makes the playlist current.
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
     * Wraps the playlist in a new loader stored in the field so onDestroy can see it. Success
     * returns early; invalid input or an IOException falls through to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when already cancelled, after reporting the cancel itself; otherwise it copies
     * the input's id, title and metadata into a new expander and builds a playlist from the four
     * string arrays.
     */
    private Playlist expandPlaylist(
            final Playlist playlistInput,
            final int filesResId,
            final int titlesResId,
            final int descResId,
            final int typesResId) {
        Playlist playlist = null;
        // playlistInput is never null here, because onHandleIntent checks it before calling.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistInput.id);
        } else {
            final Resources res = getResources();
            if (res != null) {
                // Stored in the field before the slow addTracks call, so onStartCommand or
                // onDestroy can cancel it while tracks are being added.
                expander = new Playlist.PlaylistExpander(playlistInput.id, playlistInput.title);
                if (expander != null) {
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descs = res.getStringArray(descResId);
                    final String[] types = res.getStringArray(typesResId);
                    expander.description = playlistInput.description;
                    expander.image = playlistInput.image;
                    expander.genre = playlistInput.genre;
                    expander.language = playlistInput.language;
                    playlist = expander.addTracks(files, titles, descs, types).build();
                }
            }
        }
        return playlist;
    }

    /**
     * Sets the field first and then persists it, so broadcasts built after this call carry the new
     * status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the loaded playlist current is a side effect of this broadcast; expand and save
        // depend on it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and other failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlistOutput) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlistOutput;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistOutput.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached; the filename and playlist id are attached only when not null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers supply the input for ACTION_EXPAND or ACTION_SAVE without loading a playlist
     * first.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like isLoadingOrExpanding, it checks the persisted status, here for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
