/*
 * Drives the audio player screen end to end under Robolectric with its services running: opening
 * from the home screen, transport buttons, shuffle and repeat, track info dialogs, sharing,
 * setting sounds through the permission prompts, downloading to the cache, refreshing the
 * playlist, rotation and the row menus. Before each test the local media server runs and the
 * screen is launched; after it, the cache map is reset so one test's downloads do not carry over.
 * Helpers map view ids and playlist positions to actions. row lays out the list so the row exists,
 * menu and choose work the long-press menu, and option fires a toolbar item. Most helpers then
 * idle the main looper so that posted work and service replies arrive before the assertions run.
 */
package com.ixlerel.dev500880.app740109;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The audio screen A3 with the real services: its jobs, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Package prefix for the names the screen uses: its preference file, service actions and
     * intent extra keys.
     */
    private static final String P = "com.ixlerel.dev500880.app740109.";
    /**
     * The playlist's remote file on the local server. Playlist position 2 holds it: sharing that
     * row appends this URL.
     */
    private static final String SONG = "http://localhost:8765/files/song.wav";
    private ActivityController<Audioplayer_1589492177_fec5b2882a> controller;
    private Audioplayer_1589492177_fec5b2882a screen;

    @Before
    public void open() {
        Host.mediaServer();
        controller = Host.launch(Audioplayer_1589492177_fec5b2882a.class);
        screen = controller.get();
    }

    @After
    public void forgetTheCache() {
        // Runs after every test, so the next one does not start from the cache map this one left
        // under audio_cache.dat.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static AudioService player() {
        return Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    private View row(int position) {
        // Rows are Tone A, Tone E, Song, Live stream and episode-1 at positions 0 to 4.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolled to the row, with the layout pass a frame would run.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Without the measure and layout above, a row that has not been laid out has no view
        // holder, and this line would throw a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        Host.idle();
    }

    /** Long-presses a row: the titles of its context menu, which stays open. */
    private List<String> menu(int position) {
        row(position).performLongClick();
        // The long press shows the row's context menu as an alert dialog whose list items are the
        // MenuItems. The dialog is left open so that choose can click an entry in it.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, String title, boolean settle) {
        int index = menu(position).indexOf(title);
        // The title is the failure message, so a missing menu entry is named in the report.
        assertTrue(title, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // With settle false, the chosen action's background work is left pending, so the rotation
        // test can turn the screen while the info is still loading.
        if (settle) {
            Host.idle();
        }
    }

    private void choose(int position, String title) {
        choose(position, title, true);
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        options().performIdentifierAction(id, 0);
        Host.idle();
    }

    private Intent lastStartedService() {
        // The list of services started by the application. Its last entry is the most recent
        // startService call.
        List<Intent> started = shadowOf(screen.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHomeScreenOpensItAndATappedRowPlays() throws Exception {
        // Row 1 of the home screen's list opens the player, and Host.follow returns the activity
        // that tap started.
        Activity home = Host.launch(Activity_000.class).get();
        ((RecyclerView) home.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        screen = (Audioplayer_1589492177_fec5b2882a) Host.follow(home);
        assertEquals("[Tone A, A 440 Hz tone]", Host.texts(row(0)).toString());
        assertEquals("[episode-1, Episode episode-1]", Host.texts(row(4)).toString());
        tap(0);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Tone A", player().getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        // The tone lasts between 1000 and 1999 ms, which TimeFormat shows as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The playback notification's tap intent reopens this screen class, flagged
        // fromNotification.
        Intent tap = Host.tapNotification();
        assertEquals(screen.getClass().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // Native graphics mode lets the screenshot draw real pixels. The printed path points to
        // the saved image.
        System.out.println("PNG: " + Host.screenshot(screen, "a3_playing"));
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(R.id.play));
        // While paused, the current-time label blinks. After 600 ms of simulated main-looper time
        // it is in its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse("the time blinks while paused", shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", player().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as if the thumb were dragged to 500.
        // The screen passes that value on as a seek to 500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertEquals(500, player().getCurrentPosition());

        // Stopping clears the title and shows the play button again.
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    private String pref(String key) {
        // The screen's preferences file is P + "AudioActivity", opened in private mode 0. A
        // missing key reads as null.
        return screen.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsIconsAndPreferencesThatLast() {
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SHUFFLE, player().getPlaylistMode());
        // With shuffle on, row 1 still shows Tone E. Tapping it plays Tone E, and after shuffle is
        // turned off, next goes on in list order to Song.
        assertEquals("[Tone E, A 660 Hz tone]", Host.texts(row(1)).toString());
        tap(1);
        assertEquals("Tone E", player().getCurrentItem().title);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        assertEquals("Song", player().getCurrentItem().title);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The three arrays run in parallel. Starting from OFF, each press moves the mode one step
        // along ONE_TRACK, ALL_TRACKS and back to OFF, and the toast, stored preference, service
        // mode and icon must all agree.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
            assertEquals(modes[i], player().getRepeatMode().name());
            ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        // The options menu sets the same modes as the indicators. onPrepareOptionsMenu is called
        // by hand so the check marks reflect them.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());

        // A fresh screen reads the saved modes, and once a row is tapped the service plays with
        // them.
        screen = Host.launch(Audioplayer_1589492177_fec5b2882a.class).get();
        tap(1);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.Mode.SHUFFLE, player().getPlaylistMode());
    }

    /** The texts of the screen's track info dialog, once it shows. */
    private String infoDialog() {
        // The screen sets showingTrackInfo once its dialog is up. The owner check proves that the
        // dialog belongs to the current screen, which after a rotation is the new instance.
        Host.idleUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        return Host.texts(info.getWindow().getDecorView()).toString();
    }

    private String trackInfo(int position) {
        // Dialogs shown before the choice are skipped, so only this choice's dialogs are searched
        // for the ProgressDialog shown while the info loads.
        int before = ShadowDialog.getShownDialogs().size();
        choose(position, "Track info");
        String texts = infoDialog();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.subList(before, shown.size()).stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        return texts;
    }

    @Test
    public void trackInfoOfABundledTrackARemoteFileAndALiveStream() {
        DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Me Myself");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "My Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Only tags the file has get a row. The tone's call then checks that none of Song's tags
        // leak into the next dialog.
        assertEquals("[Track info, Song, Artist, Me Myself, Album, My Album, Year, 1999, Description, A remote file, OK]", trackInfo(2));
        // a tone without tags: none left from the track before
        assertEquals("[Track info, Tone A, Description, A 440 Hz tone, OK]", trackInfo(0));
        String stream = trackInfo(3);
        // Listener counts and bitrate come live from the server and vary, so only their digits are
        // matched.
        assertTrue(stream, stream.matches("\\[Track info, Live stream\\n\\n.+, Stream, The stream is online\\n"
                + "Listeners: \\d+ \\(\\d+ unique\\)\\nPeak listeners: \\d+\\nMaximum listeners: \\d+\\n"
                + "Bitrate: \\d+ kbit/s, Description, The local live stream, OK\\]"));
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so each call reads the share that followed
        // the previous one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // With nothing played yet the text says "Audio". A row shared from its menu also carries
        // the track's URL.
        option(R.id.share);
        assertEquals("Listening to Audio", shared());
        tap(0);
        option(R.id.share);
        assertEquals("Listening to Tone A", shared());
        choose(2, "Share");
        assertEquals("Listening to Song " + SONG, shared());
    }

    /** Presses a button of the permission dialog and gives its message. */
    private String permissionDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read after the click, from the dialog's own view, which still holds it.
        dialog.getButton(button).performClick();
        Host.idle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. The op decides whether
        // the app may change system settings.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    /** Answers the storage permission prompt that the screen opened with the request code. */
    private void answerStoragePrompt(int requestCode, int result) {
        // Ringtone and notification sound prompt with request codes 1 and 2. The permission is
        // granted in the shadow before the result arrives, so a later permission check agrees with
        // the result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        screen.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {result});
        Host.idle();
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheSound() {
        // With the op errored, choosing a sound first shows an explanation dialog. Its negative
        // button opens no settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        assertTrue(permissionDialog(BUTTON_NEGATIVE).contains("modify the system settings"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        choose(0, "Set as ringtone");
        permissionDialog(BUTTON_POSITIVE);
        // The positive button opens the system page for this package where the user lets it modify
        // settings. The op is allowed before that page's result comes back.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After settings access, storage is asked for. A denial leaves the default ringtone unset.
        answerStoragePrompt(1, PackageManager.PERMISSION_DENIED);
        assertNull(getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With a rationale due, an explanation dialog comes before the storage prompt.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, "Set as notification sound");
        assertTrue(permissionDialog(BUTTON_POSITIVE).contains("save the track in your storage"));
        answerStoragePrompt(2, PackageManager.PERMISSION_GRANTED);
        // Permission alone is not enough: with external storage unmounted the screen only shows a
        // toast. Once storage is mounted, the sound is set in the background, so the test waits
        // for it.
        assertEquals("No storage to save the notification sound in", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, "Set as notification sound");
        Host.idleUntil(() -> getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        choose(3, "Set as alarm sound");
        // Live streams are refused with a toast before any permission step.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPlayFromTheCacheRemoveDownloadAndPlayAndCancel() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        choose(2, "Download");
        // The download runs in the cache service, so the test waits until the cache reports the
        // URL.
        Host.idleUntil(() -> cache.isCached(SONG));
        choose(2, "Play");
        assertEquals("Song", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
        // The cached copy is played, not the stream.
        assertFalse("plays the cached file", player().isStreaming());
        choose(2, "Pause");
        assertEquals(AudioService.State.Paused, player().getState());
        // The seek goes straight to the service. "Play from start" must bring the position back to
        // 0 from there.
        player().seekTo(700);
        choose(2, "Play from start");
        assertEquals(0, player().getCurrentPosition());
        choose(2, "Stop");
        assertEquals(AudioService.State.Stopped, player().getState());

        // The path is read while the item is still cached, so the deleted file can be checked
        // afterwards.
        File file = new File(cache.getItemPath(SONG));
        choose(2, "Remove from cache");
        Host.idleUntil(() -> !cache.isCached(SONG));
        assertFalse(file.exists());

        choose(2, "Download and play");
        // Playback starts only after the download finishes, so the track is cached by the time it
        // plays.
        Host.idleUntil(() -> player().isPlaying());
        assertTrue(cache.isCached(SONG));
        assertEquals("Song", player().getCurrentItem().title);

        String episode = player().getPlaylist().getUri(4);
        // Marking the episode as queued gives its row "Cancel download" without a real download.
        // The choice starts the downloader with its CANCEL action and the episode URI as FROM_URI.
        cache.setItemStatus(episode, CacheItem.Status.QUEUED);
        choose(4, "Cancel download");
        assertEquals(P + "FileDownloader.action.CANCEL", lastStartedService().getAction());
        assertEquals(episode, lastStartedService().getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        // Not idled yet, so the refresh spinner is still set as the item's action view while the
        // expand service is started. Idling lets the reply remove it.
        options().performIdentifierAction(R.id.refresh, 0);
        assertNotNull("spinner", options().findItem(R.id.refresh).getActionView());
        assertEquals(P + "Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.EXPAND", lastStartedService().getAction());
        Host.idle();
        assertNull(options().findItem(R.id.refresh).getActionView());
        // Row 3 holds the live stream again after the expand.
        assertEquals("[Live stream, The local live stream]", Host.texts(row(3)).toString());
    }

    private void rotate() {
        // recreate destroys the screen and builds a new instance. screen must be reassigned, or
        // helpers would keep using the destroyed one.
        controller.recreate();
        Host.idle();
        screen = controller.get();
    }

    @Test
    public void rotationKeepsThePlaybackAndTheTrackInfo() {
        tap(0);
        // The info dialog open at the rotation is shown again by the new screen.
        choose(0, "Track info");
        rotate();
        assertTrue(shown(R.id.pause));
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("[Track info, Tone A, Description, A 440 Hz tone, OK]", infoDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();

        // Turned while the info still loads: the new screen loads it again.
        choose(1, "Track info", false);
        rotate();
        assertEquals("[Track info, Tone E, Description, A 660 Hz tone, OK]", infoDialog());
    }

    @Test
    public void aRowsMenuFollowsItsCacheStatusAndPlayback() {
        // The first five entries are on every row. What follows depends on the cache state and on
        // whether the row's track is playing.
        String base = "[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, ";
        assertEquals(base + "Play]", menu(0).toString());
        // The first argument is the assertion's message. The stream row gets no download entries.
        assertEquals("a live stream is not downloaded", base + "Play]", menu(3).toString());
        assertEquals(base + "Download and play, Download, Play]", menu(2).toString());
        tap(0);
        assertEquals(base + "Pause, Stop, Play from start]", menu(0).toString());
        click(R.id.pause);
        assertEquals(base + "Play, Stop, Play from start]", menu(0).toString());
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // A downloading item offers only cancel and play.
        cache.setItemStatus(SONG, CacheItem.Status.DOWNLOADING);
        assertEquals(base + "Cancel download, Play]", menu(2).toString());

        // Back on the screen, the cache sync that starts once the cache service is bound drops a
        // downloaded flag whose file is gone.
        cache.setItemStatus(SONG, CacheItem.Status.NONE);
        // Status NONE with the downloaded flag set offers "Remove from cache", though no file was
        // ever saved.
        cache.setItemFlag(SONG, true);
        assertEquals(base + "Play, Remove from cache]", menu(2).toString());
        // Leaving and returning runs the lifecycle callbacks. The test then waits until the cache
        // reports the song as not cached, and the row offers download again.
        controller.pause().stop().restart().resume();
        Host.idleUntil(() -> !cache.isCached(SONG));
        assertEquals(base + "Download and play, Download, Play]", menu(2).toString());
    }
}
