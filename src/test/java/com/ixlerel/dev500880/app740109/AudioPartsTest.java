/*
 * Tests the player's audio parts without the full player screen, under Robolectric: the background
 * tasks that read stream-server statistics and audio tags, the service that copies a track and
 * makes it a default sound, the track-list adapter inside a small activity, and the time-label
 * format. Tasks go through await, which starts one task and runs the looper via Host.idleUntil
 * until its listener has reported. Tag reads go through ShadowMediaMetadataRetriever, so a test
 * registers tags for a data source before the task reads that source. The stream and ringtone
 * tests start the local media server first with Host.mediaServer.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPartsTest {

    /** Runs a task and waits for what it hands its listener. */
    private static Object await(java.util.function.Function<BackgroundLoadTask.OnTaskCompleted, BackgroundLoadTask> make,
                                Object[] params) {
        // Filled by the listener on the main thread. The wait ends at the first result, and only
        // that one is returned, so a second callback would not be seen.
        final List<Object> results = new ArrayList<>();
        BackgroundLoadTask task = make.apply(new BackgroundLoadTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Object result) {
                results.add(result);
            }
        });
        // The params array is handed on as the task's varargs, so its element type must be the one
        // the task takes: String for the URL tasks, AssetFileDescriptor for the asset task.
        task.execute(params);
        Host.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void metadataTaskReadsTheStreamServersCounts() throws Exception {
        // The /stream and /files paths used below are served by this local server on
        // MediaServer.port().
        Host.mediaServer();
        String base = "http://localhost:" + MediaServer.port();
        // Opening the stream and reading one byte makes this connection a listener for as long as
        // the try block holds it open. That is why the task can report at least one current and
        // one unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(base + "/stream").openConnection();
        try (InputStream stream = listener.getInputStream()) {
            stream.read();
            AudioData data = (AudioData) await(MetadataTask::new, new String[]{base + "/stream"});
            assertEquals(1, data.status);
            assertTrue(data.currentListeners >= 1);
            assertTrue(data.peakListeners >= data.currentListeners && data.uniqueListeners >= 1);
            // Maximum listeners, bitrate and now-playing title are whatever the local server
            // reports for its stream. The task must carry them over unchanged.
            assertEquals(MediaServer.MAX_LISTENERS, data.maxListeners);
            assertEquals(64, data.bitrate);
            assertEquals("episode-1", data.getNowPlaying());
        }

        // A web server that is no stream server (404), and a host with no server at all.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.start();
        int closedPort;
        // The socket is bound to a free port and closed at once, which leaves a port where nothing
        // listens, so the task's connection fails with ERROR_CONNECTION.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            assertEquals(MetadataTask.ERROR_HTTP, await(MetadataTask::new, new String[]{"http://localhost:" + web.getAddress().getPort() + "/live"}));
            assertEquals(MetadataTask.ERROR_CONNECTION, await(MetadataTask::new, new String[]{"http://localhost:" + closedPort + "/live"}));
        } finally {
            // In finally, so the server stops even when an assertion fails. An argument of 0 means
            // it does not wait for open exchanges.
            web.stop(0);
        }
    }

    @Test
    public void infoTasksReadTheTags() throws Exception {
        // The shadow retriever finds tags by data source. The three sources are a URL with an
        // empty header map, a plain path and a file descriptor with offset and length. Each tag
        // set is found only when the task reads that same kind of source.
        String remote = "http://localhost:" + MediaServer.port() + "/files/song.wav";
        tag(DataSource.toDataSource(remote, new HashMap<String, String>()), "Remote");
        tag(DataSource.toDataSource("/sdcard/Music/local.mp3"), "Local");
        // The empty temp file is opened read-only, and offset 0 with the file's length covers all
        // of it. The Bundled tags are registered under that same descriptor and range.
        File file = File.createTempFile("bundled", ".wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Bundled");

        assertTags("Remote", await(InfoLoadTask::new, new String[]{remote}));
        assertTags("Local", await(InfoLoadTask::new, new String[]{"/sdcard/Music/local.mp3"}));
        assertTags("Bundled", await(AssetInfoTask::new, new AssetFileDescriptor[]{asset}));

        // The retriever throws for this path. The task reports that as a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not audio"));
        assertNull(await(InfoLoadTask::new, new String[]{"/sdcard/broken.mp3"}));
    }

    /**
     * Every source gets the year "1999", so only the name prefix tells the tag sets apart in
     * assertTags.
     */
    private static void tag(DataSource source, String name) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, name + " Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, name + " Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, name + " Genre");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void assertTags(String name, Object result) {
        TrackInfo info = (TrackInfo) result;
        assertEquals(name + " Artist", info.artist);
        assertEquals(name + " Album", info.album);
        assertEquals(name + " Genre", info.genre);
        assertEquals("1999", info.year);
    }

    @Test
    public void setRingtoneServiceCopiesRegistersAndSetsTheDefault() throws Exception {
        // The server serves the remote song that the service copies.
        Host.mediaServer();
        Application app = RuntimeEnvironment.getApplication();
        // Filled in order by the receiver. Each service start is awaited by waiting for the list
        // to reach the next size, and the next index is then read.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The service reports through LocalBroadcastManager with one of two actions: RINGTONE_SET
        // on success, ERROR on failure.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        AudioItem remote = new AudioItem("http://localhost:" + MediaServer.port() + "/files/song.wav",
                "Song", "", AudioItem.TrackType.REMOTE_FILE);
        app.startService(ringtoneIntent(app, remote, RingtoneManager.TYPE_RINGTONE));
        Host.idleUntil(() -> actions.size() == 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, actions.get(0));
        // The new default ringtone must open to exactly the bytes of stubs/media/song.wav.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/media/song.wav").toPath()), copy.readAllBytes());
        }
        // The first insert that the shadow content resolver recorded is the new media entry. It
        // files the copy under "Ringtones", titles it after the track and marks it as a ringtone.
        ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Ringtones", entry.getAsString("relative_path"));
        assertEquals("Song", entry.getAsString("title"));
        assertTrue(entry.getAsBoolean("is_ringtone"));

        // No bundled asset has this name, so the service broadcasts ERROR and the default alarm
        // sound stays unset, which reads back as null.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        app.startService(ringtoneIntent(app, missing, RingtoneManager.TYPE_ALARM));
        Host.idleUntil(() -> actions.size() == 2);
        assertEquals(SetRingtoneService.ERROR, actions.get(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Gives the service the three extras it reads: the track, the folder name "audio" and a
     * RingtoneManager sound type.
     */
    private static Intent ringtoneIntent(Context context, AudioItem item, int type) {
        return new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    }

    /** A screen with a track list, standing where the audio screens stand towards the adapter. */
    public static class ListScreen extends AppCompatActivity
            implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
        /**
         * Clicks and menu choices, in the order they happen, so one string comparison checks both
         * kinds and their order.
         */
        final List<String> events = new ArrayList<>();
        RecyclerView list;
        /**
         * The last context menu the adapter asked this screen to fill. The test picks an item from
         * it.
         */
        ContextMenu menu;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Playlist playlist = new Playlist();
            // The second track's description is empty, so its row shows only the title. Current
            // index 1 makes the second row the bold one.
            playlist.items.add(new AudioItem("a.wav", "First", "The first", AudioItem.TrackType.ASSET));
            playlist.items.add(new AudioItem("b.wav", "Second", "", AudioItem.TrackType.ASSET));
            playlist.setCurrentIndex(1);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            // The activity is passed as the context and as both listeners.
            list.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1589492177_fec5b2882a));
            setContentView(list);
        }

        @Override
        public void onTrackClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateTrackMenu(ContextMenu menu, int position) {
            this.menu = menu;
            // Group 6 with the row position as item id means a choice on row 0 is recorded as
            // "menu 6/0".
            menu.add(6, position, 0, "Track info");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            events.add("menu " + item.getGroupId() + "/" + item.getItemId());
            return true;
        }
    }

    @Test
    public void trackListRowsPlayOpenTheirMenuAndMarkTheCurrentTrack() {
        // setup() creates, starts and resumes the screen. idle then lets the RecyclerView lay out
        // its rows so that getChildAt finds them.
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        Host.idle();
        View first = screen.list.getChildAt(0);
        View second = screen.list.getChildAt(1);
        assertEquals("[First, The first]", Host.texts(first).toString());
        assertEquals("[Second]", Host.texts(second).toString());
        assertEquals(Typeface.NORMAL, ((TextView) first.findViewById(R.id.title)).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, ((TextView) second.findViewById(R.id.title)).getTypeface().getStyle());

        // The short click on row 1 reports position 1. The long press on row 0 builds the menu,
        // and action id 0 is the item added for position 0.
        second.performClick();
        assertTrue(first.performLongClick());
        screen.menu.performIdentifierAction(0, 0);
        assertEquals("[click 1, menu 6/0]", screen.events.toString());
    }

    @Test
    public void timeFormatShowsMinutesAndSecondsAndHoursWhenNeeded() {
        // Milliseconds are cut to whole seconds by integer division: 59999 gives 59 s and "0:59".
        // 3600000 gives 3600 s, so the hour form "1:00:00" is used. 36125000 gives 36125 s: 10 h,
        // 36125/60 = 602 and 602 % 60 = 2 min, 36125 % 60 = 5 s, so "10:02:05".
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:05", TimeFormat.format(36125000));
    }
}
