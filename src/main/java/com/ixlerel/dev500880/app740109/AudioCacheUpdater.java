/*
 * Records one downloaded audio file in a saved cache map: a SET_DOWNLOADED request names a cache
 * file, a key and a path. The worker thread loads the map from that file, marks the key as
 * downloaded at that path, and saves the map back. It reports SAVED, CANCELLED or ERROR by local
 * broadcast, carrying the request's extras. On Android O and later each start with an intent puts
 * the service in the foreground with a quiet notice, which onHandleIntent or onDestroy removes. A
 * CANCEL request is acted on in onStartCommand on the main thread: it signals the running load or
 * save through the shared cancelable field and stops the service.
 */
package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Shared by the channel created in onCreate and the builder in onStartCommand; the two must
     * match or the notification has no channel on O and later.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Signal for the load or save in progress. The worker thread sets it, while onStartCommand and
     * onDestroy read it on the main thread; each side works on its own copy of the reference, as
     * the other may clear the field meanwhile.
     */
    private volatile Cancelable cancelable;
    /**
     * True between startForeground and the matching stopForeground, so onHandleIntent and
     * onDestroy call stopForeground only while it is set.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends the CANCELLED local broadcast with the request's extras copied in, so the receiver
     * gets back the filename, key and path it sent.
     */
    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends the ERROR local broadcast, copying the request's extras in when there are any.
     */
    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A request with no extras at all has none to copy.
        if (intent != null && intent.getExtras() != null)
            localIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that no channel is made, and onStartCommand's
        // matching check keeps the service out of the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        final Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
            cancelable = null;
        }

        // Removes the notification as well (true) if the service is torn down while still in the
        // foreground.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Success, cancel and load error all leave by break handle, which skips the broadcastError
        // call and lands on the shared stopForeground step at the end.
        handle:
        {
            if (intent != null) {
                final String action = intent.getAction();
                // Filename, key and path must each be non-null and non-empty; if any is not, the
                // code falls through to broadcastError.
                if ("com.ixlerel.dev500880.app740109.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.AUDIO_CACHE_FILENAME");
                    if (filename != null && filename.length() > 0) {
                        final String key = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.KEY");
                        if (key != null && key.length() > 0) {
                            final String path = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.PATH");
                            if (path != null && path.length() > 0) {
                                final AudioCacheMap audioCacheMap = new AudioCacheMap();
                                // The signal is published before load starts, so a CANCEL handled
                                // meanwhile in onStartCommand can reach it. The local copy keeps
                                // checking this same signal even if the field is cleared.
                                final Cancelable loading = cancelable = new CancelSignal();
                                try {
                                    audioCacheMap.load(this, filename, loading);
                                    // A cancel is seen by checking the signal after load returns;
                                    // in that case the map is neither updated nor saved.
                                    if (loading.isCancelled()) {
                                        // Cancelled
                                        broadcastCancelled(intent);
                                        cancelable = null;
                                        break handle;
                                    }
                                    cancelable = null;
                                } catch (FileNotFoundException ignored) {
                                    // no saved cache yet, continue with an empty map
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    cancelable = null;
                                    break handle;
                                }

                                // Runs on the loaded map, or on an empty one when the file does
                                // not exist yet; the key gets its path, the cached flag and
                                // DOWNLOADED status before the save.
                                audioCacheMap.setPath(key, path);
                                audioCacheMap.setCached(key, true);
                                audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                                if (filename != null && filename.length() > 0) {
                                    // A separate signal covers the save, published the same way so
                                    // CANCEL can interrupt it.
                                    final Cancelable saving = cancelable = new CancelSignal();
                                    try {
                                        // If save throws IOException, control leaves the catch and
                                        // reaches broadcastError below.
                                        audioCacheMap.save(this, filename, saving);
                                        if (saving.isCancelled()) {
                                            // Cancelled
                                            broadcastCancelled(intent);
                                            break handle;
                                        } else {
                                            cancelable = null;
                                            // SAVED carries the request's extras like the other
                                            // outcome broadcasts.
                                            Intent localIntent = new Intent();
                                            localIntent.setAction("com.ixlerel.dev500880.app740109.AudioCacheUpdater.broadcast.SAVED");
                                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            localIntent.putExtras(intent.getExtras());
                                            broadcaster.sendBroadcast(localIntent);
                                            break handle;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Reached only when an extra is missing or empty, or when save threw
                    // IOException.
                    broadcastError(intent);
                } else if ("com.ixlerel.dev500880.app740109.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }

        // Runs after every request, so a notification posted in onStartCommand is removed once
        // that request's work ends.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent posts no notification and is not checked for CANCEL.
        if (intent != null) {
            // Every non-null start on O and later, CANCEL included, goes to the foreground first;
            // foreground is set before startForeground so the stop paths know to undo it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);

                final Notification notification = builder.build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // CANCEL signals any running load or save, leaves the foreground and stops the
            // service; the intent still goes to super below, and onHandleIntent does nothing with
            // it.
            if (action != null && action.equals("com.ixlerel.dev500880.app740109.AudioCacheUpdater.action.CANCEL")) {
                final Cancelable running = cancelable;
                if (running != null) {
                    running.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread and returns
        // IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
