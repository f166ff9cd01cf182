package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache map on a worker thread for AudioCacheService: it registers the map with
 * AudioCacheService.putCacheMap under the file name before it reports LOADED, or reports
 * FILE_NOT_FOUND, CANCELLED or ERROR. Each report carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private volatile Cancelable cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        Cancelable running = cancelable;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        Cancelable running = new CancelSignal();
        cancelable = running;
        try {
            audioCacheMap.load(this, filename, running);
            if (running.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, audioCacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        cancelable = null;
        Intent localIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
