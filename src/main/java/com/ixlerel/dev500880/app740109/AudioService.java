package com.ixlerel.dev500880.app740109;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. The audio screens bind it, hand it their playlist and start it with the
 * play, pause, stop, next and previous actions; it plays the tracks on a MediaPlayer and tells
 * the screens its state, position, now-playing text and errors by local broadcast. While it
 * plays it shows an ongoing notification with the same controls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixlerel.dev500880.app740109.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks; read and written on the main thread only. */
    private static AudioService instance;

    /** Where the next track starts, in ms; used once. */
    public int startOffset;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;

    /** A start waits for the playlist with this id to play the track at pendingIndex. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a start that still waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in the track in ms, -1 when none is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether a track is ready: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** Whether the track plays from the network rather than from the device. */
    public boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track the player holds, or null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.Mode.SEQUENTIAL;
    }

    /** A playlist manager has loaded a playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * A playlist manager has expanded a playlist (called on its worker thread with the expanded
     * playlist).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** Hands a playlist to a start that waits for it, on the main thread. */
    private static void offer(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                if (service != null && service.autoPlay && loaded != null
                        && TextUtils.equals(loaded.id, service.pendingPlaylistId)
                        && loaded.isValidIndex(service.pendingIndex)) {
                    service.autoPlay = false;
                    service.playlist = loaded;
                    service.playTrack(service.pendingIndex);
                }
            }
        });
    }

    /**
     * PLAY: resumes the paused track when it is the one asked for, else plays the track at
     * TRACK_INDEX (the playlist's current one for -1). A start for a playlist the service does not
     * hold sends its load intent and plays once a hook brings that playlist.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        if (playlistId != null && loadIntent != null
                && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
            releasePlayer();
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            setState(State.Preparing);

            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                fail(getString(R.string.audio_error_playlist_not_loaded));
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        if (index == -1) {
            index = playlist.getCurrentIndex();
        }

        if (isPrepared() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (isPaused()) {
                player.start();
                setState(State.Playing);
            }
            return;
        }

        playTrack(playlist.isValidIndex(index) ? index : 0);
    }

    /** Makes the track at index current and starts preparing it. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;

        String source = getSource(item);
        streaming = source.startsWith("http://") || source.startsWith("https://");

        setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(source);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(source);
            }
            setState(State.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_playing, nowPlayingText));
        }
    }

    /**
     * What the player opens for a track: its file in the download cache when the shared cache map
     * says it is cached, the asset path of a bundled track (under the playlist's audio folder),
     * else its uri. This is the one place where the source to play is chosen.
     */
    private String getSource(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return cache.getPath(item.uri);
        }
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            return TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        }
        return item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        mp.start();
        setState(State.Playing);
    }

    /** At the end of a track the playlist's repeat mode decides what follows; nothing stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.Trigger.COMPLETION)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playing, nowPlayingText));
        return true;
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        autoPlay = false;
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /** Stops and tells the screens of an error. */
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    /** Sets and broadcasts the state, and shows the notification that goes with it. */
    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));

        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (newState == State.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
        else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification with previous, pause or play, next and stop; ongoing while playing. */
    private Notification buildNotification() {
        boolean playing = isPlaying();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(playing ? R.string.audio_state_playing : R.string.audio_state_paused))
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(R.drawable.ic_audio_previous, getString(R.string.audio_action_previous),
                        actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(R.drawable.ic_audio_next, getString(R.string.audio_action_next),
                        actionIntent(ACTION_NEXT))
                .addAction(R.drawable.ic_audio_stop, getString(R.string.audio_action_stop),
                        actionIntent(ACTION_STOP));

        // A tap opens the screen the playlist belongs to.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
