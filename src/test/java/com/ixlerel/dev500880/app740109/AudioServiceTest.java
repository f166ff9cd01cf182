/*
 * Exercises AudioService the way the audio screens use it. Setup binds the service, each test
 * hands it a Playlist, and then the test sends its actions by startService. Results are read both
 * from its getters and from the local broadcasts it sends. Host posts each onStartCommand to the
 * main looper, so every start and every step of playback is followed by Host.idle before anything
 * is checked. All tracks are the bundled tone, and Host gives every media source a length of 1000
 * ms, so positions and track ends are reached by advancing the main looper's clock. Broadcasts
 * pile up in one list for the whole test, and the helpers read either the run of states or the
 * latest intent of one action from it.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Drives AudioService as the audio screens do: bound, given a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of every action, broadcast and extra name the service uses; each key is this
     * prefix plus a suffix.
     */
    private static final String P = "com.ixlerel.dev500880.app740109.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast heard since setup, in arrival order; it is cleared only by hand, so
     * states() and last() also see earlier steps of the same test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Assigned when the bind completes inside Host.idle in bind(), so it is null until setup has
     * finished.
     */
    private AudioService service;

    @Before
    public void bind() {
        // The screens' filter.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // A filter must list every category an intent carries for the intent to match, so adding
        // DEFAULT keeps intents that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The bind intent carries the same start action and player type 0 that start() sends.
        Intent intent = new Intent(P + "audio.action.START", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder hands back the running service through its service field; the cast
                // assumes the bound class is AudioService.
                service = (AudioService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Host.bindService only posts onServiceConnected to the main looper, so this idle is what
        // assigns service before any test body runs.
        Host.idle();
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void playsABundledTrack() {
        service.setPlaylist(playlist("music", "A", "B"));
        // With the offset at 0, the position after 400 ms of looper time reads exactly 400 below.
        service.startOffset = 0;
        // Index 1 picks the second title, B.
        start(service.getPlayAction(), 1);

        // A fresh start announces Preparing and then Playing, and no other state is broadcast.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("B", service.getNowPlayingText());
        assertEquals("B", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
        // 1000 is the length Host's media-player provider gives every source.
        assertEquals(1000, service.getDuration());

        // Moving the main looper's clock by 400 ms moves the simulated player 400 ms into the
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(400, service.getCurrentPosition());
        // The seek is reported in a POSITION_CHANGED broadcast as well as through
        // getCurrentPosition.
        service.seekTo(700);
        Host.idle();
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(700, service.getCurrentPosition());

        // Without a folder the uri is the asset path.
        Playlist root = playlist("root", "C");
        // With an empty folder the item's uri alone, audio/tone.wav, must name the asset; other
        // playlists reach the same file as folder audio plus tone.wav.
        root.audioFolder = "";
        root.getItem(0).uri = "audio/tone.wav";
        service.setPlaylist(root);
        // Giving the service a new playlist and starting index 0 plays its only track, C.
        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("C", service.getNowPlayingText());
    }

    @Test
    public void pausesResumesAndStopsFromTheScreenAndTheNotification() throws Exception {
        service.setPlaylist(playlist("music", "A", "B"));
        start(service.getPlayAction(), 0);

        // While playing, the foreground notification is ongoing and carries four actions; slot 1
        // switches between Pause and Play.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Arrays.asList("Previous", "Pause", "Next", "Stop"), titles(playing));

        // Actions that do not pick a track pass -1 as the index.
        start(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", states().get(states().size() - 1));
        // The paused notification is looked up in the NotificationManager under the foreground id,
        // where its Play action can be read.
        Notification paused = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Play", paused.actions[1].title.toString());

        // Play from the notification resumes the same track.
        paused.actions[1].actionIntent.send();
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        // Play on the screen resumes the track it shows.
        playing.actions[1].actionIntent.send();
        // The saved action from the playing notification is still Pause, so sending it pauses
        // again. The screen's play at index 0 then resumes, and no second Preparing shows up in
        // the list.
        Host.idle();
        start(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing"), states());

        // Stop resets the position to -1 and ends foreground mode.
        start(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = playlist("music", "A", "B", "C");
        service.setPlaylist(playlist);

        // OFF: no wrap either way, and the last track's end stops.
        start(service.getPlayAction(), 0);
        // With repeat off, Previous on the first track stays on A.
        start(service.getPreviousAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        start(service.getPlayAction(), 2);
        // With repeat off, Next on the last track stays on C.
        start(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // complete() plays out C; when the last track ends with repeat off, playback stops.
        complete();
        assertTrue(service.isStopped());

        // ONE_TRACK: the track that ends plays again; next by hand still stops at the end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // setRepeatMode writes the mode onto the playlist object itself.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        start(service.getPlayAction(), 1);
        // B ends and, under ONE_TRACK, plays again instead of moving on to C.
        complete();
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        start(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        // A second Next on the last track leaves C in place.
        start(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());

        // ALL_TRACKS: both ends wrap, by hand and when the last track ends.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Next from C wraps to A, and the Previous below wraps from A back to C.
        start(service.getNextAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        start(service.getPreviousAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        // C ending wraps playback to index 0, A.
        complete();
        assertEquals("A", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = playlist("music", "A", "B", "C", "D", "E");
        // The mode is set and the order shuffled before the list is handed over; getPlaylistMode
        // reads the mode back.
        playlist.playlistMode = Playlist.Mode.SHUFFLE;
        playlist.shuffle();
        service.setPlaylist(playlist);
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylistMode());

        start(service.getPlayAction(), 0);
        List<String> played = new ArrayList<>();
        // The cap of 10 only guards against endless playback. With five tracks the loop ends once
        // the fifth has finished and the service is no longer playing.
        for (int i = 0; i < 10 && service.isPlaying(); i++) {
            played.add(service.getNowPlayingText());
            complete();
        }
        // Five entries holding five distinct titles mean no track repeated and none skipped.
        assertEquals(5, played.size());
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C", "D", "E")), new HashSet<>(played));
    }

    @Test
    public void aStartForAnUnknownPlaylistLoadsItAndPlaysOnceTheHookBringsIt() throws Exception {
        // The service holds a different playlist, so the id music in the request is unknown to it.
        service.setPlaylist(playlist("other", "X"));

        // As the download-and-play PendingIntent starts it.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "music")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Test.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "B")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(context, 1, new Intent("test.LOAD"), 0));
        // PendingIntent.getService delivers the intent through startService, as the
        // download-and-play path does.
        PendingIntent.getService(context, 2, play, 0).send();
        Host.idle();

        // Lacking the playlist, the service fires the load broadcast and waits in Preparing,
        // already showing the requested title.
        assertEquals("test.LOAD", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals("B", service.getNowPlayingText());

        // Another id, and the not yet expanded seed with no tracks, are no use.
        Playlist seed = playlist("music");
        AudioService.onPlaylistLoaded(playlist("elsewhere", "A", "B"));
        AudioService.onPlaylistExpanded(seed);
        Host.idle();
        assertEquals(AudioService.State.Preparing, service.getState());

        // The manager calls the hook on its worker thread.
        Playlist loaded = playlist("music", "A", "B");
        // The hook is static and is called off the main thread; join ensures it has returned
        // before the main looper is idled.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        Host.idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        // Playback takes the index from the original request, 1, inside the newly loaded playlist.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatFailsToPrepareGivesAnError() {
        // A bundled track that is not there.
        Playlist missing = playlist("music", "Missing");
        // missing.wav is absent under folder audio, so preparing fails, an error is broadcast and
        // the service stops.
        missing.getItem(0).uri = "missing.wav";
        service.setPlaylist(missing);
        start(service.getPlayAction(), 0);
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // A stream that reports an error while it prepares.
        String url = "http://localhost:8/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(-1, -1));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener captures each new player's shadow so the test can fire that player's error
        // listener by hand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Playlist radio = new Playlist();
        radio.id = "radio";
        // A LIVE_STREAM item is what makes isStreaming true.
        radio.items.add(new AudioItem(url, "Live", "", AudioItem.TrackType.LIVE_STREAM));
        service.setPlaylist(radio);
        // Clearing the list limits the states check below to this stream's states.
        broadcasts.clear();
        start(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        assertEquals(AudioService.State.Preparing, service.getState());
        // An error while preparing is reported with the track title and ends in Stopped.
        players.get(0).invokeErrorListener(1, 0);
        Host.idle();
        assertEquals("Unable to play Live", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    /** A playlist of the bundled tone under the titles given. */
    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.audioFolder = "audio";
        for (String title : titles) {
            // Every item points at the same tone.wav under folder audio; only the titles differ,
            // so tests tell tracks apart by title.
            playlist.items.add(new AudioItem("tone.wav", title, "", AudioItem.TrackType.ASSET));
        }
        return playlist;
    }

    private void start(String action, int index) {
        // Host posts onStartCommand to the main looper, so nothing happens until the idle below.
        context.startService(new Intent(action, null, context, service.getClass())
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0));
        Host.idle();
    }

    /** Lets the current track play to its end. */
    private void complete() {
        // Advances only the time left, duration minus position; from 400 ms in, that is 600 ms,
        // which reaches the track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getCurrentPosition()));
        Host.idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest matching broadcast, or null when none was heard.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        // Action titles in notification order, so a list compare checks both the labels and their
        // slots.
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }
}
