/*
 * Drives an audio playlist screen: it lists tracks from resource arrays, controls playback through
 * a bound playback service, and offers per-track info, sharing, cache downloads and setting a
 * track as ringtone, notification or alarm sound. onStart binds the playback and cache services
 * and registers local receivers, and onStop undoes each of these, so service calls wait on the
 * connection callbacks. Expandable playlists are loaded, expanded and saved by a separate playlist
 * manager service, which passes lists through its static current-playlist slot and reports back by
 * broadcast; plain ones are built directly in onCreate. Playback state returns as service
 * broadcasts that drive the seek bar, time labels, title and play/pause buttons, and a
 * self-reposting one-second runnable advances progress. Repeat and shuffle modes are stored in
 * shared preferences, which are read before the playlist's or service's own values.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is itself the click listener for the transport buttons and the adapter's row-click
 * and row-menu listener, so taps on list rows and on buttons both end up in methods of this class.
 */
public class Audioplayer_1589492674_154654fcfe extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Accent colour used for the share-text fallback; -1 means not yet resolved, and onCreate
     * fills it from AppInfo only in that case.
     */
    int accentColor = -1;
    /**
     * Request code (REQUEST_RINGTONE_CODE, REQUEST_NOTIFICATION_CODE or REQUEST_ALARM_CODE) and
     * list position of a set-as-media request that is waiting on a permission dialog, the system
     * write-settings screen or a runtime permission answer. -1 in either field means nothing is
     * pending, and each outcome path resets both to -1.
     */
    private int pendingMediaType = -1;
    private int pendingMediaTrack = -1;

    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the toast on
     * screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null value is what lets
     * onStart register it again on the next start.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the playback service connects and cleared in onDestroy. onServiceDisconnected does
     * not clear it, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * These view references are filled lazily by findViewById in the setters; onStop nulls
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from cacheConnection's connect callback until the unbind in onStop; it guards both the
     * bind in onStart and that unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The list shown on this screen. It can be a different Playlist instance from the one the
     * service holds, and the two are compared with hasSameId to tell whether the service is
     * working on this screen's list.
     */
    private Playlist playlist;

    /**
     * Tints for the active and the dimmed controls; applyColors replaces both once theme or
     * toolbar colours are known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect. serviceBinding is set
     * each time bindService is called for the playback service and is cleared only in onStop.
     * Together they keep onStart from binding twice and make onStop unbind a bind whose connection
     * never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the per-track context menu entries and the matching actions in
     * onContextItemSelected; the ringtone entry also needs a phone radio.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction = true;

    /**
     * Flips on every blinker tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is still null if the tick runs before any setter looked it up; then the
            // tick does nothing and blinkVisible does not flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread; background task callbacks post their dialog
     * work through it so removeDialog and showDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track arrays need the playlist manager to build the list, as decided by
     * Playlist.isExpandable. It selects the load, expand and save behaviour in onCreate, onRestart
     * and onStop and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are available;
     * refreshList and onServiceConnected clear it after each attempt.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean retained;

    /**
     * Rotation of the default display when onCreate ran; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Assigned in onCreate without a null check, and several methods call
     * recyclerView.getAdapter() without one, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Started from cacheConnection once the cache service connects; onStop cancels it with
     * interruption and drops the reference.
     */
    private PlaylistCacheUpdateTask cacheUpdateTask;

    /**
     * refreshItem is the toolbar refresh entry whose action view becomes a spinner;
     * startProgressOnReady records a spinner requested before the menu existed, and
     * needRefreshAction decides whether the menu keeps the refresh entry at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressOnReady;
    private boolean needRefreshAction;

    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    private AdHelper adHelper;

    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It is consumed once by
     * refreshList or onServiceConnected, whichever first finds both playlist and service, and then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the cache service; connecting also starts the cache reconciliation task, which
     * needs cacheService to be non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Selects the shared cache index file, then folds this screen's own cache file into it
            // and deletes it, so the reconciliation below works on a single index.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1589492674_154654fcfe_cache.dat");

            // The task reads playlist, cacheService and audioService straight from this activity;
            // if the playback service has not connected yet, the task takes its no-service branch
            // and only checks cached files.
            cacheUpdateTask = new PlaylistCacheUpdateTask();
            cacheUpdateTask.activity = Audioplayer_1589492674_154654fcfe.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Connection to the playback service; on connect it refreshes the controls, reconciles the
     * screen's playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Runs first so the seek bar, times and buttons reflect the service's current state
            // even when the playlist handling below changes nothing.
            updateControls();

            if (audioService != null) {
                // A service already paused on this playlist starts the blinking time label,
                // matching what the Paused broadcast does.
                if (isPlaylistPlaying()) {
                    AudioService.State st = audioService.getState();
                    if (st == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no or an empty playlist, so it receives this
                // screen's list without auto-play; the service holds a list with the same id, so
                // the screen adopts the service's instance and both share one current index and
                // state; otherwise another playlist owns the service and is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit launch track wins over autoPlayPending, and both are cleared so a
                // later reconnection does not restart playback. Unlike refreshList, this path
                // plays without checking the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Returns "audio_event", built from the lower-cased activity type.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text before touching the view, so StatusText is saved even while the layout has
     * no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Binds the playlist to the list and then decides on auto-play. The adapter is created once
     * and afterwards only given the new playlist, and the saved scroll position is reapplied on
     * every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1589492674_154654fcfe));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // service that is playing, or paused on this same playlist, is not interrupted. Example:
        // the service is paused on this list and autoPlayTrack is 2, so match is true, the
        // condition fails, and the request is dropped with autoPlayTrack reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped()
                    || audioService.isPaused() && !match)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean match = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped()
                    || audioService.isPaused() && !match)
                {
                    playTrack(0);
                }
            }
            else {
                // Neither auto-play request is set, so there is nothing to clear.
                return;
            }

            // Cleared whether or not playback was started, so a refused auto-play is not retried
            // on the next refresh.
            autoPlayPending = false;
        }
    }

    /**
     * Resolves the repeat mode with the saved preference first. loadRepeatMode returns OFF when
     * the key is missing, so the playlist and service fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same resolution order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.Mode getShuffleMode() {
        Playlist.Mode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences, which restoreListIndex and saveListState use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app740109.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name, so only name() values may be written under this key, as setRepeatMode does.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode for the PLAYLIST_MODE key, which setShuffleMode writes with name().
     */
    private Playlist.Mode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.Mode.valueOf(prefs
                .getString("PLAYLIST_MODE",
                        Playlist.Mode.SEQUENTIAL.name())) : null;
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this screen's playlist, otherwise play. Example: the service plays another
     * playlist, so playing is true but isPlaylistPlaying is false, and play is shown.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Zeroes the seek bar and time label without touching the total time or the title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than the
     * intent, so it must be set before startService; the manager writes it to the named JSON file
     * and answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589492674_154654fcfe_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589492674_154654fcfe_playlist.json");
        Audioplayer_1589492674_154654fcfe_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * Nothing happens without a service or a new playlist, and when the service has no playlist,
     * newPlaylist is installed as is.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareCompare();
                // The comparison is with the playlist field, which both callers also pass as
                // newPlaylist. Equal contents skip index recovery; differing contents under a
                // different id return early and leave the service's playlist in place.
                if (!current.contentEquals(playlist)) {
                    if (!current.hasSameId(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only if its item matches the item
                    // the service is actually playing; otherwise the playing item is searched in
                    // newPlaylist, first as an item and then by uri. Example: index 3 points at
                    // track A but the service plays B, which sits at 5 in newPlaylist, so idx
                    // becomes 5.
                    int idx = current.getCurrentIndex();
                    if ((idx == -1)
                        || !AudioItem.areSame(current.getItem(idx), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            idx = newPlaylist.indexOf(currentTrack);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copies the service's state so the new list carries the same player state as the
                // one it replaces.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // startOffset is reset to 0 at each place in this class that hands the service a
            // playlist.
            audioService.startOffset = 0;
        }
    }

    /**
     * An active shuffle only retints the current drawable; sequential and any other mode reload
     * the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.Mode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, redraws the icon, persists
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.Mode shuffleMode, String toastMsg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;

            // The service's list is reshuffled only when there is no local list or the two lists
            // hold different tracks; when they hold the same tracks it is not shuffled here.
            if (shuffleMode == Playlist.Mode.SHUFFLE
                && ((playlist != null) ? !servicePlaylist
                    .hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode sees the new value as soon as this
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar shuffle button announces the change.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Each mode picks its drawable and tint: ONE_TRACK has its own icon, OFF and ALL_TRACKS share
     * the plain repeat icon and differ by tint, and any other mode is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                final int color = ThemeUtil.resolveColor(this, R.attr.colorPrimary);
                repeat.setColorFilter(color);
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon, stores the name
     * under REPEAT_MODE and shows the optional toast; menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
     * The expander supplies id (the asset folder path), type, modes and class name, and the arrays
     * are passed by resource id. The refresh indicator stays on until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1589492674_154654fcfe_PlaylistManager.class);

        // The expander describes the playlist shell; the manager fills in the tracks from the
        // resource arrays named in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1589492674_154654fcfe/playlist_4";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The activity class name lets the playback notification open this screen, as in onCreate.
        expander.className = this.getClass().getName();

        // Set before startService because the manager takes the shell from this static slot when
        // it handles EXPAND.
        Audioplayer_1589492674_154654fcfe_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1589492674_154654fcfe_track_files);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1589492674_154654fcfe_track_titles);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1589492674_154654fcfe_track_descriptions);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1589492674_154654fcfe_track_types);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589492674_154654fcfe_playlist.json");
        // Asks the manager to save the expanded list itself; the EXPANDED handler in
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or defers it until the options menu exists.
        showRefresh();
    }

    /**
     * Asks the manager to read the saved JSON playlist within the given age limit. Its answer
     * arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.action.LOAD", null,
            this, Audioplayer_1589492674_154654fcfe_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
            "Audioplayer_1589492674_154654fcfe_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Scrolls to the first fully visible position saved by saveListState, defaulting to the top
     * (0).
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example in an empty list; it is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current index are stored next to the scroll position
                    // whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with this screen's id, whether it is playing, paused
     * or stopped; most control updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist
                .hasSameId(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for one track. With a title: the title plus a parenthesised list of
     * whichever of album, artist and year are non-empty, with the uri appended for web links.
     * Example: title Song, artist Band, year 1999 and no album give Song (Band, 1999). Without a
     * title the uri alone is used, and the result is always wrapped in the listening_to string,
     * even when empty.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            final String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                final String itemAlbum = item.album;
                final String itemArtist = item.artist;
                final String itemYear = item.year;

                final boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                final boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                final boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

                desc = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += itemAlbum;
                        if (hasArtist) {
                            desc += ", " + itemArtist;
                        }
                        if (hasYear) {
                            desc += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        desc += itemArtist;
                        if (hasYear) {
                            desc += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        desc += itemYear;
                    }
                    desc += ")";
                }

                boolean isShoutcast = item.isWebLink();
                if (isShoutcast) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                final String itemFilename = item.uri;
                if ((itemFilename != null) && (itemFilename.length() > 0)) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast and stops; success hands the
     * item, the playlist's audio folder and the media type to SetRingtoneService.
     */
    private void setAsMedia(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid position leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getMediaLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_FOLDER", playlist
                        .audioFolder);
                intent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the media types RINGTONE (1), NOTIFICATION (2) and ALARM (4) to their labels; any other
     * value, including the alarm request code 3, throws IllegalArgumentException.
     */
    private String getMediaLabel(int type) {
        int resId;

        switch (type) {
        case RINGTONE:
            resId = R.string.ringtone;
            break;
        case NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Redraws both mode indicators from the resolved modes, preferences first.
     */
    private void updateModeIcons() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);

        Playlist.Mode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. When the service holds
     * this playlist the bar is enabled and filled from the prepared player; otherwise everything
     * is reset to the no-track state. The seek bar is looked up fresh on each call, and without
     * one nothing is updated.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && (isPlaylistPlaying())) {
            seekBar.setEnabled(true);

            // Before the player is prepared, duration and position are not read and the bar is
            // just zeroed.
            if (audioService.isPrepared()) {
                final int max = audioService.getDuration();
                seekBar.setMax(max);

                // The service's now-playing text is shown only when no title is shown yet or the
                // title is the no-track placeholder, so a title set by a broadcast is kept.
                if ((trackTitleView == null) || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int resumePosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00.
                if (resumePosition != -1) {
                    seekBar.setProgress(resumePosition);
                    setCurrentTime(TimeFormat.format(resumePosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                // Starts the one-second progress loop; the runnable keeps reposting itself while
                // the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so progress set by progressRunnable or the
                    // POSITION_CHANGED broadcast does not feed back into seekTo. The label follows
                    // the thumb even when the service holds another playlist, but the seek is sent
                    // only for this one.
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistPlaying()) {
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
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Inactive branch: play button shown, zero times, placeholder title, blinking stopped,
            // and the list redrawn.
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusText();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides whether system settings may be written before a set-as-media request goes on to
     * startSetMedia.
     */
    private boolean canWriteSettings() {
        final boolean canDo;

        final int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion < Build.VERSION_CODES.M) {
            // canWriteSettings only applies for API 23+.
            // Assume yes for API 22-.
            canDo = true;
        } else {
            canDo = Settings.System.canWrite(this);
        }

        return canDo;
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen. OK
     * starts that screen for REQUEST_PERMISSION_CODE so onActivityResult can resume the request;
     * the other button, back or an outside tap drop it.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingMediaType = type;
        pendingMediaTrack = position;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the settings page for this app specifically.
                    intent.setData(Uri.parse("package:com.ixlerel.dev500880.app740109"));
                    startActivityForResult(intent, REQUEST_PERMISSION_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingMediaType = -1;
                    pendingMediaTrack = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingMediaTrack = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Storage permission step of a set-as-media request. Without permission it either explains
     * first or asks directly, passing the request code as the permission request code so
     * onRequestPermissionsResult knows the media type; with permission it maps the request code to
     * the media type at once.
     */
    private void startSetMedia(int type, int position) {
        pendingMediaType = type;
        pendingMediaTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingMediaType holds the same value as type here, since it was set
                            // at the start of this method.
                            ActivityCompat.requestPermissions(Audioplayer_1589492674_154654fcfe.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingMediaType = -1;
                            pendingMediaTrack = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingMediaTrack = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1, 2 and 3 map to media types 1, 2 and 4; an unmatched code does
            // nothing.
            switch (type) {
            case REQUEST_RINGTONE_CODE:
                setAsMedia(position, RINGTONE);
                break;
            case REQUEST_NOTIFICATION_CODE:
                setAsMedia(position, NOTIFICATION);
                break;
            case REQUEST_ALARM_CODE:
                setAsMedia(position, ALARM);
                break;
            }

            // The request is finished, so nothing stays pending.
            pendingMediaType = -1;
            pendingMediaTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                             DialogInterface.OnClickListener clickListener,
                                             DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; if no TelephonyManager is returned, a
     * phone radio is assumed.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ? true : telephonyManager
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the track at a list position. The local index is set first; the item comes from the
     * adapter, and without an adapter item or a service reference nothing more happens. The
     * service receives this playlist and a play action carrying TRACK_INDEX.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", pos);

                startService(intent);

                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * With the menu already built, the refresh item's action view becomes the progress layout now;
     * otherwise startProgressOnReady makes onCreateOptionsMenu apply it later.
     */
    private void showRefresh() {
        boolean startOnReady;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startOnReady = false;
        } else {
            startOnReady = true;
        }

        startProgressOnReady = startOnReady;
    }

    /**
     * Also cancels a spinner that was still waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressOnReady = false;
    }

    /**
     * Derives the control colours. -1 means no toolbar text colour is known, so the active colour
     * becomes the contrast of the toolbar theme background, or stays as it was without a toolbar
     * theme; any other value is used directly. The inactive colour starts equal to the active one
     * and is dimmed against the toolbar background when a toolbar theme exists.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtil.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtil
                        .getContrastColor(ThemeUtil.getBackgroundColor(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtil.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtil
                    .getInactiveColor(ThemeUtil.getBackgroundColor(this, toolbarTheme), activeColor);
        }

        // Transport buttons and the title and time texts use the active colour.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // retint them when a mode is on.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Advances the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop
     * and is started again by updateControls.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop if the service or the seek bar is gone, as after onStop cleared
            // seekBar.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int resumePosition = audioService.getCurrentPosition();
            if (resumePosition != -1) {
                seekBar.setProgress(resumePosition);
                setCurrentTime(TimeFormat.format(resumePosition));
            } else {
                seekBar.setProgress(resumePosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * State of the track-info dialog: the inflated content view, the description scroll offset and
     * the text of each section. All of it goes into the saved instance state and is read back in
     * onCreate so the dialog can be rebuilt after recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * showingTrackInfo is true while the info dialog is open; pendingTrack is the item whose info
     * is loading and is saved too; infoTask is the running background load, cancelled by the
     * progress dialog and by onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    BackgroundLoadTask infoTask;

    /**
     * Uri compared by isDifferentFromLastHtml; a live stream with this uri gets no metadata fetch.
     * It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog texts for one item. With stream data that is neither null nor the
     * AudioData.empty() instance, the now-playing text follows the title after a blank line and a
     * five-line stream status block is built. Album, artist and year are cleared in both branches
     * for callers to fill in. Example: title Radio and now playing Song give Radio, a blank line,
     * then Song.
     */
    private void updateTrackInfo(AudioItem item, AudioData data) {
        if ((data != null) && (data != AudioData.empty())) {
            String line = System.getProperty("line.separator");

            trackInfoTitle = (data.getNowPlaying().length() > 0) ?
                    item.title + line + line + data.getNowPlaying() :
                    item.title;

            // A non-zero status shows online, zero shows offline.
            String status = getString((data.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    data.currentListeners, data.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, data.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, data.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, data.bitrate);
            trackInfoShoutcast = status + line +
                    currentListeners + line +
                    peakListeners + line +
                    maxListeners + line +
                    bitrate;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }

        trackInfoDescription = item.description;
    }

    /**
     * Completion callback of the stream metadata task, which may run off the UI thread. Task state
     * is cleared at once and the dialog swap is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final AudioData data) {
        infoTask = null;
        pendingTrack = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the managed progress dialog, so the next
                // showDialog(DIALOG_PROGRESS) creates and prepares it anew.
                removeDialog(DIALOG_PROGRESS);

                updateTrackInfo(item, data);

                // A fresh info dialog starts at the top of the description.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    /**
     * Background reconciliation of the cache index with this playlist. For each track it clears a
     * downloaded flag whose file is gone and turns a DOWNLOADED status into a flag or back to
     * NONE; when a service exists it also starts queued downloads, stops stale playing entries and
     * records the current track's state. It returns whether anything changed.
     */
    final class PlaylistCacheUpdateTask extends AsyncTask {
        Audioplayer_1589492674_154654fcfe activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean hasChanges = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // A file only counts as present when isCacheAvailable is true, so with it false
                // every downloaded entry is treated as missing.
                boolean hasWiFi = ConnectivityChecker.isCacheAvailable();
                boolean hasConnection = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    // match tells whether the service works on this list; when it does not,
                    // AudioItem.empty() is compared with each entry instead of the service's
                    // current item.
                    boolean match = activity.playlist.hasSameId(activity.audioService.getPlaylist());

                    AudioItem item;
                    if (match) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every entry so cancel(true) from onStop ends the scan between
                        // tracks.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String path = entry.uri;
                            boolean isPlaying = entry.isSameAs(item);

                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // A flagged download whose file is gone loses its flag.
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = ((hasWiFi) && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && (new File(
                                            activity.cacheService
                                                    .getItemPath(cacheItem.fileName))
                                            .exists()));

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(path, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag becomes flagged when
                                    // its file exists or is reset to NONE when it does not; either
                                    // way the list changes.
                                    boolean cacheFileExists = ((hasWiFi) && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && (new File(
                                            activity.cacheService
                                                    .getItemPath(cacheItem.fileName))
                                            .exists()));

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With a connection, queued tracks that are downloadable and not
                                // live streams are handed to downloadFile; PLAYING or STREAMING
                                // entries that are not the current track of the service's matching
                                // playlist become STOPPED.
                                if (hasConnection && (status == CacheItem.Status.QUEUED)) {
                                    if ((entry.isDownloadable() && !entry.trackType.isLiveStream())) {
                                        activity.cacheService.downloadFile(entry.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                {
                                    if (!match || !isPlaying) {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.Status.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; in any other service state it is skipped with continue.
                            if (match && isPlaying) {
                                CacheItem.Status stateToSet;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        stateToSet = CacheItem.Status.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    stateToSet = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(path, stateToSet);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file presence is reconciled; queued and
                    // playing statuses are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String path = entry.uri;

                            if (activity.cacheService.hasEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = ((hasWiFi) && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0) && (new File(
                                                    activity.cacheService
                                                            .getItemPath(cacheItem.fileName))
                                                    .exists()));

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(path, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cacheFileExists = ((hasWiFi)
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(
                                                activity.cacheService
                                                    .getItemPath(cacheItem.fileName))
                                                    .exists()));

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path,
                                                CacheItem.Status.NONE);
                                    }

                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds; the list is
            // redrawn only when something changed and the task was not cancelled.
            Boolean updateList = (Boolean) result;

            if (!isCancelled() && updateList && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Return from the system write-settings screen. The permission is checked again instead of
     * reading resultCode; if it is granted and a request is pending, startSetMedia continues with
     * the storage step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_PERMISSION_CODE: {
            boolean granted = canWriteSettings();

            if (granted) {
                if (pendingMediaType != -1) {
                    if (pendingMediaTrack != -1) {
                        startSetMedia(pendingMediaType, pendingMediaTrack);
                    }
                }
            } else {
                pendingMediaType = -1;
                pendingMediaTrack = -1;
            }

            break;
        }
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answer to the storage permission request from startSetMedia, whose request code is the media
     * request code. An empty grantResults, as for an interrupted request, counts as denied. The
     * pending request is cleared after every answer, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsMedia(pendingMediaTrack, RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsMedia(pendingMediaTrack, NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsMedia(pendingMediaTrack, ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingMediaType = -1;
        pendingMediaTrack = -1;
    }

    /**
     * Stops the blinker and forces the time visible, because the last tick may have left it
     * invisible.
     */
    private void showStatusText() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null uri; while lastBadHtml is null, every non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Class names of parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves track-info and refresh state for onCreate to read back; the scroll offset is read live
     * from the open dialog's scroll view. The LastBad7Html key must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The values saved in onSaveInstanceState are read back in onCreate rather than here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589492674_154654fcfe_activity_title);
    }

    /**
     * Asks the shared static ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Local broadcasts stay inside this app process; every receiver in this class is registered
     * and unregistered through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
     * state, reads auto-play extras on a fresh launch, and obtains the playlist either directly
     * from resources or through the playlist manager. The controls are inflated before the buttons
     * are looked up, because the buttons live in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589492674_154654fcfe_activity_title);

        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it with the
            // stub's id.
            controls.setInflatedId(ViewStub.NO_ID);
            final View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the size of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoring marks that track info was shown or still loading before recreation, which
        // selects a zero age limit for the playlist load below.
        boolean restoring = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so recreation does not briefly show the
            // placeholder.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        // A recreated screen has used its launch request already.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, as for a request started before a
        // rotation, no new request is sent and the result is left to PlaylistManagerReceiver.
        if (!Audioplayer_1589492674_154654fcfe_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589492674_154654fcfe_track_types,
                    R.array.Audioplayer_1589492674_154654fcfe_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While track-info state is being restored, 0 is passed instead of a day.
                long maxAge = (showingTrackInfo || restoring) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four track arrays, with
                // the same id string as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1589492674_154654fcfe/playlist_4";
                Playlist.PlaylistExpander loaded = expander.loadResources(this,
                        R.array.Audioplayer_1589492674_154654fcfe_track_files,
                        R.array.Audioplayer_1589492674_154654fcfe_track_titles,
                        R.array.Audioplayer_1589492674_154654fcfe_track_descriptions,
                        R.array.Audioplayer_1589492674_154654fcfe_track_types);
                loaded.type = Playlist.Type.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh launch the expandable flag is computed here; after recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589492674_154654fcfe_track_types,
                        R.array.Audioplayer_1589492674_154654fcfe_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running.
            if (Audioplayer_1589492674_154654fcfe_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colours until onToolbarSwatchReady supplies the toolbar ones.
        applyColors(-1);
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the title text colour goes
     * to applyColors, where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

    /**
     * Reloads an expandable playlist based on the manager's last status. After an expansion it
     * expands again; after a save it loads the saved file with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded; PlaylistStatus values other than EXPANDED and
        // SAVED leave the current list in place.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audioplayer_1589492674_154654fcfe_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the scroll position and player state each time the screen is paused.
        saveListState();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. Each
     * receiver is registered only after onStop has cleared it, so registrations and
     * unregistrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 creates the service if needed, and BIND_AUTO_CREATE
        // keeps it alive while bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.ixlerel.dev500880.app740109.audio.action.START",
                    null,
                    Audioplayer_1589492674_154654fcfe.this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev500880.app740109.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now; when the connection arrives later, onServiceConnected
        // refreshes them again with the service's state.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the three receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audioplayer_1589492674_154654fcfe_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still waiting for its connection is given up too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the lazy lookups find the views again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Cancels a running info load and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialogs. The track-info dialog inflates a fresh content view each time it is created
     * and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState; closing it by OK
     * or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the info load and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills dialogs each time they are shown. For track info, each section (artist, album, year,
     * stream status, description) is shown only when its text is non-empty; otherwise its heading,
     * line and text are GONE. For the progress dialog, preparing it starts the load that later
     * replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Local copy so the callbacks refer to this track even after pendingTrack is cleared.
            // Live streams go to the metadata task, assets to AssetInfoTask, and every other track
            // to InfoLoadTask.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A live stream's info is fetched only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens with empty stream data.
                    if (isDifferentFromLastHtml(track.uri)) {
                        pendingTrack = track;
                        MetadataTask streamTask = new MetadataTask(new BackgroundLoadTask.OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(Object data) {
                                // Any result that is not AudioData is passed as null, which
                                // updateTrackInfo treats as no stream data.
                                showTrackInfo(track, data instanceof AudioData ? (AudioData) data : null);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }

                    // Skips the fetch and opens the dialog with empty stream data.
                    showTrackInfo(track, AudioData.empty());
                    return;
                }

                pendingTrack = track;
                // Shared completion for tag loads: clears task state, then on the UI thread swaps
                // the progress dialog for the info dialog, taking album, artist and year from the
                // tags when present.
                BackgroundLoadTask.OnTaskCompleted tagListener = new BackgroundLoadTask.OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(Object result) {
                        final TrackInfo tags = (TrackInfo) result;
                        infoTask = null;
                        pendingTrack = null;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);

                                // Resets the texts first so the tag values below fill the cleared
                                // fields.
                                updateTrackInfo(track, null);
                                if (tags != null) {
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                }

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = (playlist != null) ? playlist.audioFolder : null;
                        // Asset paths are relative to the playlist's audio folder when it has one;
                        // a dialog restored after a rotation may come before the playlist has
                        // loaded. Example: folder music and file a.mp3 give music/a.mp3.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException, for example for a missing asset; the catch
                        // then opens the info dialog without tags.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    updateTrackInfo(track, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Tags of non-asset tracks are read from the uri by InfoLoadTask.
                InfoLoadTask fileTask = new InfoLoadTask(tagListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{track.uri});
                return;
            }

            // With no pending track, as when the progress dialog was restored without one, the
            // dialog is removed on a later pass of the message loop, after this preparation
            // returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                // Preparing shows the pause button and a zeroed position while the new track
                // loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showStatusText();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    showStatusText();

                    // On stop the title is blanked, unless it already shows the no-track
                    // placeholder.
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing rereads duration and position through updateControls, which also
                    // restarts the progress loop.
                    updateControls();
                    updatePlayButtons(true);
                    showStatusText();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the list rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra(
                            "com.ixlerel.dev500880.app740109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String text = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder; while the service is stopped
                // and a non-placeholder title is shown, the new text becomes an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State state = audioService.getState();
                    if ((state == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev500880.app740109.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place.
                String error = intent
                        .getStringExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the SetRingtoneService results registered in onStart, RINGTONE_SET or ERROR, and
     * tells them apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ringtoneSetSuccess = "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET"
                    .equals(action);
            if (!ringtoneSetSuccess) {
                boolean error = "com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR"
                        .equals(action);
                if (error) {}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the preference modes applied and sync it to the service; NOT_LOADED starts an
     * expansion; an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares with the old list: true
                // when the service has no playlist or holds one with the old id.
                boolean match = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode shuffleMode = getShuffleMode();

                // The manager publishes its result through the static slot, not through the
                // intent.
                Playlist loadedPlaylist = Audioplayer_1589492674_154654fcfe_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Writes the loaded list back to the file with the modes just applied.
                    savePlaylist();

                    // The service is then handed the same instance, so both share one current
                    // index.
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateControls();

                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean match = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().hasSameId(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1589492674_154654fcfe_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // Hides the spinner even when the manager returned no playlist.
                hideRefresh();
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Transport and mode buttons. Prev and next go to the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int buttonId = view.getId();
        Intent intent;

        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service and starts at its current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int startingTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", startingTrackIndex);
                intent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.Trigger.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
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

    /**
     * Row menu for one track. Each entry's item id is the row position and its group id the
     * action, as onContextItemSelected expects. Track info needs an item; the ringtone entry also
     * needs a phone radio; cache and playback entries come from the adapter helper.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(GROUP_TRACK_INFO, pos, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasPhoneService()) {
                    contextMenu.add(GROUP_RINGTONE, pos, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    contextMenu.add(GROUP_NOTIFICATION, pos, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    contextMenu.add(GROUP_ALARM, pos, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    contextMenu.add(GROUP_SHARE, pos, 0,
                            R.string.audio_context_menu_share);
                }

                if (item != null) {
                    AudioListAdapter.addCacheAndPlayItems(contextMenu, pos, playlist, audioService,
                            isPlaylistPlaying(), cacheService);
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Toolbar menu. handled stays false for the shuffle entries, and for repeat entries without a
     * playlist, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.goto_current_track:
            // This entry shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.Mode.SHUFFLE, null);
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            // Share text comes from the prepared service's now-playing text with the uri added for
            // web links, else from the playlist's current track, else from the app share name.
            String sharingText = "";

            boolean isInController = (audioService != null) && audioService.isPrepared();
            if (isInController) {
                String track = audioService.getNowPlayingText();
                if ((track != null) && (track.length() > 0)
                        && !track.equals(getString(R.string.no_track))) {
                    sharingText = getString(R.string.listening_to, track);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                boolean isShoutcast = (currentItem != null) && currentItem.isWebLink();
                if (isShoutcast) {
                    if (sharingText.length() > 0) {
                        sharingText += " ";
                    }
                    sharingText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                sharingText = describeTrack(playlist.getCurrentItem());
            }

            // Empty text falls back to the app share name.
            if (sharingText.length() == 0) {
                sharingText = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
            startActivity(sharingIntent);
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Share is pinned to the toolbar when enabled. The refresh entry is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload comes from AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current shuffle and repeat modes, resolved
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.Mode shuffleMode = getShuffleMode();
                MenuItem item = subMenu
                        .findItem((shuffleMode == Playlist.Mode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Stays on the off entry if the mode matches no case.
                int topItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    topItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    topItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    topItemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem item = subMenu.findItem(topItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id; see onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 are not track actions and go to the superclass.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;

        switch (group) {
        // Remembers the item and opens the progress dialog, whose preparation starts the info
        // load.
        case GROUP_TRACK_INFO: {
            if (playlist != null) {
                AudioItem data = playlist.getItem(pos);
                if (data != null) {
                    pendingTrack = data;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        }

        // Set-as-media entries first need the system write-settings permission, then the storage
        // permission inside startSetMedia.
        case GROUP_RINGTONE:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    startSetMedia(REQUEST_RINGTONE_CODE, pos);
                } else {
                    requestWriteSettings(REQUEST_RINGTONE_CODE, pos);
                }
            }
            break;
        case GROUP_NOTIFICATION:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    startSetMedia(REQUEST_NOTIFICATION_CODE, pos);
                } else {
                    requestWriteSettings(REQUEST_NOTIFICATION_CODE, pos);
                }
            }
            break;
        case GROUP_ALARM:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    startSetMedia(REQUEST_ALARM_CODE, pos);
                } else {
                    requestWriteSettings(REQUEST_ALARM_CODE, pos);
                }
            }
            break;
        // Sharing uses the same describeTrack text as the toolbar share.
        case GROUP_SHARE: {
            if (canShare) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        String sharingText = describeTrack(trackItem);
                        if (sharingText.length() == 0) {
                            sharingText = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }

        // Download then play: builds a PendingIntent that starts AudioService's PLAY for this
        // position with the playlist id, manager prefix, title and a PendingIntent that reloads
        // the saved playlist, and hands it to the download. Live streams and non-downloadable
        // tracks are skipped.
        case GROUP_CACHE_PLAY_NOW:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        // Fresh request codes keep PendingIntent.getService from returning an
                        // existing matching PendingIntent that still carries its old extras.
                        int requestCode = IdGenerator.next();
                        final String title = trackItem.title;

                        Intent serviceIntent = new Intent(
                                "com.ixlerel.dev500880.app740109.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", pos);
                        serviceIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra(
                                    "com.ixlerel.dev500880.app740109.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        serviceIntent.putExtra(
                                "com.ixlerel.dev500880.app740109.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589492674_154654fcfe_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audioplayer_1589492674_154654fcfe_PlaylistManager.createLoadIntent(
                                this, "Audioplayer_1589492674_154654fcfe_playlist.json");
                        serviceIntent.putExtra(
                                "com.ixlerel.dev500880.app740109.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                intent = new Intent(
                                        "com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev500880.app740109.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.ixlerel.dev500880.app740109.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Download without auto-play, through the bound cache service or a DOWNLOAD intent when
        // unbound.
        case GROUP_CACHE_PREPARE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.ixlerel.dev500880.app740109.extra.FROM_URI",
                                    trackItem.uri);
                            intent
                                    .putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY",
                                            false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; otherwise nothing happens.
        case GROUP_CACHE_CANCEL:
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;
        // Deleting works bound or unbound, the latter through a DELETE intent.
        case GROUP_CACHE_DELETE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    if (cacheService == null) {
                        intent = new Intent(
                                "com.ixlerel.dev500880.app740109.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.ixlerel.dev500880.app740109.extra.FROM_URI",
                                trackItem.uri);

                        startService(intent);
                    } else {
                        cacheService.deleteItem(trackItem.uri);
                    }
                }
            }
            break;
        // Pause and stop apply only when the row is the current track and the service holds a
        // playlist with this screen's id.
        case GROUP_CONTEXTUAL_PAUSE:
            if (audioService != null) {
                boolean match = ((playlist != null)
                        && playlist.hasSameId(
                        audioService.getPlaylist()));

                if (match && playlist.isCurrentIndex(pos)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case GROUP_CONTEXTUAL_STOP:
            if (audioService != null) {
                boolean match = ((playlist != null)
                        && playlist.hasSameId(
                        audioService.getPlaylist()));

                if (match && playlist.isCurrentIndex(pos)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // On the service's current track this seeks to 0 and resets the cached progress; on any
        // other row it only resets the cached progress, and only with a bound cache service. The
        // list redraws when either happened.
        case GROUP_CONTEXTUAL_PLAY_AGAIN: {
            boolean handled = false;

            if (audioService != null && playlist != null) {
                boolean match = playlist.hasSameId(
                        audioService.getPlaylist());

                if (match && playlist.isCurrentIndex(pos)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist
                                .getUri(pos), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(
                            playlist.getUri(pos), 0);
                    handled = true;
                }

                if (handled) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Both groups start the track as a row tap does.
        case GROUP_PLAY_TRACK:
        case GROUP_CONTEXTUAL_PLAY_NOW:
            playTrack(pos);
            getEventAction();
            getActivityTitleForAnalytics();
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids carry the action of a context menu entry; onContextItemSelected dispatches on
     * these values.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_CACHE_PLAY_NOW = 11;
    private static final int GROUP_CACHE_PREPARE = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_CONTEXTUAL_PLAY_NOW = 15;
    private static final int GROUP_CONTEXTUAL_PAUSE = 16;
    private static final int GROUP_CONTEXTUAL_STOP = 17;
    private static final int GROUP_CONTEXTUAL_PLAY_AGAIN = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Intent action of the system screen that grants write access to system settings.
     */
    private static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

    /**
     * Request codes double as permission request codes and as pendingMediaType values;
     * startSetMedia maps them to the media types below.
     */
    private static final int REQUEST_RINGTONE_CODE = 1;
    private static final int REQUEST_NOTIFICATION_CODE = 2;
    private static final int REQUEST_ALARM_CODE = 3;
    /**
     * Request code for returning from the write-settings screen to onActivityResult.
     */
    static final int REQUEST_PERMISSION_CODE = 50;

    /**
     * Media types sent to SetRingtoneService and accepted by getMediaLabel; ALARM is 4, not the
     * request code 3.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * One ParentChecker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
}
