package com.ixlerel.dev500880.app740109;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
