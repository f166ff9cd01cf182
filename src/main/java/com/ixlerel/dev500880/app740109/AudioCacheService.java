/*
 * Runs the audio cache as an Android service that clients bind to or start with actions: it starts
 * downloads into an in-memory AudioCacheMap, tracks them, and loads and saves that map through
 * helper services. The helpers report back by local broadcast to four inner receivers, registered
 * in onCreate. These receivers update item status in the current map, re-send the results as
 * AudioCache broadcasts and lower a count of active downloads. When the count reaches zero, the
 * map is saved if it changed and the foreground notification is removed. A static registry of maps
 * by cache filename is shared with those helpers, because their intents carry only the filename.
 */
package com.ixlerel.dev500880.app740109;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every inner receiver reads and writes the fields of the enclosing service directly.
 * LocalBroadcastManager delivers to them on the main thread. onBind wraps this instance in a
 * ServiceBinder, so bound clients call the public methods below directly.
 */
public class AudioCacheService extends Service implements AdHelper {

    // Our handler for received broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader results. A broadcast is acted on when it belongs to the current
         * cache file, or when the current map already has an entry for its FROM_URI key. Any other
         * broadcast is ignored, except a DOWNLOADED that is passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.AUDIO_CACHE_FILENAME");

            // activeCache is true when the download was started for the map now in use. download()
            // stamps currentFile into AUDIO_CACHE_FILENAME, so a later setCurrentFile makes older
            // downloads fail this test.
            boolean activeCache = false;

            if (cacheFilename != null && cacheFilename.equals(currentFile)) {
                activeCache = true;
            }

            // The branches are tested in sequence, and each one returns after it runs (ERROR ends
            // the method), so exactly one action is handled for each broadcast.
            if ("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    // pendingDownloads is a set, so a key that download() already added is not
                    // counted twice here.
                    if (activeCache || cache.hasEntry(cacheKey)) {
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH");
                        cache.setStatus(cacheKey, CacheItem.Status.DOWNLOADING);
                        addPending(cacheKey);
                        broadcastDownloading(cacheKey, path);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (activeCache || cache.hasEntry(cacheKey)) {
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so anything that
                        // reacts to the status change already sees the item as cached.
                        cache.setCached(cacheKey, true);
                        cache.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the downloader echoed AUTOPLAY=true and carried
                        // the PendingIntent that download() attached. A cancelled PendingIntent is
                        // skipped without affecting the rest of the handling.
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This is computed before the key is removed below, because isPending
                        // would return false once the key is gone.
                        boolean activePending = activeCache || isPending(cacheKey);
                        // The set is replaced by null when it empties, and addPending and
                        // isPending both accept null. Code that touches the set must keep this
                        // null check.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, path);
                        // Example: two downloads started, so activeDownloads is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which saves the map if it changed and removes the notification.
                        // Clamping at 0 absorbs extra finish broadcasts.
                        if (activePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This download belongs to a different cache file than the one in use. That
                    // file's stored map is updated through AudioCacheUpdater, whose SAVED or other
                    // result then reaches AudioCacheUpdaterReceiver. This runs even when the
                    // current map also had an entry and was updated above.
                    if (!activeCache) {
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                cacheKey != null && !cacheKey.isEmpty() &&
                                path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All of the downloader's extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel on to the updater. The explicit extras after
                            // this line take precedence over the copied ones.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.ixlerel.dev500880.app740109.extra.KEY", cacheKey);
                            updaterIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PATH", path);
                            // A service started this way must call startForeground soon after it
                            // starts on Android 8.0 and later, or the platform stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // PROGRESS only refreshes the notification that showForegroundNotification posted
            // under the same id. Cache status is not changed here.
            if ("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (activeCache || cache.hasEntry(cacheKey)) {
                        long progress = intent.getLongExtra("com.ixlerel.dev500880.app740109.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlerel.dev500880.app740109.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        }
                        // The text shown is the last path segment. Example: "/x/cache/a.mp3" gives
                        // "a.mp3". Backslash is tried only when there is no '/'. A path with no
                        // separator is shown whole, and a missing path shows as empty text.
                        String fileName = path;
                        int index = fileName.lastIndexOf('/');
                        if (index == -1) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                        // The builder is shared with download(), so the file name and progress set
                        // here stay on it until they are overwritten.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // CANCELLED re-sends no broadcast of its own. The status change itself leads to a
            // STATUS_CHANGE broadcast from cacheStatusListener when the map reports it.
            if ("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (activeCache || cache.hasEntry(cacheKey)) {
                        cache.setStatus(cacheKey, CacheItem.Status.CANCELLED);
                        boolean activePending = activeCache || isPending(cacheKey);
                        if (activePending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(cacheKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // If the downloader sent a message, it goes out as an AudioCache ERROR broadcast with
            // the message in the FILE extra. Otherwise broadcastError sends one with FILE empty.
            if ("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (activeCache || cache.hasEntry(cacheKey)) {
                        cache.setStatus(cacheKey, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The pending set and counter are released exactly as for DOWNLOADED and
                        // CANCELLED, so a failed download still lets the foreground state end.
                        boolean activePending = activeCache || isPending(cacheKey);
                        if (activePending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(cacheKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    // Our handler for received broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads that finished after the service moved to
         * another cache file. The key and path arrive in the KEY and PATH extras, not FROM_URI and
         * TO_PATH.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED always re-sends DOWNLOADED, but the download is released only if its key is
            // still pending. When the current map had no entry, FileDownloaderReceiver left the
            // key pending, so the removal and the decrement happen here instead.
            if ("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(cacheKey, path);
                    }
                }
                return;
            }

            // A cancelled or failed update only releases the pending key and the counter. No
            // AudioCache broadcast is sent.
            if ("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    // Our handler for received broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. Only LOADED with MERGE_AND_DELETE acts on a file other
         * than the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete flow: the map registered under the loaded name absorbs the
                    // entries of the current map and becomes the current map under currentFile.
                    // The loaded file is then deleted, marked not found, and dropped from the
                    // registry.
                    if (mergeAndDelete) {
                        // The current file is never merged into itself. mergeAndDelete also
                        // refuses it, and this check covers a currentFile that changed after the
                        // load was requested.
                        if (!loadedFilename.equals(currentFile)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(loadedFilename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = cacheListener;
                                cacheMap.statusListener = cacheStatusListener;
                                // The merge goes from the current map into the loaded one, and the
                                // loaded map is the one kept.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                putCacheMap(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not acted on.
                                File file = getFileStreamPath(loadedFilename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the file not found stops later mergeAndDelete calls from
                                // loading it again.
                                AudioCacheService.setNotFound(AudioCacheService.this, loadedFilename);
                                AudioCacheService.putCacheMap(loadedFilename, null);
                                // Raising lastChangeTime marks the merged map as unsaved, so the
                                // next saveIfChanged writes it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFilename);
                            }
                        }
                    } else
                    if (loadedFilename.equals(currentFile)) {
                        // A plain LOADED applies only if the file is still the current one.
                        // switchCache with merge=true folds in any entries the interim map
                        // gathered while loading. A load for a file that is no longer current is
                        // ignored.
                        switchCache(loadedFilename, true);
                        if (loadedFilename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // CANCELLED, FILE_NOT_FOUND and ERROR report only for the file currently loading, and
            // each clears loadingFilename so startLoader will accept that name again.
            if ("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                // For a merge load, a missing file is just recorded as not found and nothing is
                // broadcast. setNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.setNotFound(AudioCacheService.this, loadedFilename);
                } else {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Errors from merge loads are dropped without a broadcast.
            if ("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (!intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.MERGE_AND_DELETE", false)) {
                    if (errorFilename != null && errorFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    // Our handler for received broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each saver result is acted on only when its filename matches savingFilename. Clearing
         * savingFilename lets startSaver accept that name again, and any pendingFile is loaded
         * only after the save ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save isChangedSinceSave still reports changes. It moves to the time the save
                    // started, so a change made while the save ran is still saved later.
                    lastSaveTime = savingTime;
                    broadcastSaved(savedFilename);
                    savingFilename = "";
                    // startLoader already clears pendingFile when the names match. Clearing it
                    // here as well covers the case where a load of that name was already running.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // A cancelled or failed save leaves lastSaveTime as it was.
            if ("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
                if (errorFilename != null && errorFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every receiver registration and every AudioCache broadcast goes through this manager, so it
     * must be set before anything else in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each of these fields is non-null exactly while its receiver is registered. onCreate
     * registers only null ones, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both fields hold System.currentTimeMillis values and are only compared with each other, in
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * savingFilename is the name of the save in progress, or "" when none is running. savingTime
     * is when that save started, and it is copied to lastSaveTime on success.
     */
    private String savingFilename;
    private long savingTime;
    /**
     * loadingFilename is the name being loaded, or "". startLoader skips a name equal to it, and
     * the loader receiver matches results against it.
     */
    private String loadingFilename;
    /**
     * currentFile is the name the current map is saved under, and it is stamped into download and
     * cancel intents. It stays "" until setCurrentFile or switchCache sets it.
     */
    private String currentFile = "";
    /**
     * pendingFile holds a file to load once the current save ends. "" means none, and it is
     * cleared once a load for that name is started.
     */
    private String pendingFile = "";
    /**
     * cacheListener receives delete results from the map. A success becomes a DELETED broadcast,
     * and a failure becomes an ERROR broadcast carrying the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String cacheKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(cacheKey, path);
            } else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This must stay below cacheListener. Field initialisers run in order, so moving it up would
     * hand the map a null listener. statusListener is attached later, in onCreate and switchCache.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    /**
     * The status listener is moved to whichever map becomes current, so status changes from only
     * that map reach clients.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            // Every status change counts as a change to be saved, which makes isChangedSinceSave
            // true.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev500880.app740109.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILE", cacheKey);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * pendingDownloads holds keys whose download was started or reported as downloading and has
     * not finished yet. It is null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * statusListener is an optional second receiver of status changes. When it is null, only the
     * broadcast is sent.
     */
    private StatusListener statusListener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * activeDownloads counts downloads started since the foreground state began. It never goes
     * below 0 after a finish handler runs.
     */
    private int activeDownloads;

    /**
     * This capacity is passed to each AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Maps are shared by filename with AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
     * through this static registry. A null map removes the entry, and a null or empty name is
     * ignored.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap audioCacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                cacheMaps.put(cacheFilename, audioCacheMap);
            } else {
                cacheMaps.remove(cacheFilename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }
    /**
     * cacheMaps is static, so maps outlive a single service instance. That lets the saver started
     * from onDestroy still find the map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private static final String PREFS_KEY = "AudioCacheService";
    /**
     * The flag is stored as boolean "notfound_<filename>" in private preferences, and
     * mergeAndDelete reads it. apply writes it to disk asynchronously.
     */
    private static void setNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered first and the saver
     * looks it up by that name.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {
            // A second save of the same name while one is running is dropped, not queued. A save
            // under a different name replaces savingFilename, and results for the older name are
            // then ignored.
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, audioCacheMap);
                saverIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
    /**
     * Makes the map registered for cacheFilename current, or creates and registers an empty map
     * and starts loading the file when none is registered.
     */
    private void switchCache(String cacheFilename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);
        // The empty map is used until LOADED arrives. That LOADED calls switchCache again with
        // merge=true, so if the registry then holds a different map for the name, entries gathered
        // in the meantime are merged into it.
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(cacheFilename, cache);
            startLoader(cacheFilename);
        } else {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = cacheStatusListener;
            // With merge=true, entries of the outgoing map are copied into the incoming one.
            // setCurrentFile passes false when leaving a named file, so each file keeps its own
            // entries.
            if (merge) {
                if (cache != null && cacheMap != cache) {
                    cacheMap.merge(cache);
                }
            }
            cache = cacheMap;
        }
        // currentFile is set in both branches. A LOADED result arrives later by broadcast, so it
        // matches against the new name.
        currentFile = cacheFilename;
    }
    /**
     * The map is saved under currentFile. startSaver ignores an empty name, so nothing is saved
     * before a file has been chosen.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFile);
        }
    }

    /**
     * A load request for a name that is already loading is skipped. The loader runs as a plain
     * started service, unlike the saver and updater.
     */
    void startLoader(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (!cacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", cacheFilename);
                loadingFilename = cacheFilename;
                startService(intent);
                if (cacheFilename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The AudioCache broadcasts below are sent only within the app through LocalBroadcastManager.
     * They all carry CATEGORY_DEFAULT and keep the same extra names that the downloader uses.
     */
    void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends the generic error with an empty FILE extra. broadcastErrorMessage uses the same action
     * but adds ERROR_MESSAGE and the key, so listeners tell the two apart by those extras.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String cacheKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict. Example: change at 1000 and save started at 1200 gives
     * lastSaveTime 1200, so nothing is reported. A further change at 1300 makes it true again, and
     * equal times count as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * This always saves the current map, whatever name is given, so a SAVE_CACHE request with
     * another filename writes the current map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Sent when download() finds the file already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder that holds this service, which clients use to call the public
     * API.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set first because the receivers below and the listeners depend
        // on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        AudioCacheMap.init(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // one used in getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initialiser is replaced only if it is missing or is the shared
        // EMPTY instance. The status listener is attached in either case.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        cache.statusListener = cacheStatusListener;

        // Register the broadcast receivers

        if (downloaderReceiver == null) {
            // All filters require CATEGORY_DEFAULT, which every sender in this class also adds.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // savingFilename and loadingFilename start as "" so the equals checks in startSaver,
            // startLoader and the receivers never see null.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }
    /**
     * Receivers are removed first, so no result can touch the map while it is being released.
     * Clearing savingFilename lets the final save start even if another save was running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before cache is set to null, because saveCache saves that map.
        // The map stays reachable through the static registry for the saver.
        saveIfChanged();
        // The listeners are detached so the map can no longer call back into this destroyed
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started requests by action. START and SET_ITEM only ensure that the service is
     * created, and START_NOT_STICKY means the platform does not restart the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.START")) {
            // Nothing else to do
        } else
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile.
            String saveFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
            if (saveFilename == null || saveFilename.length() == 0) {
                saveFilename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // successful save. Without it the save always runs, unless a save of that name is
            // already in progress.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(saveFilename);
            }
        } else
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
            if (loadFilename == null || loadFilename.length() == 0) {
                loadFilename = currentFile;
            }
            startLoader(loadFilename);
        } else
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.SET_ITEM")) {
            // Nothing else to do
        } else
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD")) {
            // The same extra names as the downloader's are used, with FROM_URI as the cache key. A
            // missing AUTOPLAY_INTENT is passed on as null.
            String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT");
            download(cacheKey, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.ixlerel.dev500880.app740109.AudioCache.action.DELETE")) {
            String cacheKey = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
            deleteItem(cacheKey);
        }
        return START_NOT_STICKY;
    }

    /**
     * One builder is kept and reused, so the foreground notification and PROGRESS updates replace
     * the same notification id.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Raised once for each download that is started. The finish receivers lower it again, and
        // the foreground state ends when it reaches zero.
        activeDownloads++;
        // Starting foreground again with the same id only replaces the notification that is shown.
        startForeground(R.id.audio_download_notification, notification);
    }

    ////
    //// API starts here
    ////

    private void addPending(String cacheKey) {
        // The set is created lazily, to match the rule that it is null when empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    boolean isPending(String cacheKey) {
        return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Returns true if the key is already pending, already cached with its file present, or a
     * download was started. Returns false for a null map, a null or empty key, or no connectivity.
     */
    public boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(cacheKey)) {
            return true;
        }

        if (cache != null && cacheKey != null && cacheKey.length() > 0) {
            // An entry marked cached whose file is gone falls through to a new download, and
            // overwrite=true skips this check entirely.
            if (!overwrite && cache.isCached(cacheKey)) {
                String path = cache.getPath(cacheKey);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(cacheKey, CacheItem.Status.READY);
                    broadcastAlreadyInCache(cacheKey, path);
                    return true;
                }
            }

            // The status is set to QUEUED before the path is created, so clients see the request
            // before the downloader reports DOWNLOADING.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(cacheKey, CacheItem.Status.QUEUED);
                // The directory is created on each download, and the path is stored on the entry
                // before it is read back for TO_PATH.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.createPath(cacheKey);
                cache.setPath(cacheKey, path);
                // Now start the download
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", cache.getPath(cacheKey));
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", autoplay);
                // This stamp lets FileDownloaderReceiver tell whether the result belongs to the
                // current map (activeCache).
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.OVERWRITE", false);
                // text/html responses are rejected by type, and the accept header asks for audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixlerel.dev500880.app740109.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Always show foreground notification while downloads are active
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The counter and the foreground notification are raised before the downloader
                // starts, so its finish broadcast always has a start to lower.
                startService(downloadIntent);
                // The key is marked pending here as well as on DOWNLOADING, so a second download()
                // call for it returns at once.
                addPending(cacheKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean downloadFile(String cacheKey) {
        return download(cacheKey, false, false, null);
    }

    /**
     * Each of the accessors below returns a neutral value when no map exists, which is the state
     * after onDestroy.
     */
    public String getItemPath(String cacheKey) {
        if (cache != null) {
            return cache.getPath(cacheKey);
        }
        return "";
    }

    public CacheItem getItem(String cacheKey) {
        if (cache != null) {
            return cache.getItem(cacheKey);
        }
        return CacheItem.empty();
    }

    public String getItemKey(String cacheKey) {
        if (cache != null) {
            return cache.getKey(cacheKey);
        }
        return "";
    }

    public boolean hasEntry(String cacheKey) {
        if (cache != null) {
            return cache.hasEntry(cacheKey);
        }
        return false;
    }

    public boolean isCached(String cacheKey) {
        if (cache != null) {
            return cache.isCached(cacheKey);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates the status and releases the pending key and counter.
     */
    public void cancelDownload(String cacheKey) {
        if (cache != null && cacheKey != null && cacheKey.length() > 0) {
            // The current file is sent along, matching what download() stamps into
            // AUDIO_CACHE_FILENAME.
            CacheItem.Status status = cache.getStatus(cacheKey);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlerel.dev500880.app740109.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", cacheKey);
                cancelIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    // Deletion

    public void mergeAndDelete(String cacheFilename) {
        // Starts a merge load of another cache file. The current file and files already marked not
        // found are skipped, and AudioCacheLoaderReceiver does the merge and deletion.
        if (cacheFilename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + cacheFilename, false);
            }
            // A missing preferences object leaves notFound false, so the load is still tried.
            if (!notFound) {
                if (!cacheFilename.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", cacheFilename);
                    loadIntent.putExtra("com.ixlerel.dev500880.app740109.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }
    /**
     * Returns true when the item is cached and connectivity is present, even if its path is empty
     * and nothing is deleted. Otherwise it returns false.
     */
    public boolean deleteItem(final String cacheKey) {
        if (cache != null && cacheKey != null && cacheKey.length() > 0) {
            // Connectivity is checked before deleting the local file.
            if (ConnectivityChecker.isConnected() && cache.isCached(cacheKey)) {
                final String path = cache.getPath(cacheKey);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map that holds the entry is kept, as onDestroy may clear cache
                        // before the delete ends.
                        final AudioCacheMap map = cache;
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    map.setCached(cacheKey, false);
                                    map.setStatus(cacheKey, CacheItem.Status.READY);
                                    broadcastDeleted(cacheKey, path);
                                } else {
                                    broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once on the current
                        // map, with no DELETED broadcast.
                        cache.setCached(cacheKey, false);
                        cache.setStatus(cacheKey, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Deletion ends

    // Cache get / set

    public void setItemFlag(String cacheKey, boolean enable) {
        // The setters below change the current map only, and do nothing when it is null.
        if (cache != null) {
            cache.setCached(cacheKey, enable);
        }
    }
    public void setItemStatus(String cacheKey, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(cacheKey, status);
        }
    }

    public void setItemProgress(String cacheKey, int progress) {
        if (cache != null) {
            cache.setProgress(cacheKey, progress);
        }
    }
    public void setItemProgressStatus(String cacheKey, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(cacheKey, progress, status);
        }
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public void setCurrentFile(String cacheFilename) {
        // Does nothing for the name already in use. An empty name is ignored, and when no map
        // exists it switches straight away without saving.
        if (cacheFilename.length() > 0) {
            if (cache != null) {
                if (cacheFilename.equals(currentFile)) {
                    return;
                }
                // With no previous file, merge=true carries entries gathered before a name was
                // chosen into the named map.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(cacheFilename, true);
                    return;
                }
                // Otherwise save cache in its current state
                AudioCacheService.putCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            // Example: moving from "a" to "b" registers and saves the map for "a". Then "b" is
            // taken from the registry, or created empty and loaded, without "a"'s entries.
            switchCache(cacheFilename, false);
        }
    }

}
