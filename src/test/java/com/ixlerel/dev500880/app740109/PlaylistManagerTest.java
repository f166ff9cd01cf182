/*
 * Drives the two playlist manager services only by started intents and checks what they report
 * back over LocalBroadcastManager. One receiver turns each broadcast into the last dotted segment
 * of its action, followed by any STATUS and PLAYLIST_ID extras. It appends that text to a list,
 * and drain() hands the list over and empties it, so each assertion sees the exact sequence of
 * reports since the last drain. listen() has to run before the commands it should observe, and
 * tearDown drops that registration. TestArrays shadows Resources so a test can supply its own feed
 * URL and track type arrays.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, started by intent as the screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TestArrays.class)
public class PlaylistManagerTest {
    /**
     * Extra-key prefix shared by both managers: the other manager's SAVE and LOAD also carry X +
     * "FILENAME".
     */
    private static final String X = "com.ixlerel.dev500880.app740109.PlaylistManager.extra.";
    /**
     * Action prefix of the fec5b2882a manager; command() compares against it to pick which service
     * class receives the intent.
     */
    private static final String PM3 = Audioplayer_1589492177_fec5b2882a_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audioplayer_1589492177_fec5b2882a_playlist.json";
    /**
     * Playlist id that seed() assigns, that EXPAND reports back, and that the PLAY request in the
     * expansion test waits for.
     */
    private static final String ID = "Audioplayer_1589492177_fec5b2882a/playlist_3";
    /** Ids of the test's own track arrays (see TestArrays): a feed URL, and the type PODCAST. */
    private static final int FEED = 0x7f7f0001, PODCAST = 0x7f7f0002;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root URL of the local media server; the expected playlist text and track URIs are built from
     * it, so they depend on the server's port.
     */
    private final String base = "http://localhost:" + MediaServer.port();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the action's last segment and appends STATUS, then PLAYLIST_ID, when
            // present; for example an ERROR broadcast with status CANCELLED_EXPANDING and the
            // playlist id becomes "ERROR CANCELLED_EXPANDING " + ID.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                name += intent.hasExtra(X + extra) ? " " + intent.getStringExtra(X + extra) : "";
            }
            received.add(name);
        }
    };

    @Before
    public void setUp() {
        // Starts the local media server that serves the feeds and remote tracks used below.
        Host.mediaServer();
    }

    @After
    public void tearDown() {
        // Drops the registration made by listen(), so the receiver collects nothing after its test
        // ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadTellsWhyItLoadedNothing() throws Exception {
        listen(PM3);
        // No file has been written yet, so the first LOAD must report NOT_FOUND.
        app.startService(command(PM3, "LOAD").putExtra(X + "FILENAME", FILE));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), drain());

        // Writes bytes that are not a playlist, so the second LOAD finds the file but fails to
        // read it and reports ERROR_LOADING instead of NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        app.startService(command(PM3, "LOAD").putExtra(X + "FILENAME", FILE));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), drain());
    }

    @Test
    public void expandedFeedIsSavedAndLoadsFreshUntilStale() {
        // Precondition for the rest of the test: the app's own track arrays describe a playlist
        // that can be expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1589492177_fec5b2882a_track_types,
                R.array.Audioplayer_1589492177_fec5b2882a_track_files));
        listen(PM3);
        // a start that waits for this playlist, whose file is not saved yet, plays from the expansion
        String audio = "com.ixlerel.dev500880.app740109.";
        Intent load = command(PM3, "LOAD").putExtra(X + "FILENAME", FILE);
        // PLAY names a playlist and index whose file does not exist yet and carries a LOAD as a
        // PendingIntent; the LOAD it triggers reports NOT_FOUND, and the track is only resolved
        // once the expansion below supplies the playlist.
        app.startService(new Intent(audio + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(audio + "extra.PLAYLIST_ID", ID).putExtra(audio + "extra.TRACK_INDEX", 4)
                .putExtra(audio + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), drain());
        // EXPAND works on the manager's current playlist, so an empty one carrying ID has to be
        // set first.
        seed();
        app.startService(expand(R.array.Audioplayer_1589492177_fec5b2882a_track_files,
                R.array.Audioplayer_1589492177_fec5b2882a_track_titles,
                R.array.Audioplayer_1589492177_fec5b2882a_track_descriptions,
                R.array.Audioplayer_1589492177_fec5b2882a_track_types));
        Host.idle();
        // SAVE_AFTER_EXPANDING is set in expand(), so the manager saves right after expanding,
        // which gives the SAVED report following EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED"), drain());
        Playlist expanded = Audioplayer_1589492177_fec5b2882a_PlaylistManager.getCurrentPlaylist();
        // TRACK_INDEX 4 from the PLAY request picks the fifth item of the expanded list: two
        // assets, one remote file and one live stream come first, so index 4 is episode-1.
        assertEquals(base + "/files/episode-1.wav", Host.service(AudioService.class).getCurrentItem().uri);
        // The header holds describe()'s twelve fields joined by "|", with index 4 current; the
        // four bundled entries follow, then the feed's three episodes as remote files.
        assertEquals(ID + "|Local Podcast|Audioplayer_1589492177_fec5b2882a|OFF|4|Local Author|" + base
                + "/files/cover.png|Music|Episodes from the local media server|" + base + "/|en|Wed, 16 Dec 2026 12:00:00 GMT"
                + "\nASSET tone_a.wav Tone A A 440 Hz tone\nASSET tone_e.wav Tone E A 660 Hz tone"
                + "\nREMOTE_FILE " + base + "/files/song.wav Song A remote file"
                + "\nLIVE_STREAM " + base + "/stream Live stream The local live stream"
                + "\nREMOTE_FILE " + base + "/files/episode-1.wav episode-1 Episode episode-1"
                + "\nREMOTE_FILE " + base + "/files/episode-2.wav episode-2 Episode episode-2"
                + "\nREMOTE_FILE " + base + "/files/song.wav song Episode song", describe(expanded));

        // Changes the repeat mode before saving, so the equal description after reload shows that
        // the mode and the index went through the file.
        expanded.setCurrentIndex(4);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        app.startService(command(PM3, "SAVE").putExtra(X + "FILENAME", FILE));
        Host.idle();
        // Clears the in-memory playlist, so the following LOAD can only succeed by reading the
        // saved file.
        Audioplayer_1589492177_fec5b2882a_PlaylistManager.setCurrentPlaylist(null);
        app.startService(command(PM3, "LOAD").putExtra(X + "FILENAME", FILE));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED " + ID), drain());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589492177_fec5b2882a_PlaylistManager.getStoredStatus(app));
        assertEquals(describe(expanded), describe(Audioplayer_1589492177_fec5b2882a_PlaylistManager.getCurrentPlaylist()));

        // Backdates the file by two days (2 * 86400000 ms); the same LOAD that just reported FRESH
        // now reports STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        app.startService(command(PM3, "LOAD").putExtra(X + "FILENAME", FILE));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), drain());
    }

    @Test
    public void cancelledOrFailedExpansionReportsItsError() throws Exception {
        listen(PM3);
        // a feed that never ends: the live stream
        TestArrays.arrays.put(FEED, new String[] {base + "/stream"});
        seed();
        app.startService(expand(FEED, FEED, FEED, PODCAST));
        // Only the main looper is idled here, so the start is delivered while the expansion keeps
        // running on its own thread.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> Audioplayer_1589492177_fec5b2882a_PlaylistManager.isExpanding(app));
        // Lets the expansion run for half a second before the cancel is sent.
        Thread.sleep(500);
        app.startService(command(PM3, "CANCEL"));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the manager stops expanding, so the error broadcast has been sent before
        // Host.idle() and drain() collect it.
        waitFor(() -> !Audioplayer_1589492177_fec5b2882a_PlaylistManager.isExpanding(app));
        Host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING " + ID), drain());

        // A path the test expects the server not to serve, so this expansion fails on its own and
        // reports ERROR_EXPANDING rather than CANCELLED_EXPANDING.
        TestArrays.arrays.put(FEED, new String[] {base + "/missing.xml"});
        app.startService(expand(FEED, FEED, FEED, PODCAST));
        Host.idle();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING " + ID), drain());
    }

    @Test
    public void managerWithoutScreenAnswersItsOwnIntents() {
        // The 6b400a39e8 manager has its own prefix, and no screen gives it a playlist here, so
        // the test builds one from the fec5b2882a arrays and sets it directly.
        String prefix = Audioplayer_1589489662_6b400a39e8_PlaylistManager.getPrefix();
        listen(prefix);
        Audioplayer_1589489662_6b400a39e8_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("playlist_1", "Tones")
                .loadResources(app, R.array.Audioplayer_1589492177_fec5b2882a_track_files,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_titles,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_descriptions,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_types).build());
        app.startService(command(prefix, "SAVE").putExtra(X + "FILENAME", "playlist_1.json"));
        Host.idle();
        app.startService(command(prefix, "LOAD").putExtra(X + "FILENAME", "playlist_1.json"));
        Host.idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED playlist_1"), drain());
        // The reloaded playlist's size checks that the SAVE and LOAD round trip kept the items
        // that loadResources built.
        assertEquals(5, Audioplayer_1589489662_6b400a39e8_PlaylistManager.getCurrentPlaylist().size());
    }

    /** The empty playlist A3 hands its manager before EXPAND. */
    private static void seed() {
        // An expander with only its id set; build() turns it into the playlist the manager holds.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        seed.id = ID;
        Audioplayer_1589492177_fec5b2882a_PlaylistManager.setCurrentPlaylist(seed.build());
    }

    private Intent command(String prefix, String action) {
        // Any prefix other than PM3 goes to the 6b400a39e8 manager; setClassName makes the intent
        // explicit, so no intent filter is needed to reach the service.
        String manager = prefix.equals(PM3) ? Audioplayer_1589492177_fec5b2882a_PlaylistManager.class.getName()
                : Audioplayer_1589489662_6b400a39e8_PlaylistManager.class.getName();
        // Builds the action as prefix + "action." + name, for example PM3 + "action.LOAD".
        return new Intent(prefix + "action." + action).setClassName(app, manager);
    }

    private Intent expand(int files, int titles, int descriptions, int types) {
        // EXPAND carries the four array ids, the file to save to, and the flag that makes the
        // manager save once the expansion ends.
        return command(PM3, "EXPAND").putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Registers prefix + "broadcast." + name for each of the five reports, so only the chosen
        // manager's broadcasts are collected.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent has, so
        // broadcasts sent with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private List<String> drain() {
        // Copies the list before clearing it, so the caller gets this batch and the next drain
        // sees only later reports.
        List<String> names = new ArrayList<>(received);
        received.clear();
        return names;
    }

    private static String describe(Playlist p) {
        // Flattens a playlist to text: the header fields joined by "|", then one line per item
        // with its type, URI, title and description, so two playlists can be compared with a
        // single assertEquals.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.audioFolder, p.repeatMode.name(),
                String.valueOf(p.getCurrentIndex()), p.artist, p.image, p.genre, p.description, p.link, p.language, p.date));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append('\n').append(String.join(" ", item.trackType.name(), item.uri, item.title, item.description));
        }
        return text.toString();
    }

    /** Waits, without idling the service worker, for work on its thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once 10 seconds have passed without the
        // condition becoming true.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Answers the test's own track arrays, and the app's for every other id. */
    @Implements(Resources.class)
    public static class TestArrays extends ShadowResources {
        /**
         * Static, so entries live for the whole class: the FEED URL put by one test stays until
         * another put replaces it.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();

        static {
            // The PODCAST type array is always present; each test that needs a feed puts its own
            // URL under FEED.
            arrays.put(PODCAST, new String[] {"PODCAST"});
        }

        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = arrays.get(id);
            // An id missing from the map goes to the real Resources through a @Direct reflector,
            // which skips this shadow and so does not call itself again.
            return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
