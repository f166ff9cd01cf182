/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies. The playlist is either built at once from resource arrays or requested from
 * the playlist manager service, whose broadcasts reach PlaylistManagerReceiver. That receiver
 * installs the result and lines it up with the service's own playlist. onStart binds both services
 * and registers the local receivers, and onStop undoes each step. User actions become intents to
 * AudioService, and its broadcasts flow back through AudioServiceReceiver into the seek bar, time
 * labels and track title. A per-track context menu opens a track info dialog fed by background
 * tasks, sets ringtones after a chain of permission checks, shares titles and starts cache
 * downloads; the fields playlist, audioService and audioCacheService are shared by all of these
 * paths.
 */
package com.ixlerel.dev500880.app740109;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks, plus track taps and context menu creation forwarded by the list
 * adapter.
 */
public class Audioplayer_1589492177_fec5b2882a extends AndromoActivity
        implements View.OnClickListener,
                    AudioListAdapter.OnTrackClickListener,
                    AudioListAdapter.OnTrackMenuListener {
    //region Fields
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A value of -1 means not resolved yet; onCreate then fills it from AppInfo, and the share
     * actions pass it to AppInfo.getShareName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, and then painted onto the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, so it survives recreation through the saved
     * state, and several paths compare it with the no_track string before overwriting the title.
     */
    private String statusText;

    /**
     * Null until playerConnection connects, and reset to null in onDestroy; nearly every playback
     * path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection's connect until onStop unbinds, which keeps onStart from binding
     * the cache service twice.
     */
    private boolean cacheBound;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * local receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started anew on every cache service connection and cancelled in onStop, so at most one sync
     * runs per visible period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * These fields hold the contents of the track info dialog so onPrepareDialog can rebuild it
     * after recreation; onSaveInstanceState stores each one.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched; set before the progress dialog opens and cleared by
     * showTrackInfo, a cancel or onDestroy. When non-null it is saved, so a recreated screen
     * restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The fetch now running, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    BackgroundLoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave no AudioData; later requests for that
     * uri show empty info at once. Declared volatile, so a write on one thread is seen by others.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for the playlist manager to expand the playlist; it
     * selects loading over an inline build in onCreate and triggers saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshList starts track 0 and clears the flag; onCreate
     * clears it on every start.
     */
    private boolean playlistLoadPending;
    /**
     * Set while the activity hands back its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * With ringtonePosition, this holds the pending ringtone request: a PERMISSION_REQUEST_*
     * code and the track's playlist position. Both survive the rationale dialog, the system
     * permission prompt and the write-settings screen. Every outcome resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * -1 means no ringtone request is pending; onActivityResult resumes a request only when both
     * this and permissionRequestCode differ from -1.
     */
    private int ringtonePosition = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //endregion

    //region Fields for layout
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row that saveListPosition stores and scrolls back in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    // endregion

    //region Fields for state of top right refresh action
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed; saved across
     * recreation and honored in onCreateOptionsMenu.
     */
    private boolean refreshSpinPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; true only for playlists
     * that need expanding.
     */
    private boolean needRefreshAction;
    //endregion

    // region Fields for current playlist
    private Playlist playlist;
    //endregion

    private AdHelper adHelper;

    /**
     * A single Toast reused by showToast, so each new message changes the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Both colors start as a translucent white and are replaced by applyToolbarColors;
     * inactiveColor tints the shuffle and repeat icons when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context menu entry and the matching branch in onContextItemSelected;
     * shareMenuVisible gates the share item in the toolbar menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * True while the track info dialog is up; its two buttons clear it. It is saved, and when
     * restored it makes onCreate request a fresh playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * A Handler built with no arguments uses the looper of the creating thread, the main thread
     * here, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();

    //region Fields for player UI
    private boolean blinkState = false;
    //endregion

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; onServiceConnected or
     * refreshList consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    //region Controls
    private ImageButton playButton;
    /**
     * Looked up lazily and cached; onStop clears trackTitleView and seekBar, so later calls look
     * them up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    //endregion

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service object itself, so the activity then calls
            // AudioService methods directly.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Refreshes the controls first so they match the service before any playlist handover.
            updatePlayerUi();

            // A paused track from this playlist resumes the blinking time display that marks the
            // paused state.
            if(audioService != null && isPlayingCurrentPlaylist()) {

                AudioService.State state = audioService.getState();

                if(state == AudioService.State.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service without tracks takes this screen's playlist without starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds a playlist with the same id, the screen
                    // adopts the service's instance, so both share the current index and player
                    // state, and the adapter is pointed at it too.
                    if (playlist.hasSameId(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A requested auto-play track is played once; clearing both markers keeps
                // refreshList from starting playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators show the stored modes, which may differ from the ones the adopted
            // playlist carries.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Links the cache service and starts a sync of cache entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // Selects the shared cache file, then passes this screen's own cache file name to
            // mergeAndDelete before any lookups happen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1589492177_fec5b2882a_cache.dat");

            // The sync runs only once the cache service exists, because doInBackground reads it
            // through the activity reference set here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1589492177_fec5b2882a.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current time label; started when playback pauses and stopped by
     * showStatusText, which also leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar once a second while playing by posting itself again through the seek
     * bar. The loop ends when the service stops playing, when audioService is null, or when onStop
     * has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            if (seekBar == null)
                return;

            int progress = audioService.getCurrentPosition();
            // A position of -1 means the service has none; ProgressBar clamps the -1 to its
            // minimum, and the label shows 0:00.
            if(progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589492177_fec5b2882a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the fixed word and appends a suffix, for example "Audio" becomes "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the given max age
     * as an extra. onCreate passes 0 when a track info dialog is being restored and 24 hours
     * otherwise, and onRestart always passes 24 hours. The result comes back as a broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent =
                new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1589492177_fec5b2882a_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589492177_fec5b2882a_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Builds share text from a track's tags. For title "Song", artist "A", no album and year
     * "1999" the text is "Song (A, 1999)"; a web link adds a space and its uri. Without a title
     * the uri alone is used, and the result is always passed through the listening_to format.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean artistFound;
                boolean albumFound;
                boolean yearFound;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null and empty tags both count as missing.
                if (artist != null && artist.length() > 0)
                    artistFound = true;
                else
                    artistFound = false;

                if (album != null && album.length() > 0)
                    albumFound = true;
                else
                    albumFound = false;

                if (year != null && year.length() > 0)
                    yearFound = true;
                else
                    yearFound = false;

                // Parentheses are added only when at least one of artist, album or year is
                // present; the branches below put ", " only between fields that exist.
                if (artistFound || albumFound || yearFound) {
                    trackTitle += " (";

                    if (artistFound) {
                        trackTitle += artist;

                        if (albumFound) {
                            trackTitle += ", " + album;

                            if (yearFound)
                                trackTitle += ", " + year;
                        }
                        else if (yearFound)
                            trackTitle += ", " + year;
                    }
                    else if (albumFound) {
                        trackTitle += album;

                        if (yearFound)
                            trackTitle += ", " + year;
                    }
                    else if (yearFound)
                        trackTitle += year;

                    trackTitle += ")";
                }

                // Web links carry their address in the shared text.
                if (item.isWebLink()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += item.uri;
                }

                title = trackTitle;
            }
            else {
                // An untitled track falls back to its uri; with no uri either, the title stays
                // empty before formatting.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The listening_to string resource wraps the assembled title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Called when a fetch completes or fails. It clears the fetch state first, so a save from now
     * on no longer restarts the fetch. The dialog work is posted to the main thread handler
     * because the callbacks may arrive elsewhere.
     */
    void showTrackInfo(final AudioItem item, final AudioData audioData) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one whose preparation starts a new fetch.
                    Audioplayer_1589492177_fec5b2882a.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference against AudioData.empty(), which the live stream paths
                    // pass when no metadata came back.
                    if (audioData != null && audioData != AudioData.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title;

                        // Now playing text goes below the title after a blank line, for example
                        // "Radio", a blank line, then "Artist - Song".
                        if(audioData.getNowPlaying().length() > 0) {
                            title = item.title + newLine + newLine + audioData.getNowPlaying();
                        }
                        else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        // A status of 0 shows the offline string; any other value shows online.
                        String onlineStatus = Audioplayer_1589492177_fec5b2882a.this.getString(
                                audioData.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online);

                        String listenerCount = Audioplayer_1589492177_fec5b2882a.this.getString(
                                R.string.metadata_current_listeners,
                                audioData.currentListeners, audioData.uniqueListeners);

                        String peakListener = Audioplayer_1589492177_fec5b2882a.this.getString(
                                R.string.metadata_peak_listeners, audioData.peakListeners);

                        String maxListeners = Audioplayer_1589492177_fec5b2882a.this.getString(
                                R.string.metadata_max_listeners, audioData.maxListeners);

                        String bitrate = Audioplayer_1589492177_fec5b2882a.this.getString(
                                R.string.metadata_bitrate, audioData.bitrate);

                        // The five metadata lines are joined with the platform line separator into
                        // one block for the stream section.
                        trackInfoShoutcast =
                                onlineStatus + newLine +
                                        listenerCount + newLine +
                                        peakListener + newLine +
                                        maxListeners + newLine +
                                        bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so their sections stay hidden, and only
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restore keeps the saved
                    // scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog opens a managed dialog; onPrepareDialog then copies the fields
                    // above into its views.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri whose fetch last failed; onPrepareDialog uses it to skip
     * the network task for such live streams.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, it shows the
     * rationale dialog or the system prompt and returns, and onRequestPermissionsResult finishes
     * the job. If it is granted, the ringtone is set at once and the request is cleared.
     */
    private void checkRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        ringtonePosition = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The same listener serves both buttons; OK forwards the stored code to the system
                // prompt, while Cancel or any other button drops the request.
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int choice) {
                        switch (choice) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1589492177_fec5b2882a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                ringtonePosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a touch outside drops the request as well.
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        ringtonePosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), l, cl);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

            return;
        }

        // Maps the stored request code to a RingtoneManager type; an unknown code sets nothing and
        // only the reset below runs.
        switch (permissionRequestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtone(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setRingtone(ringtonePosition, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        ringtonePosition = -1;
    }

    /**
     * The request code is the one stored in permissionRequestCode, so it selects the ringtone
     * type. The track position comes from ringtonePosition. A denial, or an empty result
     * (returned when the request is interrupted), only resets the state. Other codes go to super,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // Only one permission is requested, so grantResults holds at most one entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        ringtonePosition = -1;
    }

    /**
     * Used when the app may not change system settings; OK opens the system write-settings screen
     * for this package and the result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        ringtonePosition = position;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int choice) {
                switch (choice) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev500880.app740109"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        ringtonePosition = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                permissionRequestCode = -1;
                ringtonePosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), l, cl);
    }

    /**
     * On return from the write-settings screen the grant is checked again with canWriteSettings
     * instead of relying on the result code. If granted and a request is still pending, the flow
     * continues with the storage permission check, which may prompt again; a refusal drops the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && ringtonePosition != -1) {
                    checkRingtonePermission(permissionRequestCode, ringtonePosition);
                }
            }
            else {
                permissionRequestCode = -1;
                ringtonePosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs. The track info dialog is backed by trackInfoView, and its OK
     * button and cancel both clear showingTrackInfo so a recreated screen does not reopen it. The
     * progress dialog's cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int choice) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            // Cancelling stops the fetch and removes the dialog, so a later request builds it
            // again and onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audioplayer_1589492177_fec5b2882a.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every show, including a show restored after rotation. For the info dialog it fills
     * each section from the stored fields; for the progress dialog it starts the background fetch,
     * so opening that dialog is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                view = trackInfoView;

                TextView tv;
                View line;
                View title;

                // An empty or missing title is shown as the track_has_no_title string.
                tv = (TextView)view.findViewById(R.id.title_text);
                if (tv != null) {
                    String t = trackInfoTitle;

                    if(t == null || t.length() == 0) {
                        t = getString(R.string.track_has_no_title);
                    }

                    tv.setText(t);
                }

                // The artist, album, year, stream and description sections follow one rule:
                // heading, divider and text show only when the value is non-empty, and otherwise
                // all three are GONE.
                title = view.findViewById(R.id.artist_heading);
                line = view.findViewById(R.id.artist_line);
                tv = (TextView)view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                title = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                tv = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                title = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                tv = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                title = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                tv = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                title = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                tv = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier could stop short of the saved offset.
                        final ScrollView scroll = (ScrollView)view.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null pendingItem means no fetch was requested, for example after recreation
            // without a saved one; the else branch then dismisses the dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch stream metadata, skipping a uri that failed before. Other
                // tracks load file info, and their listener hands the tags to TrackInfoCallback.
                final boolean isLiveStream = item.trackType.isLiveStream();

                if (isLiveStream) {
                    // Only a uri that has not failed before is fetched. A result that is not
                    // AudioData marks the uri as failed before showing empty info, and the return
                    // keeps the code below from also showing it.
                    if(isDifferentFromLastHtml(item.uri))  {
                        pendingItem = item;

                        BackgroundLoadTask.OnTaskCompleted listener =
                                new BackgroundLoadTask.OnTaskCompleted() {
                                    @Override
                                    public void onTaskCompleted(Object result) {
                                        if (result instanceof AudioData) {
                                            showTrackInfo(item, (AudioData) result);
                                        }
                                        else {
                                            lastBadHtml = item.uri;
                                            showTrackInfo(item, AudioData.empty());
                                        }
                                    }
                                };

                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});

                        return;
                    }

                    // A stream whose metadata fetch failed before gets empty info without a
                    // network call.
                    showTrackInfo(item, AudioData.empty());
                }
                else {
                    pendingItem = item;

                    BackgroundLoadTask.OnTaskCompleted listener =
                            new BackgroundLoadTask.OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(Object result) {
                                    // The file info result is cast to TrackInfo and handed to a
                                    // TrackInfoCallback made for this item.
                                    new TrackInfoCallback(Audioplayer_1589492177_fec5b2882a.this, item).onInfo((TrackInfo) result);
                                }
                            };

                    // Bundled assets are opened under the playlist's audioFolder, or from the
                    // asset root when that is null or empty, or when a dialog restored after a
                    // rotation comes before the playlist has loaded. Example: folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String dir = playlist != null ? playlist.audioFolder : null;
                            String path;

                            if (dir == null || "".equals(dir)) {
                                path = filename;
                            }
                            else {
                                path = dir + "/" + filename;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        // Assets end here so they never reach the uri based InfoLoadTask below.
                        return;
                    }

                    // Non-asset tracks are read by InfoLoadTask from their uri.
                    InfoLoadTask infoLoadTask = new InfoLoadTask(listener);
                    trackInfoTask = infoLoadTask;
                    infoLoadTask.execute(new String[]{item.uri});
                }
            }
            else {
                // The removal is posted, so it runs after this preparation call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audioplayer_1589492177_fec5b2882a.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    //endregion

    //region Lifecycle

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores the saved dialog and
     * title state. It then picks where the playlist comes from. If the manager is already loading
     * or expanding, its broadcast will deliver the playlist; an expandable playlist is requested
     * from the manager; anything else is built here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589492177_fec5b2882a_activity_title);

        boolean restoredGettingTrackInfo = false;

        // The stub is replaced by the controls layout; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here and in several later paths
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        Intent intent;

        // A restored info dialog or an unfinished fetch both count as restoredGettingTrackInfo,
        // which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredGettingTrackInfo = showingTrackInfo;
            // The key LastBad7Html must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown again before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // A recreated screen has used its launch request already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing here requests playback of track 0; only the auto-play index can start a track.
        playlistLoadPending = false;

        // Only when the manager is idle does the screen decide how to obtain the playlist itself.
        if (!Audioplayer_1589492177_fec5b2882a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audioplayer_1589492177_fec5b2882a_track_types, R.array.Audioplayer_1589492177_fec5b2882a_track_files);

            if(playlistExpandable) {

                needRefreshAction = true;

                long maxAgeMilliseconds;

                // A max age of 0 forces a fresh load when a dialog is restored; otherwise 24 * 60
                // * 60 * 1000 = 86,400,000 ms.
                if(showingTrackInfo || restoredGettingTrackInfo)
                    maxAgeMilliseconds = 0L;
                else
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000L;    // 24 hours

                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays. It
                // uses the same id as expandPlaylist, so hasSameId matches it against the
                // service's copy, and it takes the stored shuffle and repeat modes.
                final String id = "Audioplayer_1589492177_fec5b2882a/playlist_3";
                final Playlist.PlaylistExpander playlistExpander;

                playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.id = id;

                Playlist.PlaylistExpander loadedExpander = playlistExpander.loadResources(this,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_files,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_titles,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_descriptions,
                        R.array.Audioplayer_1589492177_fec5b2882a_track_types);

                loadedExpander.type = Playlist.Type.AUTOMATIC;
                loadedExpander.playlistMode = getPlaylistMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();

                playlist = loadedExpander.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the expandable flags, whereas a
            // recreated screen keeps the values restored from the bundle; the spinner shows only
            // during an expansion.
            if(savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1589492177_fec5b2882a_track_types, R.array.Audioplayer_1589492177_fec5b2882a_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1589492177_fec5b2882a_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors derive the control colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Overridden with an empty body, so the superclass's handling is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, so its callback does not open dialogs on a destroyed screen, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title. pendingItem is stored
     * only while a fetch is running. The scroll offset is read from the live dialog only while it
     * is showing, and otherwise it is left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();

                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    /**
     * Binds the play and cache services and registers the three local receivers. onStop nulls
     * each receiver reference, so the null checks prevent a double registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once; serviceBinding marks the bind as under way until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent =
                    new Intent("com.ixlerel.dev500880.app740109.audio.action.START", null, this,
                            AudioService.class);

            // The start intent also asks for player type 0.
            startIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is bound only while no connection exists.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The player broadcasts covered are state, now playing text, position, track change
            // and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app740109.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter pf = new IntentFilter("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_LOADED");

            pf.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pf.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pf.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pf.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pf);
            }
        }

        // The controls are refreshed at once, even before the service connects.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * tears down what onStart set up. Clearing the seek bar and title references also stops
     * progressUpdater at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audioplayer_1589492177_fec5b2882a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is given up too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first visible row is stored each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists act here; an EXPANDED status triggers a new expansion, a SAVED
     * status reloads the saved file if it is under 24 hours old, and other statuses leave the
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Audioplayer_1589492177_fec5b2882a_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);    // 24 hours
            }
        }
    }

    /**
     * A color of -1 means no swatch, so the controls bar keeps its background; the text color
     * still goes through applyToolbarColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Options menu
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Pins share to the toolbar when it is enabled and keeps the refresh item only for expandable
     * playlists. A spinner requested before the menu existed is applied now that the item is
     * present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(!shareMenuVisible) {
            menu.removeItem(R.id.share);
        }
        else {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinPending)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode falls to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        int id;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            subMenu = item.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists. The shuffle entries change the
     * mode but leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                break;
            // Refresh saves the scroll position and asks the manager to rebuild the playlist; the
            // spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share: {
                // Share the track currently playing or selected
                String title = "";

                // A prepared service supplies the text; the no_track placeholder is not shared as
                // a title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebLink()) {
                        if (title.length() > 0)
                            title += " ";

                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }

                // With nothing to share, the text names the app through AppInfo.getShareName.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppInfo.getShareName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                handled = true;
                break;
            }
            // Stop goes through the service's own stop action, started as a service intent.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //endregion

    //region Tasks
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audioplayer_1589492177_fec5b2882a activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            String name;
            CacheItem cacheItem;
            boolean changed = false;
            CacheItem.Status cacheStatus;

            Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so a connectivity change during the loop is not seen until
                // the next sync.
                boolean cacheIsEnabled = ConnectivityChecker.isCacheAvailable();
                boolean queueIsEnabled = ConnectivityChecker.isDownloadAllowed();

                if(activity.audioService != null) {
                    // matching says whether the service plays this screen's playlist; only then
                    // does its current item count.
                    boolean matching = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem current;

                    if (matching) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist playing, AudioItem.empty() is used as the current
                        // item for the comparisons below.
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    AudioItem audioItem;
                    boolean sameTrack;

                    // The loop checks for cancellation between tracks, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if(audioItem != null) {
                            name = audioItem.uri;
                            sameTrack = audioItem.isSameAs(current);

                            if(activity.audioCacheService.hasEntry(name)) {
                                cacheItem = activity.audioCacheService.getItem(name);

                                // A downloaded flag stays only while caching is available and the
                                // cached file exists on disk; otherwise the flag is cleared.
                                if(cacheItem.downloaded) {
                                    if(!(cacheIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(name, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(cacheIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(name, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(name,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // The status read here comes from the cacheItem fetched above,
                                // before any of the updates just made.
                                cacheStatus = cacheItem.status;

                                // Queued tracks start downloading only when downloads are allowed
                                // and the track is a downloadable non-live file.
                                if(queueIsEnabled && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Start the download of a queued track
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING) &&
                                        (!matching || !sameTrack)) {
                                    // Stop track that is no longer playing
                                    activity.audioCacheService.setItemStatus(name,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other states leave the entry unchanged.
                            if(matching && sameTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(name,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(name,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(name,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flag and status are reconciled, using
                    // the same file checks as above.
                    int count = activity.playlist.size();
                    AudioItem audioItem;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if(audioItem != null) {
                            name = audioItem.uri;

                            if(activity.audioCacheService.hasEntry(name)) {
                                cacheItem = activity.audioCacheService.getItem(name);

                                if(cacheItem.downloaded) {
                                    if(cacheIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(name, false);
                                }
                                else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheIsEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(name, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(name,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Rows are redrawn only when the run was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    //endregion

    //region Broadcast receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: true when the service has no playlist or
                // holds one with the old playlist's id. It stays false while no service is bound,
                // so the later handover runs only with a live service.
                boolean wasEqual = false;
                if (audioService != null) {
                    wasEqual = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().hasSameId(playlist);
                }

                // The modes are read before the swap so the new playlist keeps the user's current
                // shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.Mode oldPlaylistMode = getPlaylistMode();

                Playlist p = Audioplayer_1589492177_fec5b2882a_PlaylistManager.getCurrentPlaylist();

                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list with the new Playlist object
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if (wasEqual) {
                        // Update audioService with new Playlist
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updatePlayerUi();
                    // A paused track from this playlist restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.State state = audioService.getState();

                        if(state == AudioService.State.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expanding.
                expandPlaylist();
            }
            else if("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load steps, except that nothing is saved here, since the
                // expansion request asked the manager to save afterwards; the spinner stops either
                // way.
                boolean wasEqual = false;
                if (audioService != null) {
                    wasEqual = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().hasSameId(playlist);
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.Mode oldPlaylistMode = getPlaylistMode();

                Playlist p = Audioplayer_1589492177_fec5b2882a_PlaylistManager.getCurrentPlaylist();

                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasEqual) {
                        // Update audioService with new Playlist
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                hideRefreshAction();
            }
            else if("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws for a name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this screen's
     * playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels by enum name; valueOf throws for an unknown name.
                String stateName = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
                AudioService.State state =
                        AudioService.State.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // On stop, the bar and time reset to zero and the title is blanked unless
                        // it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showStatusText();

                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title shows the service's now playing text and the
                        // buttons show pause.
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi also restarts the once-a-second progress updates.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts the blinking time label.
                        updatePlayButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, which show each track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service update both the bar and the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev500880.app740109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, and unless
                // the title already shows no_track, real text is replaced by an empty string so a
                // stopped player does not show a stale title.
                String text = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.NOW_PLAYING_TEXT");

                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if(audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ixlerel.dev500880.app740109.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message is ignored.
                String error = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE");

                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    //endregion

    //region Helper functions used by context menu
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get item
        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {

            // Update the service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoPlay(false);

                // Start the service
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", position);

                startService(intent);

                // Bind activity to service
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }

            }
        }
    }

    // Carries the current track over when the service already plays this playlist
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();

            if (sourcePlaylist != null) {
                // Playlist.prepareCompare runs before contentEquals compares the two playlists.
                Playlist.prepareCompare();

                if (!sourcePlaylist.contentEquals(target)) {
                    // A service playlist with a different id is left alone, and the screen's
                    // playlist is not handed over.
                    if (!sourcePlaylist.hasSameId(target)) {
                        return;
                    }

                    int index = sourcePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only when it points at the service's
                    // current item; otherwise the item is searched for in the target, first by
                    // item and then by uri.
                    if (index == -1 || !AudioItem.areSame(sourcePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = target.indexOf(item);

                            if (index == -1) {
                                index = target.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that does not fit the target leaves the target's current index
                    // unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // The target takes over the service's player state so the rows show the correct
                // state.
                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.startOffset = 0;
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's. The service's copy is
     * shuffled again only when its tracks differ from the screen's, so a shared playlist is not
     * shuffled twice. The mode is stored so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.Mode newMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.playlistMode = newMode;

            if (newMode == Playlist.Mode.SHUFFLE &&
                    (playlist != null ? !p.hasSameTracks(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_SHUFFLE_MODE, newMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the screen's playlist, updates the indicator and
     * stores the mode for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; others reuse the one cached toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it can be saved and
     * shown again later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stopping the blink also forces the time label visible, since the blinker may have stopped on
     * its hidden phase.
     */
    private void showStatusText() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a refresh item, refreshSpinPending stays true and onCreateOptionsMenu calls this
     * again once the item exists. With one, the flag is cleared.
     */
    private void showRefreshAction() {
        boolean startProgressWhenActionReady = true;

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }

        refreshSpinPending = startProgressWhenActionReady;
    }

    /**
     * Clears the spinner and any pending request for it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        refreshSpinPending = false;
    }

    /**
     * From API 23 the user must grant write-settings access; older versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * True only with a bound service whose playlist has the same id as the screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }
    //endregion

    //region Playlist helper methods
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589492177_fec5b2882a_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589492177_fec5b2882a_playlist.json");

        Audioplayer_1589492177_fec5b2882a_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander that has only the id, type, modes
     * and class name set, passes the resource array ids, and asks for a save after expanding. The
     * spinner starts at once and is stopped by the expansion broadcasts.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audioplayer_1589492177_fec5b2882a_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audioplayer_1589492177_fec5b2882a/playlist_3";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audioplayer_1589492177_fec5b2882a_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589492177_fec5b2882a_track_files);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589492177_fec5b2882a_track_titles);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589492177_fec5b2882a_track_descriptions);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589492177_fec5b2882a_track_types);

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589492177_fec5b2882a_playlist.json");

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches an adapter on first use and otherwise swaps its playlist, then restores the scroll.
     * A pending auto-play starts only when the service is stopped or paused on another playlist,
     * so current playback is not cut off. The auto-play index is cleared even when nothing
     * started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

        if (recyclerAdapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1589492177_fec5b2882a
            ));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playlistLoadPending) {
                boolean playingSamePlaylist =
                        playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {

                    playTrack(0);
                }
            }
            else {
                return;
            }

            playlistLoadPending = false;
        }
    }
    //endregion

    //region State management
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * A named preference file holds the modes, while the list position goes into this activity's
     * own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app740109.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != -1 ? index : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stored preferences win. Since the read defaults to OFF, the fallbacks to the playlist, the
     * service and OFF apply only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.Mode getPlaylistMode() {
        Playlist.Mode playlistMode = loadPlaylistMode();

        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.playlistMode;
            }
            else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name =
                    prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }

        return null;
    }

    private Playlist.Mode loadPlaylistMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(
                    PREFS_KEY_SHUFFLE_MODE,
                    Playlist.Mode.SEQUENTIAL.name());

            return Playlist.Mode.valueOf(name);
        }

        return null;
    }
    //endregion

    //region Adapter OnTrackClickListener functions
    @Override
    public final void onTrackClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Adapter context menu OnTrackMenuListener functions
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if(notificationEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if(alarmEnabled) {
                menu.add(
                        MENU_GROUP_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if(shareEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }

            if (audioItem != null) {
                // The cache and playback entries come from the adapter helper, which receives the
                // service, the cache service and whether this playlist is the one playing.
                AudioListAdapter.addCacheAndPlayItems(menu, position, playlist, audioService,
                        isPlayingCurrentPlaylist(), audioCacheService);
            }
        }
    }

    /**
     * A phone type of NONE means no telephony; if no TelephonyManager is available, the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Group ids for the context menu entries; the ids from 11 on are handled below for the entries
     * added by AudioListAdapter.addCacheAndPlayItems.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_LOCAL_FILE = 14;
    private static final int MENU_GROUP_PLAY_REMOTE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP_PLAY = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * The item id is the track position set in onCreateTrackMenu; -1 and unknown groups go to
     * super. Every handled group returns true, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent;

        switch (groupId) {
            // Setting pendingItem before showDialog matters, because onPrepareDialog starts the
            // fetch for that item.
            case MENU_GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, alarm and notification requests first obtain write-settings access if it
            // is missing, then check storage before setting the sound.
            case MENU_GROUP_RINGTONE:
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(
                                PERMISSION_REQUEST_RINGTONE,
                                itemId);
                    } else
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_RINGTONE,
                                itemId);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(
                                PERMISSION_REQUEST_ALARM_SOUND,
                                itemId);
                    } else
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_ALARM_SOUND,
                                itemId);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                itemId);
                    } else
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                itemId);
                }
                break;
            case MENU_GROUP_SHARE:
                if(shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {
                            String title = buildTrackTitle(currentItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getShareName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this track and wraps it in a PendingIntent, which the cache
            // service fires once the download finishes. A second PendingIntent reloads the saved
            // playlist file. Fresh request codes from IdGenerator keep each PendingIntent separate
            // instead of reusing an earlier one with the same code.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null && currentItem.isDownloadable()
                            && !currentItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        String name = currentItem.title;

                        Intent playIntent = new Intent(
                                "com.ixlerel.dev500880.app740109.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.ixlerel.dev500880.app740109.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playIntent.putExtra(
                                "com.ixlerel.dev500880.app740109.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589492177_fec5b2882a_PlaylistManager.getActionPrefix());

                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TITLE", name);
                        }
                        Intent playlistLoadIntent =
                                Audioplayer_1589492177_fec5b2882a_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audioplayer_1589492177_fec5b2882a_playlist.json");

                        playIntent.putExtra(
                                "com.ixlerel.dev500880.app740109.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistLoadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);

                        // A bound cache service is called directly; otherwise the download is
                        // started through a DOWNLOAD intent that carries the same auto-play
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true,
                                        pendingIntent);
                            }
                            else {
                                intent =
                                        new Intent(
                                                "com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain downloads follow the same route without auto-play.
            case MENU_GROUP_DOWNLOAD:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null && currentItem.isDownloadable()
                            && !currentItem.trackType.isLiveStream()) {
                        String uri = currentItem.uri;

                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", uri);
                            intent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if(playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Local and remote play entries both go through playTrack.
            case MENU_GROUP_PLAY_LOCAL_FILE:
            case MENU_GROUP_PLAY_REMOTE:
                playTrack(itemId);

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Removal uses the bound service when present and a DELETE intent otherwise.
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);

                    if (currentItem != null) {
                        if(audioCacheService == null) {
                            intent = new Intent(
                                    "com.ixlerel.dev500880.app740109.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI",
                                    currentItem.uri);

                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(currentItem.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only when the chosen track is the service's current track in this
            // playlist.
            case MENU_GROUP_PAUSE:
                if(audioService != null && playlist != null) {
                    boolean same = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (same) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is zeroed; for
            // any other track only the stored progress is zeroed, which needs the cache service.
            case MENU_GROUP_RESET:
                if(audioService != null && playlist != null) {
                    boolean changed = false;

                    boolean same = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(same) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP_PLAY:
                if(audioService != null && playlist != null) {
                    boolean same = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(same) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request codes for the permission prompt; checkRingtonePermission and
     * onRequestPermissionsResult map them to ringtone types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Both buttons share one listener, which tells them apart by the button id passed to onClick;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing this screen's playlist; in every other case play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        if(playing && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the current drawable with the active color; shuffle off restores the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.Mode newMode) {
        ImageView indicatorView =
                (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicatorView != null) {
            if (newMode == Playlist.Mode.SHUFFLE) {
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView indicatorView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if(indicatorView != null) {
            switch (newMode) {
                default:
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With -1, the active color becomes the contrast color of the toolbar theme's background; if
     * the theme attribute is missing, the previous active color stays. The inactive color is
     * derived from that background and the active color, and both are applied to every control.
     */
    private void applyToolbarColors(int textColor) {

        if(textColor == -1) {
            int toolbarTheme;

            toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);

            if(toolbarTheme != 0) {
                textColor = ThemeUtil.getContrastColor(ThemeUtil.getBackgroundColor(this, toolbarTheme));

                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // Without a toolbar theme the inactive color equals the active one.
        inactiveColor = activeColor;

        int toolbarTheme;

        toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.getBackgroundColor(this, toolbarTheme), activeColor);
        }

        ImageView control = (ImageView)findViewById(R.id.play);

        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the position is valid and that the track is
     * not a live stream; a phone ringtone also needs telephony. The work then goes to
     * SetRingtoneService with the item, the playlist's audio folder and the type, and each failed
     * check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;

            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    if(!item.trackType.isLiveStream()) {
                        Intent intent;

                        if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra(
                                    "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else {
                            // no telephony on this device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the seek bar again on every call. When the service is not playing this playlist,
     * every control is reset to its idle state. Otherwise a prepared track sets the range, title
     * and times and starts the progress updates while playing. The seek listener is installed
     * again each time.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusText();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        else {
            seekBar.setEnabled(true);
        }

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when none is shown yet or it shows no_track, so an error
            // or status text already shown is kept.
            if(trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {

                setTrackTitle(audioService.getNowPlayingText());
            }

            String time;
            int position = audioService.getCurrentPosition();

            // A position or duration of -1 means the service has none, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                time =  TimeFormat.format(position);
            }
            else {
                seekBar.setProgress(0);
                time = "0:00";
            }

            setCurrentTime(time);

            position = audioService.getDuration();

            if(position != -1) {
                time = TimeFormat.format(position);
            }
            else {
                time = "0:00";
            }

            setTotalTime(time);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Update the seekbar and play/pause button
        final SeekBar.OnSeekBarChangeListener finalListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek, and only when this playlist is the one playing; the
                // time label follows the drag either way.
                if (fromUser && audioService != null) {
                    if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        seekBar.setOnSeekBarChangeListener(finalListener);

        updatePlayButtons(audioService.isPlaying());
    }
    //endregion

    @Override
    public void onClick(View v) {
        Intent intent;

        if(v == null) {
            return;
        }

        final int id = v.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // Without a playlist the play intent asks for track 0.
                intent.putExtra(
                        "com.ixlerel.dev500880.app740109.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra(
                        "com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE",
                        0);

                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if(id == R.id.pause) {
            if(audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            return;
        }

        if(id == R.id.stop) {
            if(audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            return;
        }

        if(id == R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if(id == R.id.indicator_shuffle) {
            int messageId;
            Playlist.Mode newMode;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) {
                newMode = Playlist.Mode.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            }
            else {
                newMode = Playlist.Mode.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }

            setPlaylistMode(newMode, getString(messageId));
            return;
        }

        if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
