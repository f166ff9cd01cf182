/*
 * Drives the radio screen Audioplayer_1589493246_9a9c92600a under Robolectric: opening from home,
 * the AutoPlayTrack launch extra, track info from a long press, a list built straight from arrays,
 * and how stream info handles a status page it cannot reach. Playback is checked through the
 * AudioService that Host.service returns, and the dialog's contents are read with Host.texts. The
 * stream test calls showDialog directly and inspects the screen's pendingTrack, metadataTask,
 * lastBadHtml and showingTrackInfo fields.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The radio screen (A5): what it does apart from A3's screen, whose jobs A3's tests cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioPlayerTest {

    @Test
    public void opensFromHomeAndPlaysABundledTone() throws Exception {
        Activity home = Host.launch(Activity_000.class).get();
        RecyclerView entries = (RecyclerView) home.findViewById(R.id.recycler);
        // Finds the entry by its text "Radio" instead of a fixed position, then clicks that row.
        entries.findViewHolderForAdapterPosition(Host.texts(entries).indexOf("Radio")).itemView.performClick();
        Activity screen = Host.follow(home);

        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();

        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        System.out.println("PNG: " + Host.screenshot(screen, "radio_playing"));
    }

    /** A track asked for by the launch intent plays once; a rotation while another track plays leaves that one playing. */
    @Test
    public void aLaunchRequestPlaysItsTrackOnceAndNotAgainOnRotation() {
        ActivityController<Audioplayer_1589493246_9a9c92600a> controller = Robolectric.buildActivity(
                Audioplayer_1589493246_9a9c92600a.class, new Intent().putExtra("AutoPlayTrack", 1)).setup();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertEquals("Tone G", service.getCurrentItem().title);

        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();
        // recreate() rebuilds the activity as a rotation does; the launch intent still carries
        // AutoPlayTrack 1, and Tone C playing afterwards shows the request was not applied a
        // second time.
        controller.recreate();
        Host.idle();
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /** A tagged remote file's track info shows its artist, album and year; a tone without tags after it shows none. */
    @Test
    public void trackInfoShowsTheTagsOfAFile() {
        Audioplayer_1589493246_9a9c92600a screen = Host.launch(Audioplayer_1589493246_9a9c92600a.class).get();
        DataSource remote = DataSource.toDataSource("http://localhost:" + MediaServer.port() + "/files/episode-1.wav",
                new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Me Myself");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "My Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Host.texts returns every text in the dialog in order, labels and the OK button included;
        // "Recorded show" is row 2's title, and the year, album and artist come from the tags
        // added above.
        assertEquals("[Track info, Recorded show, Artist, Me Myself, Album, My Album, Year, 1999, Description, A remote file, OK]",
                trackInfo(screen, 2));
        assertEquals("[Track info, Tone C, Description, A 523 Hz tone, OK]", trackInfo(screen, 0));
    }

    /** Picks Track info from a row's context menu, gives the dialog's texts once it shows and closes it with OK. */
    private static String trackInfo(Audioplayer_1589493246_9a9c92600a screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // A long press opens a list dialog, and its item 0 is Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idleUntil(() -> screen.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The texts are read while the dialog is still showing, before OK closes it.
        String texts = Host.texts(info.getWindow().getDecorView()).toString();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return texts;
    }

    /** No podcast feed: the list comes straight from the arrays, with no playlist manager, no refresh and no saved file. */
    @Test
    public void listComesStraightFromTheArrays() {
        ActivityController<Audioplayer_1589493246_9a9c92600a> controller = Host.launch(Audioplayer_1589493246_9a9c92600a.class);
        Audioplayer_1589493246_9a9c92600a screen = controller.get();

        // Each row contributes its title and then its description, so four tracks give eight
        // texts.
        assertEquals(Arrays.asList("Tone C", "A 523 Hz tone", "Tone G", "A 784 Hz tone", "Recorded show", "A remote file",
                "Live radio", "The local live stream"), Host.texts(screen.findViewById(R.id.recycler)));
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        // The toolbar offers share but not refresh, since there is no feed to reload.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        controller.pause().stop();
        Host.idle();
        // Drains every service started up to this point; none of them may be the radio playlist
        // manager.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals(Audioplayer_1589493246_9a9c92600a_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
        // After pause and stop, no playlist file may have been written under the screen's name.
        assertFalse(screen.getFileStreamPath("Audioplayer_1589493246_9a9c92600a_playlist.json").exists());
    }

    /**
     * A stream's status page that cannot be fetched marks the stream as bad, so the next lookup
     * shows the info without fetching; an HTTP error does not.
     */
    @Test
    public void streamInfoSkipsOnlyAStreamThatCouldNotBeReached() throws Exception {
        Audioplayer_1589493246_9a9c92600a screen = Host.launch(Audioplayer_1589493246_9a9c92600a.class).get();
        // The server has no handler registered, so a request to it gets an HTTP error response
        // instead of a refused connection.
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noStatusPage.start();
        String closed;
        // Binds a free port and closes it right away, so the URL names a port with nothing
        // listening on it and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/stream";
        }
        try {
            showInfo(screen, "http://localhost:" + noStatusPage.getAddress().getPort() + "/stream");
            // An HTTP error response does not mark the stream as bad.
            assertNull(screen.lastBadHtml);

            showInfo(screen, closed);
            // A connection that could not be made records the stream's URL in lastBadHtml.
            assertEquals(closed, screen.lastBadHtml);

            // Resets the flag and asks again for the same bad stream: no MetadataTask is created,
            // yet the dialog still shows once the test idles.
            screen.showingTrackInfo = false;
            screen.pendingTrack = new AudioItem(closed, "Live", "", AudioItem.TrackType.LIVE_STREAM);
            screen.showDialog(3);
            assertNull("no fetch", screen.metadataTask);
            Host.idle();
            assertTrue(screen.showingTrackInfo);
        } finally {
            noStatusPage.stop(0);
        }
    }

    private static void showInfo(Audioplayer_1589493246_9a9c92600a screen, String stream) {
        screen.showingTrackInfo = false;
        screen.pendingTrack = new AudioItem(stream, "Live", "", AudioItem.TrackType.LIVE_STREAM);
        screen.showDialog(3);
        // A MetadataTask held in metadataTask means a fetch of the status page began, which the
        // first two lookups both require.
        assertTrue("fetching", screen.metadataTask instanceof MetadataTask);
        Host.idleUntil(() -> screen.showingTrackInfo);
    }
}
