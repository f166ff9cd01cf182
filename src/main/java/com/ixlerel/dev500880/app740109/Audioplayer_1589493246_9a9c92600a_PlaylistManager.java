/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers can check progress from any
 * context without a service instance. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND builds on and SAVE writes out, so those two need a prior LOAD or
 * setSharedPlaylist. CANCEL is acted on in onStartCommand on the main thread, where it flags this
 * instance and cancels the current loader or expander instead of waiting in the queue.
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
 * This IntentService collaborates with the {@link AudioService}.
 * It handles the following actions:
 * <ul>
 * <li><strong>LOAD</strong></li>
 * <li><strong>EXPAND</strong></li>
 * <li><strong>SAVE</strong></li>
 * <li><strong>CANCEL</strong></li>
 * </ul>
 * <p/>
 * Data is stored in SharedPreferences:
 * <ul>
 * <li>Status: the last status of PlaylistManager</li>
 * </ul>
 */
public class Audioplayer_1589493246_9a9c92600a_PlaylistManager extends IntentService {

    /**
     * Serves both as the SharedPreferences file name for the status and as the base of every
     * action and broadcast name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key under which the name of the last PlaylistStatus is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * Process-wide playlist shared by all service instances: LOAD, EXPAND and setSharedPlaylist
     * write it, and EXPAND, SAVE and getSharedPlaylist read it.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589493246_9a9c92600a_PlaylistManager() {
        super("Audioplayer_1589493246_9a9c92600a_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
     * without this extra gets a limit of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589493246_9a9c92600a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the current playlist from a file.
     *
     * @return playlist, if successful, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading began, not from when it ended.
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader yields null without touching the status, so it
                // stays at the LOADING set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadStart - loader.timestamp;

                    // Staleness applies only when maxAge is positive, and a timestamp later than
                    // loadStart (negative age) also counts as stale. Example: maxAge 86,400,000
                    // and a file stamped two days before loadStart gives age 172,800,000, so the
                    // status becomes STALE and null is returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // The audio service hears of the playlist before onHandleIntent stores it
                        // in sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other read errors; both paths
                // return null.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on.
     */
    static void setSharedPlaylist(Playlist pl) {
        sharedPlaylist = pl;
    }

    /**
     * Writes only when the playlist is non-null and the filename is non-empty. Any other input,
     * like an IOException from the loader, ends in ERROR_SAVING and an error broadcast without a
     * playlist id. On success the status moves from SAVING to SAVED before the saved broadcast
     * goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Assigning the writing loader to the field lets onDestroy see it, and onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                saved = true;

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored status in step; every status change in this class goes
     * through here.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status first for the receiver to see the
     * right error; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks read the stored status rather than a live instance, so they work from any
     * context even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown a pending or running loader is marked cancelled unless a save is under way,
        // which is left to finish; a pending or running expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     * <p/>
     * Here we support these actions:
     * <ul>
     * <li><strong>LOAD</strong>: load a playlist from a file and broadcast results</li>
     * <li><strong>EXPAND</strong>: expand the playlist from resource arrays and broadcast results</li>
     * <li><strong>SAVE</strong>: save the shared playlist to a file</li>
     * </ul>
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports it for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel wins over any result; the expander term can only refer to one left by
                // an earlier EXPAND in this instance, since LOAD never creates an expander.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored in sharedPlaylist before the broadcast goes out,
                        // so a receiver can fetch it with getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Without a playlist from an earlier LOAD or setSharedPlaylist there is nothing to
                // expand, and the error goes out with no id.
                Playlist playlistToExpand = sharedPlaylist;

                String id = null;
                if (playlistToExpand != null) {
                    id = playlistToExpand.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id names a string array resource read below; the 0 default names no
                // resource, so callers supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (playlistToExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the source playlist's id and title and
                            // copies its other metadata below, so the built playlist keeps them
                            // while its tracks come from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);

                                String titles[] = r.getStringArray(titlesResId);

                                String descriptions[] = r.getStringArray(descriptionsResId);

                                String trackTypes[] = r.getStringArray(trackTypesResId);

                                expander.date = playlistToExpand.date;
                                expander.password = playlistToExpand.password;
                                expander.genre = playlistToExpand.genre;
                                expander.image = playlistToExpand.image;
                                expander.className = playlistToExpand.className;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that reached the expander while tracks were being added or built is
                // reported instead of any result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // sharedPlaylist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs within this same request, after the expanded broadcast, and
                    // reports its own SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) { // a cancel was reported above
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever sharedPlaylist holds at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes intents one
            // by one and would only reach this one after the running request ends.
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

        // The cancel intent is still handed to super, which queues it for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
