/*
 * Each request runs in two steps: onStartCommand on the main thread raises the notification and
 * queues the intent, then onHandleIntent on the worker writes the map and broadcasts the outcome.
 * The cancelable field links the threads, so onDestroy can trip the running save, which then stops
 * early and keeps the old file.
 */
package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map AudioCacheService registered under a file name (getCacheMap) into that
 * file, on a worker thread, and reports SAVED, CANCELLED or ERROR with the request's FILENAME.
 * It is started with startForegroundService, so each request first puts it in the foreground, as
 * AudioCacheUpdater does.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile since the worker writes it and onDestroy reads it on the main thread; null while no
     * save runs.
     */
    private volatile Cancelable cancelable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a service begun with startForegroundService must call startForeground
        // soon or the system stops the app; doing it on every request covers every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
        // Null when no map is registered under that name; then nothing is written and ERROR goes
        // out.
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (audioCacheMap != null) {
            Cancelable running = new CancelSignal();
            cancelable = running;
            try {
                audioCacheMap.save(this, filename, running);
                // save returns normally on a cancel, so the signal, not an exception, tells
                // CANCELLED from SAVED.
                result = running.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelable = null;
        }
        Intent localIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, not the request's other extras.
        localIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
