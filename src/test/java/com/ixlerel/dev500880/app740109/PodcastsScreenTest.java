/*
 * Drives the Podcasts screen under Robolectric from the home list, then checks playback, its
 * context menu groups and the track info dialog. open() starts the media server, clicks the third
 * home entry, follows the activity it starts and idles until the expanded list shows 7 rows; every
 * test then works on rows by adapter position. groups() and trackInfo() fill a ContextMenuBuilder
 * through the screen's onCreateTrackMenu instead of a long press. Tags for the remote episode come
 * from ShadowMediaMetadataRetriever, keyed by that file's URL.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Podcasts screen (Audioplayer_1589492674_154654fcfe, "A4") where it differs from the Music
 * screen: opened from the home screen it expands its own playlist and plays its own bundled
 * tones; its context menu offers its own cache and playback groups; its track info shows the
 * tags' artist, album and year.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastsScreenTest {

    /** Opens the screen from its home entry and waits for its expanded playlist: 4 entries, the feed's 3 episodes. */
    private static Audioplayer_1589492674_154654fcfe open() {
        Host.mediaServer();
        Activity home = Host.launch(Activity_000.class).get();
        // Adapter position 2 is the third home entry, which the next line checks is the "Podcasts"
        // one.
        View entry = ((RecyclerView) home.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Podcasts", ((TextView) entry).getText().toString());
        entry.performClick();
        final Audioplayer_1589492674_154654fcfe screen = (Audioplayer_1589492674_154654fcfe) Host.follow(home);
        // The expansion finishes asynchronously, so the test keeps idling until the row count
        // reaches 7 rather than idling a fixed number of times.
        Host.idleUntil(() -> screen.recyclerView.getAdapter().getItemCount() == 7);
        return screen;
    }

    /** The groups of a row's context menu, in order. */
    private static List<Integer> groups(Audioplayer_1589492674_154654fcfe screen, int position) {
        // Returns the group id of each menu item in the order onCreateTrackMenu added them, which
        // the test compares row by row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu(menu, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void openedFromHomeItPlaysItsBundledToneAndOffersItsRowsActions() throws Exception {
        Audioplayer_1589492674_154654fcfe screen = open();
        // Measures and lays out the list at 480 by 800, so row view holders exist before
        // findViewHolderForAdapterPosition is called.
        screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 480, 800);
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();

        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Audioplayer_1589492674_154654fcfe", service.getPlaylist().audioFolder);
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The notification's tap intent must reopen this screen class and carry fromNotification
        // set to true.
        Intent tap = Host.tapNotification();
        assertEquals(screen.getClass().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // Prints where the screenshot of the playing screen was saved.
        System.out.println("PNG: " + Host.screenshot(screen, "podcasts_playing"));

        // track info 6, ringtone/notification/alarm 1-3, share 4, then the cache and playback groups
        assertEquals("playing tone", List.of(6, 1, 2, 3, 4, 16, 17, 18), groups(screen, 0));
        // Each row's menu holds the same first five groups; the groups after them differ by the
        // row's track type and by whether that row is the one playing.
        assertEquals("other tone", List.of(6, 1, 2, 3, 4, 14), groups(screen, 1));
        assertEquals("remote file", List.of(6, 1, 2, 3, 4, 11, 12, 15), groups(screen, 2));
        assertEquals("live stream", List.of(6, 1, 2, 3, 4, 15), groups(screen, 3));
    }

    @Test
    public void trackInfoShowsTheTagsArtistAlbumAndYear() {
        Audioplayer_1589492674_154654fcfe screen = open();
        // The DataSource is built from the episode's URL with empty headers; the screen's
        // retriever finds the metadata only when it uses an equal source.
        DataSource remote = DataSource.toDataSource("http://localhost:" + MediaServer.port() + "/files/episode-2.wav",
                new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Genre "Talk" is set but absent from the result, because trackInfo() reads only the
        // title, artist, album, year, shoutcast and description views.
        assertEquals("[Episode 2, The Hosts, Season 1, 2020, An episode as a remote file]", trackInfo(screen, 2));
        // a tone without tags: no artist, album or year left from the track before
        assertEquals("[Tone C, A 523 Hz tone]", trackInfo(screen, 0));
    }

    /** Picks Track info from a row's context menu and gives the dialog's values once it shows. */
    private static String trackInfo(final Audioplayer_1589492674_154654fcfe screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu(menu, position);
        // Item 0 is Track info, since group 6 comes first in every row's menu.
        screen.onContextItemSelected(menu.getItem(0));
        // The dialog appears only after the tags have been read, so the test idles until the
        // screen flags that it is showing.
        Host.idleUntil(() -> screen.showingTrackInfo);
        List<String> values = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) screen.trackInfoView.findViewById(id);
            // Only visible views are collected, so a hidden field for a missing tag does not show
            // up in the result.
            if (text.getVisibility() == View.VISIBLE) {
                values.add(text.getText().toString());
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns the list as text, for example "[Tone C, A 523 Hz tone]" for a tone whose artist,
        // album and year views are hidden.
        return values.toString();
    }
}
