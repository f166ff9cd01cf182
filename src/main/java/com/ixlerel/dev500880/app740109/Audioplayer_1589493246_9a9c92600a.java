/*
 * Plays a list of audio tracks on one screen: a RecyclerView of tracks, plus play, pause,
 * previous, next, shuffle and repeat controls and a seek bar, all driven through a bound
 * AudioService that does the playing. The track list is either built straight from resource arrays
 * or, when those need expanding, built by a PlaylistManager service that hands the finished list
 * back through a static shared slot and announces it with local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop saves the
 * list, unbinds and unregisters them. Shuffle and repeat choices are stored in SharedPreferences
 * and applied to both the local list and the service's list. A per-track context menu offers info,
 * sharing, ringtone setting, caching and per-track playback, with permission steps chained through
 * pending fields.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the list adapter's listener for
 * track taps and per-track context menus, so all list interaction comes back into this class.
 */
public class Audioplayer_1589493246_9a9c92600a extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown and acted on. It is replaced by the manager's shared list after a load or
	 * expansion. It is also replaced by the service's own instance when the service already holds
	 * a list with the same id, so other code must not keep an older reference to it.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// track title and position
	private String statusText;
	/**
	 * Cached title view. onStop and playTrackAt set it to null so that the next setTrackTitleText
	 * looks it up again.
	 */
	private TextView trackTitleView;

	// current media progress
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText. The blinker and stopBlinking do nothing to the label
	 * until that first lookup has happened.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * True when the track resources must be expanded by the PlaylistManager service instead of
	 * being read directly. It picks the load path in onCreate and decides whether onRestart
	 * reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh spinner was wanted before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is inflated. The flag is kept across
	 * recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item at all. Only expandable lists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item, or null when onCreateOptionsMenu removed it or the menu has not been built
	 * yet.
	 */
	private MenuItem refreshItem;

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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The reachability check uses one static ParentChecker shared by every instance of this
		// activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers every local receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1589493246_9a9c92600a_activity_title);
		// The controls layout is inflated into the stub here so that the play, pause and other
		// buttons looked up below exist. With no stub in the layout, those lookups come back null
		// and each button is skipped.
		final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps whatever id the inflated root carries in its own layout instead of
			// assigning a new one.
			musicControlsView.setInflatedId(View.NO_ID);
			final View inflated = musicControlsView.inflate();
			if (inflated == null) {
				musicControlsView.setVisibility(View.GONE);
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton;
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton;
		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, because later code calls
		// recyclerView.getAdapter() directly. Fixed size tells the RecyclerView that adapter
		// changes never change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the color is not resolved yet. The share fallback text in both share paths
		// passes this color to AppInfo.getShareName.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Becomes true when a track-info lookup was pending at save time. It later makes the
		// saved-list load pass 0 instead of 86400000 as its maximum age.
		boolean isConfigChange = false;

		// The keys read here must match those written in onSaveInstanceState. A key that is not
		// present yields false, null or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				isConfigChange = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Showing the saved title again keeps the status line across rotation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		// A recreated screen has used its launch request already.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. The value is used once, by the service connection
			// or by refreshPlaylistView, whichever first finds both a playlist and a service. It
			// is then reset to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, no second request is sent, and its
		// broadcast will deliver the list. The menu flags are only worked out on a fresh launch,
		// because a recreated screen restored them above.
		if (Audioplayer_1589493246_9a9c92600a_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audioplayer_1589493246_9a9c92600a_track_types,
								R.array.Audioplayer_1589493246_9a9c92600a_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the spinner now, or marks the spinner as pending if
			// the menu is not built yet.
			if (Audioplayer_1589493246_9a9c92600a_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audioplayer_1589493246_9a9c92600a_track_types,
							R.array.Audioplayer_1589493246_9a9c92600a_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The saved JSON list is requested with a maximum age of 0 while track info is
				// showing or a lookup was pending, and 86400000 ms (24 hours) otherwise. If the
				// manager answers PLAYLIST_NOT_LOADED, the receiver starts a full expansion.
				startPlaylistLoad((showingTrackInfo || isConfigChange) ? 0L : 86400000L);
			} else {
				// Lists that need no expansion are built here synchronously from the four resource
				// arrays, with the stored shuffle and repeat modes, and shown at once. No manager
				// service is involved in this path.
				final Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.id = "Audioplayer_1589493246_9a9c92600a/playlist_5";

				final Playlist.PlaylistExpander loaded = exp.loadResources(this,
								R.array.Audioplayer_1589493246_9a9c92600a_track_files,
								R.array.Audioplayer_1589493246_9a9c92600a_track_titles,
								R.array.Audioplayer_1589493246_9a9c92600a_track_descriptions,
								R.array.Audioplayer_1589493246_9a9c92600a_track_types);
				loaded.type = Playlist.Type.AUTOMATIC;
				loaded.playlistMode = getShuffleModeOrDefault();
				loaded.repeatMode = getRepeatModeOrDefault();
				loaded.className = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means there is no toolbar swatch yet, so the tints come from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the menu from audio_list_options_menu and then trims it. The share item is either
	 * promoted to an always-visible toolbar icon or removed, and the refresh item stays only when
	 * needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Applies a spinner request that arrived before this item existed. showRefreshItem
			// then clears the pending flag.
			if (startProgressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
	 * current stored or derived modes. Example: a stored REPEAT_MODE of ONE_TRACK checks
	 * repeat_mode_single.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final int targetId;
				targetId = (getShuffleModeOrDefault() == Playlist.Mode.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				final MenuItem modeItem = shuffleSubMenu.findItem(targetId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

				// Preset so that targetId is definitely assigned even if the switch matches no
				// case.
				int targetId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						targetId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						targetId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetId = R.id.repeat_mode_all;
						break;
				}

				final MenuItem modeItem = repeatSubMenu.findItem(targetId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The two shuffle entries act but leave handled false, so the item is still passed to the
	 * superclass. The repeat entries count as handled only when a playlist exists, and otherwise
	 * do nothing here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:
				handled = true;

				// The list position is saved first so that refreshPlaylistView can scroll back to
				// it after the expanded list arrives.
				saveListScroll();
				startPlaylistExpand();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.Mode.SHUFFLE, null);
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop request goes to the service as a started-service command, using the
					// action string the service itself supplies.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// With a prepared service, the share text is the listening_to format around the
			// now-playing text, unless that text is empty or equals the no-track text. The URI is
			// then appended for web links. Without a prepared service, the local list's current
			// track is used. If the text is still empty, the app's share name is used.
			case R.id.share:
				String shareText = "";
				
				if (audioService != null && audioService.isPrepared()) {
					final String sharedTitle = audioService.getNowPlayingText();
					if (sharedTitle != null && sharedTitle.length() > 0
									&& !sharedTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, sharedTitle);
					}
					
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null) {
					// getCurrentIndex gives -1 when no track is selected, and then no label is
					// built.
					if (playlist.getCurrentIndex() != -1) {
						shareText = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
				}
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Writes everything needed to rebuild the info dialogs and the menu state, under the keys
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The description scroll offset is read live from the dialog only while it is shown.
		// Otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set to true when the platform asks for a retained instance during a configuration change. It
	 * is cleared again in onPause.
	 */
	private boolean configChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed according to the manager's
	 * saved status. EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour
	 * maximum age, and any other status leaves things as they are.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			final PlaylistStatus playlistStatus = Audioplayer_1589493246_9a9c92600a_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

		// The position is saved on every pause so that refreshPlaylistView can restore it when the
		// list is rebuilt.
		saveListScroll();

		configChanging = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Binding and receiver registration happen here and are undone in onStop. updatePlaybackUi
	 * runs at the end with whatever audioService reference is left from an earlier connection,
	 * because the new connection may not have arrived yet.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bindService while the first connection is still pending.
		// onServiceConnected sets audioServiceBound once the connection arrives.
		if (audioServiceBound == false && bindRequested == false) {
			bindRequested = true;

			final Intent startIntent = new Intent("com.ixlerel.dev500880.app740109.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters the
		// receivers and sets the fields to null, so each start and stop cycle registers each
		// receiver once.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			// These action names carry this activity's class name, matching the actions sent by
			// savePlaylistToFile, startPlaylistExpand and startPlaylistLoad.
			final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		updatePlaybackUi();
	}

	/**
	 * Teardown mirrors onStart. An expandable list is written to its JSON file unless the manager
	 * is already saving or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audioplayer_1589493246_9a9c92600a_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// Cancelling lets the sync loop stop at its next isCancelled check. A cancelled AsyncTask
		// runs onCancelled instead of onPostExecute, so the rows are not redrawn after the stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again; a bind still waiting for its
		// connection is given up too. The audioService reference itself stays until onDestroy.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so that later lookups go back to findViewById. updatePlaybackUi assigns seekBar
		// again on the next start.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner and clears the pending flag, so a restarted screen does not show a
		// stale spinner.
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running metadata lookup and drops the pending track and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored. Other values go to playTrackAt, which also checks that the
		// adapter has an item there.
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A delayed ad load also refills the content ad area in this layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	/**
	 * The two dialogs work differently. DIALOG_TRACK_INFO is refilled from the info fields every
	 * time it is shown, so restored state appears again after rotation. Preparing DIALOG_IDENTIFY,
	 * the progress dialog, is what starts the metadata lookup for pendingTrack. Each lookup ends
	 * in showTrackInfoDialog, which swaps the progress dialog for the info dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view;
				View heading;
				View underline;

				// The title row is always visible, with a placeholder text when the track has no
				// title.
				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String titleText;
					if (infoTitle != null && infoTitle.length() > 0) {
						titleText = infoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					view.setText(titleText);
				}

				// Artist, album, year, stream statistics and description follow one pattern:
				// heading, underline and text are shown together when the value is non-empty and
				// hidden together otherwise. Example: fillTrackInfo sets infoArtist to "", so the
				// artist block is hidden.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				underline = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(infoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (underline != null) {
						underline.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(infoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (underline != null) {
						underline.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(infoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (underline != null) {
						underline.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(infoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (underline != null) {
						underline.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(infoDescription);
						view.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the new text has been laid
						// out and the saved offset fits the content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (underline != null) {
						underline.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_IDENTIFY) {
			// pendingTrack is set by the track-info menu action just before showDialog. It is null
			// when the lookup has already finished or was cancelled.
			if (pendingTrack != null) {
				final AudioItem currentTrack = pendingTrack;
				// Live streams are queried over the network with MetadataTask, unless their URL is
				// the last one that failed.
				if (currentTrack.trackType.isLiveStream()) {
					if (isDifferentFromLastHtml(currentTrack.uri)) {
						final MetadataTask taskMetadata = new MetadataTask(new BackgroundLoadTask.OnTaskCompleted() {
							// The task's result is the AudioData or a failure code; a page that is
							// no status line (-3) or cannot be fetched (-1) marks the URL as bad.
							@Override
							public void onTaskCompleted(final Object result) {
								if (result instanceof AudioData) {
									onAfterGetMetadata((AudioData) result);
								} else if (Integer.valueOf(MetadataTask.ERROR_FORMAT).equals(result)
												|| Integer.valueOf(MetadataTask.ERROR_CONNECTION).equals(result)) {
									onBadHtml(currentTrack.uri);
								} else {
									onAfterGetMetadata(null);
								}
							}

							public void onBeforeGetMetadata() {
							}

							public void onAfterGetMetadata(final AudioData audioData) {
								AudioData theData;
								if (audioData != null) {
									theData = audioData;
								} else {
									theData = AudioData.empty();
								}
								showTrackInfoDialog(currentTrack, theData);
							}

							public void onBadHtml(final String badHtml) {
								// Remembered so that isDifferentFromLastHtml rejects this URL next time.
								lastBadHtml = badHtml;
								showTrackInfoDialog(currentTrack, AudioData.empty());
							}
						});
						// Stored so that the progress dialog's cancel listener and onDestroy can
						// cancel the running task.
						metadataTask = taskMetadata;
						taskMetadata.execute(new String[] { currentTrack.uri });

					} else {
						// A URL that failed before is not fetched again, and the info dialog opens
						// with empty data straight away.
						showTrackInfoDialog(currentTrack, AudioData.empty());
					}
				} else {
					// Other tracks have their tags read by a local task, and this one listener
					// serves both the asset variant and the file variant.
					final BackgroundLoadTask.OnTaskCompleted listener = new BackgroundLoadTask.OnTaskCompleted() {
						// The tags these tasks read, or null, go to $17, which shows them.
						@Override
						public void onTaskCompleted(final Object result) {
							new Audioplayer_1589493246_9a9c92600a$17(Audioplayer_1589493246_9a9c92600a.this, currentTrack).onInfo((TrackInfo) result);
						}

						public void onBeforeGetMetadata() {
						}

						public void onAfterGetMetadata(final AudioData audioData) {
							AudioData theData;
							if (audioData != null) {
								theData = audioData;
							} else {
								theData = AudioData.empty();
							}
							showTrackInfoDialog(currentTrack, theData);
						}

						public void onBadHtml(final String badHtml) {
						}
					};

					// Bundled assets are opened by descriptor. The path is the item URI, prefixed
					// with the playlist's audio folder when one is set. Example: folder "audio"
					// and URI "track1.mp3" open "audio/track1.mp3".
					if (currentTrack.isAsset()) {
						final AssetInfoTask taskAsset = new AssetInfoTask(listener);
						metadataTask = taskAsset;

						try {
							String fileName = currentTrack.uri;
							// A dialog restored after a rotation may come before the playlist.
							final String folder = (playlist != null) ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							taskAsset.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (final IOException e) {
							e.printStackTrace();

							metadataTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(currentTrack, AudioData.empty());
									}
								});
							}
						}

					} else {
						// Any other track is read from its URI by InfoLoadTask.
						final InfoLoadTask taskFile = new InfoLoadTask(listener);
						metadataTask = taskFile;
						taskFile.execute(new String[] { currentTrack.uri });
					}
				}
			} else {
				// Without a pending track there is nothing to wait for, so the progress dialog is
				// removed. The removal is posted so that it runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_IDENTIFY);
						}
					});
				}
			}
		}
	}

	/**
	 * Dialogs are created once per id and then reused, and onPrepareDialog refreshes them. The
	 * info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									// Clearing the flag keeps a dismissed dialog from being
									// restored after recreation, because onSaveInstanceState saves
									// this flag.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
			break;
			
		case DIALOG_IDENTIFY:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Backing out of the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog builds a fresh one. When no task is running, the cancel does nothing
			// here.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;

						removeDialog(DIALOG_IDENTIFY);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Play hands the local list to the service and asks it to play the list's current index.
	 * Previous and next go through the service only when it holds this list; otherwise they just
	 * move the local selection and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the index sent is 0.
					playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.Trigger.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleModeOrDefault() == Playlist.Mode.SEQUENTIAL) {
					setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeat = getRepeatModeOrDefault();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1589493246_9a9c92600a_activity_title);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Asks the manager service to write the list to its JSON file. The list is not put in the
	 * intent. It goes through the manager's static shared slot, which is filled just before
	 * startService so the service can read it.
	 */
	private void savePlaylistToFile() {
		final Intent saveListIntent = new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.action.SAVE", null, this, Audioplayer_1589493246_9a9c92600a_PlaylistManager.class);
		saveListIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", "Audioplayer_1589493246_9a9c92600a_playlist.json");
		Audioplayer_1589493246_9a9c92600a_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveListIntent);
	}

	/**
	 * Starts a full rebuild of the list by the manager service. The template passed through the
	 * shared slot carries only the id, type, modes and class name. The four resource array ids go
	 * in extras, and the manager is asked to save the result under the same file name afterwards.
	 * The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void startPlaylistExpand() {
		final Intent expandIntent = new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589493246_9a9c92600a_PlaylistManager.class);
		
		final Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.id = "Audioplayer_1589493246_9a9c92600a/playlist_5";
		exp.type = Playlist.Type.AUTOMATIC;
		exp.playlistMode = getShuffleModeOrDefault();
		exp.repeatMode = getRepeatModeOrDefault();
		exp.className = getClass().getName();

		Audioplayer_1589493246_9a9c92600a_PlaylistManager.setSharedPlaylist(exp.build());

		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audioplayer_1589493246_9a9c92600a_track_files);

		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audioplayer_1589493246_9a9c92600a_track_titles);

		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audioplayer_1589493246_9a9c92600a_track_descriptions);

		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audioplayer_1589493246_9a9c92600a_track_types);
		
		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", "Audioplayer_1589493246_9a9c92600a_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * Asks the manager to read the saved JSON list, with maxAgeMilliseconds in the
	 * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(final long maxAgeMilliseconds) {
		final Intent loadIntent = new Intent("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.action.LOAD", null, this, Audioplayer_1589493246_9a9c92600a_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME", "Audioplayer_1589493246_9a9c92600a_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Each entry uses its group id for the action and the track index as its item id, which
	 * onContextItemSelected reads back. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Info is offered only when the item exists. Otherwise the header falls back to a
				// generic title.
				menu.add(MENU_TRACK_INFO_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption) {
				// The ringtone entry needs telephony, while the notification and alarm entries do
				// not.
				if (isPhoneSupported()) {
					menu.add(MENU_RINGTONE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationOption) {
				menu.add(MENU_NOTIFICATION_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(MENU_ALARM_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(MENU_SHARE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}

			if (item != null) {
				// The cache and play entries are added by the adapter, based on the list, the
				// service, whether the service holds this list, and the cache service.
				AudioListAdapter.addCacheAndPlayItems(menu, trackIndex, playlist, audioService,
						isServicePlayingPlaylist(), audioCacheService);
			}
		}
	}

	/**
	 * The item id carries the track index set by onCreateTrackMenu. -1 and unknown groups go to
	 * the superclass. Every group handled here returns true, even when its conditions fail and
	 * nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case MENU_TRACK_INFO_GROUP:
					if (playlist != null) {
						final AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							// pendingTrack is set before showDialog because preparing
							// DIALOG_IDENTIFY reads it to start the lookup.
							pendingTrack = currentItem;
							showDialog(DIALOG_IDENTIFY);
						}
					}
					break;
				case MENU_RINGTONE_GROUP:
					if (showRingtoneOption) {
						// Setting a sound needs two grants in turn: system write-settings access
						// first, then storage access. Without the first grant, the settings screen
						// is opened and onActivityResult continues the chain.
						if (canWriteSettings()) {
							requestPermissionForSet(PERMISSION_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
						}
					}
					break;

				case MENU_NOTIFICATION_GROUP:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestPermissionForSet(PERMISSION_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
						}
					}
					break;

				case MENU_ALARM_GROUP:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestPermissionForSet(PERMISSION_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_ALARM, index);
						}
					}
					break;

				case MENU_SHARE_GROUP:
					if (showShareOption) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = buildTrackLabel(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case MENU_PLAY_GROUP:
				case MENU_TRACK_CLICK_GROUP:
					playTrackAt(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// The download goes to the bound cache service directly, or as a DOWNLOAD command
				// to AudioCacheService when that service is not bound. Live streams and items that
				// cannot be downloaded are skipped.
				case MENU_CACHE_GROUP:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								final Intent downIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", audioItem.uri);
								downIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", false);
								startService(downIntent);
							}
						}
					}
					break;

				// Downloads a track and plays it when done. The play command is prepared as a
				// PendingIntent to AudioService. It carries the index, the list id, the manager's
				// action prefix, the title and a second PendingIntent that reloads the saved JSON
				// list.
				case MENU_AUTO_PLAY_GROUP: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							final PendingIntent resultIntent;
							{
								// Each PendingIntent takes a fresh request code from IdGenerator
								// because the platform treats PendingIntents that differ only in
								// extras as the same one. Reusing a code would return the earlier
								// intent with its old extras.
								final int requestCode = IdGenerator.next();
								final Playlist startedWithPlaylist = playlist;
								final String title = audioItem.title;

								final Intent resultIntentService = new Intent("com.ixlerel.dev500880.app740109.audio.action.PLAY", null, this, AudioService.class);

								resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", index);
								resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);

								if (startedWithPlaylist != null) {
									resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYLIST_ID", startedWithPlaylist.id);
								}
								resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYLIST_MANAGER_PREFIX",
												Audioplayer_1589493246_9a9c92600a_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.TITLE", title);
								}

								final Intent playlistLoadIntent = Audioplayer_1589493246_9a9c92600a_PlaylistManager.createLoadIntent(this, "Audioplayer_1589493246_9a9c92600a_playlist.json");
								final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
								resultIntentService.putExtra("com.ixlerel.dev500880.app740109.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

								resultIntent = PendingIntent.getService(this, requestCode, resultIntentService, 0);
							}

							if (resultIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, resultIntent);
								} else {
									final Intent downIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", audioItem.uri);
									downIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY", true);
									downIntent.putExtra("com.ixlerel.dev500880.app740109.extra.AUTOPLAY_INTENT", resultIntent);
									startService(downIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
					
				case MENU_DELETE_CACHE_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								final Intent delIntent = new Intent("com.ixlerel.dev500880.app740109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delIntent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", audioItem.uri);
								startService(delIntent);
							}
						}
					}
					break;
				}
					
				case MENU_STOP_DOWNLOAD_GROUP: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
					
				case MENU_PAUSE_GROUP: {
					// Pause acts only when the service holds this list and the chosen row is its
					// current track. Auto-play is turned off first.
					if (audioService != null && playlist != null && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
					
				case MENU_STOP_GROUP: {
					if (audioService != null && playlist != null && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
					
				// Rewinds a track. For the current track of this list in the service, it seeks to
				// 0 and also zeroes the stored progress. For any other track, only the cached
				// progress is zeroed, which needs the cache service. Rows are redrawn only if
				// something changed.
				case MENU_SEEK_START_GROUP: {
					if (audioService != null && playlist != null) {
						boolean notifyChange = false;

						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startOffset = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							notifyChange = true;

						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							notifyChange = true;
						}

						if (notifyChange) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
					
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		 
		return true;
	}

	/**
	 * The type and track are stored first because a permission request answers later, in
	 * onRequestPermissionsResult. The type doubles as the request code. When storage access is
	 * already granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestPermissionForSet(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for an explanation, a dialog explains first and only OK sends
			// the request. Any other outcome clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1589493246_9a9c92600a.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// The PERMISSION_* types map to RingtoneManager types, and any other value sets
			// nothing.
			switch (ringtoneType) {
				case PERMISSION_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Opens the system screen where the user grants write-settings access to this package. The
	 * screen returns through onActivityResult with ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE, and
	 * canWriteSettings is checked again there.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev500880.app740109"));
						startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. Cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(final String message,
								final DialogInterface.OnClickListener onClickListener,
								final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener)
						.create()
						.show();
	}

	/**
	 * Request codes are the PERMISSION_* types, so each maps back to its RingtoneManager type, and
	 * the track comes from pendingPermissionTrack. A denied or empty result sets nothing, and the
	 * pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The settings screen's result code is not used; the grant is read again with
	 * canWriteSettings. If access was granted and a request is still pending, the storage step
	 * runs next. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestPermissionForSet(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into screen updates. State changes set the buttons, progress,
	 * blinking and title. Position updates move the seek bar, now-playing text fills the title,
	 * and errors are shown in the title slot. TRACK_CHANGED does nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast, errors and title text included, is ignored unless the service holds
			// a playlist with the same id as this activity's.
			if (isServicePlayingPlaylist() == false) {
				return;
			}

			if ("com.ixlerel.dev500880.app740109.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev500880.app740109.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State constant, because valueOf is
				// applied to it directly.
				switch (AudioService.State.valueOf(state)) {
					// Preparing resets the progress display to zero and shows the controls as
					// playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused keeps the position but makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
						
					// Stopped rewinds the display. A real title is cleared, but the no-track text
					// is left in place.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
				}

				// Rows are redrawn after any state change so the adapter can show the new
				// per-track state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev500880.app740109.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar maximum, which
					// updatePlaybackUi sets from the service's duration.
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev500880.app740109.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}

			} else if ("com.ixlerel.dev500880.app740109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text. While the service is stopped, a
				// non-empty text is replaced by "" unless the title already shows the no-track
				// text, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitleText(nowPlayingText);

			} else if ("com.ixlerel.dev500880.app740109.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev500880.app740109.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Takes results from the PlaylistManager service. LOADED and EXPANDED both adopt the shared
	 * list, and LOADED also saves it again and refreshes the playback display. NOT_LOADED starts
	 * an expansion, and an ERROR with status ERROR_EXPANDING clears the spinner. SAVED and other
	 * error statuses change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean isAssociated;
				// Computed before the playlist field is replaced, because hasSameId compares
				// against the old list. A service with no playlist counts as associated.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))) {
					isAssociated = true;
				} else {
					isAssociated = false;
				}

				// The modes in use are read before the field is replaced, so they carry over onto
				// the loaded list.
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.Mode shuffleMode = getShuffleModeOrDefault();

				final Playlist sharedPlaylist = Audioplayer_1589493246_9a9c92600a_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// attachPlaylist runs after the field is assigned, as its own comment
					// requires.
					attachPlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					savePlaylistToFile();

					// An associated service gets the new list again with startOffset 0, after
					// attachPlaylist may already have given it.
					if (isAssociated) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					updatePlaybackUi();

					// A service paused on this list makes the time blink again.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved list, so the whole list is rebuilt from resources.
				startPlaylistExpand();

			} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isAssociated;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))) {
					isAssociated = true;
				} else {
					isAssociated = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.Mode shuffleMode = getShuffleModeOrDefault();

				final Playlist sharedPlaylist = Audioplayer_1589493246_9a9c92600a_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					attachPlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					// The expand request already asked the manager to save, and this branch starts
					// no save of its own.
					if (isAssociated) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				hideRefreshItem();
				
			} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589493246_9a9c92600a.PlaylistManager.broadcast.ERROR".equals(action)) {
				// When present, the STATUS extra must name a PlaylistStatus constant.
				final String statusName = intent.getStringExtra("com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, which setRepeatMode and
	 * setShuffleMode write.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev500880.app740109.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first. loadRepeatModePref falls back to OFF when the key is not
	 * set, so it returns null only when no preferences object is obtained. Only in that case are
	 * the playlist's mode, the service's mode and finally OFF tried in turn.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode result = loadRepeatModePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same order as for repeat: the stored preference (SEQUENTIAL when not set), then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.Mode getShuffleModeOrDefault() {
		Playlist.Mode result = loadShuffleModePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.playlistMode;
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = Playlist.Mode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode result = null;
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			// The stored value is the enum name written by setRepeatMode, and valueOf turns it
			// back. A name matching no constant makes valueOf throw IllegalArgumentException.
			final String prefString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(prefString);
		}

		return result;
	}

	private Playlist.Mode loadShuffleModePref() {
		Playlist.Mode result = null;
		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			final String prefString = settings.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name());
			result = Playlist.Mode.valueOf(prefString);
		}

		return result;
	}

	/**
	 * Context-menu group ids. onCreateTrackMenu adds entries under them and onContextItemSelected
	 * switches on them, so each value must stay distinct.
	 */
	private static final int MENU_TRACK_INFO_GROUP = 6;
	private static final int MENU_RINGTONE_GROUP = 1;
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;
	private static final int MENU_PLAY_GROUP = 15;
	private static final int MENU_AUTO_PLAY_GROUP = 11;
	private static final int MENU_CACHE_GROUP = 12;
	private static final int MENU_DELETE_CACHE_GROUP = 19;
	private static final int MENU_STOP_DOWNLOAD_GROUP = 13;
	private static final int MENU_SEEK_START_GROUP = 18;
	private static final int MENU_PAUSE_GROUP = 16;
	private static final int MENU_STOP_GROUP = 17;
	private static final int MENU_TRACK_CLICK_GROUP = 14;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_IDENTIFY = 3;

	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Permission request codes that also encode which sound to set. They map to RingtoneManager
	 * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	
	private static boolean firstRun = true;

	int accentColor = -1;
	/**
	 * Hold a sound-setting request across the permission and settings round trips, where -1 means
	 * no request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls and indicators. applyThemeColors replaces both values.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * audioServiceBound becomes true once the connection arrives, while bindRequested is true from
	 * the bindService call onward. onStop therefore unbinds in either case.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. fillTrackInfo fills them, and they are saved across
	 * recreation together with the scroll offset.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The track whose info is being fetched. Non-null means a lookup is in progress, and the value
	 * is saved across recreation.
	 */
	AudioItem pendingTrack;
	BackgroundLoadTask metadataTask;
	/**
	 * URL of the last live stream whose metadata could not be read. isDifferentFromLastHtml
	 * compares against it.
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AdHelper adHelper;

	/**
	 * Both ringtone outcomes are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean isSuccess = "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET".equals(action);
			if (isSuccess) {
				/* Do nothing. */
			} else if ("com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR".equals(action)) {
				/* Do nothing. */
			}
		}
	}

	/**
	 * The service is taken from the binder, and its list is then reconciled with ours. An absent
	 * or empty service list receives ours, and a service list with the same id replaces ours so
	 * that both sides share one instance. A different service list is left as it is. A pending
	 * auto-play request is then honoured and the indicators are redrawn.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.service.get();

			audioServiceBound = true;

			updatePlaybackUi();

			if (audioService != null && isServicePlayingPlaylist()) {
				final AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicingPlaylist = audioService.getPlaylist();
				if (servicingPlaylist == null || servicingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameId(servicingPlaylist)) {
					playlist = servicingPlaylist;
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);

					// The adapter is switched to that same instance.
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicingPlaylist);
					}
				}

				// autoPlayTrack is used here whatever the service state is. refreshPlaylistView
				// plays it only under stricter conditions.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The old service reference stays until the next connection
			// or onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. With no service, or a
	 * service holding another list, everything reads as idle. Otherwise a prepared track sets the
	 * maximum to its duration and shows the position and total, and the progress runner is started
	 * while the track plays.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || isServicePlayingPlaylist() == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's title is written only when the title view is not yet known or
					// the slot is empty or shows the no-track text, so error text set by
					// broadcasts is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						final String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}

					final int position = audioService.getCurrentPosition();
					// -1 means no position, and the bar and label then show 0.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));

					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int durationMsecs = audioService.getDuration();
					String durationText = "0:00";
					if (durationMsecs != -1) {
						durationText = TimeFormat.format(durationMsecs);
					}
					setTotalTimeText(durationText);

					if (audioService.isPlaying()) {
						// progressRunner posts itself again every 1000 ms while playing.
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only drags by the user seek, and only when
				// the service holds this list. The time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The pause button shows only when playback is on and the service holds this list; otherwise
	 * the play button shows. Example: isPlaying true with the service on another list still shows
	 * play.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean servicePlaying = (isPlaying && isServicePlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the bound service holds a list with the same id as ours, whether or not it is
	 * actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && (playlist != null && playlist.hasSameId(audioService.getPlaylist())));
	}

	/**
	 * The cache service is switched to the audio_cache.dat file, and mergeAndDelete is called with
	 * this screen's cache file name. The sync task then checks the list's entries against the
	 * files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1589493246_9a9c92600a_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1589493246_9a9c92600a.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible. stopBlinking leaves it
			// visible.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * OFF uses the plain icon in the inactive tint. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			final int color;
			switch (repeat) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set. The other modes also reset
	 * the icon.
	 */
	private void updateShuffleIndicator(final Playlist.Mode shuffle) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Lazy lookup, so calls made before the controls exist do nothing.
	 */
	private void setCurrentTimeText(final String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(final String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Builds share text for an item: the title, then the non-empty album, artist and year in
	 * parentheses separated by commas, then the URI for web links. Example: title "Intro", artist
	 * "Band", year "1999" and no album give "Intro (Band, 1999)". Without a title, the URI alone
	 * is used. The result is wrapped in the listening_to format.
	 */
	private String buildTrackLabel(final AudioItem item) {
		String text = "";

		if (item != null) {
			final String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				final String itemAlbum = item.album;
				final String itemArtist = item.artist;
				final String itemYear = item.year;

				final boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				final boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				final boolean hasYear = (itemYear != null && itemYear.length() > 0);

				String label = itemTitle;
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";

					if (hasAlbum) {
						label += itemAlbum;
						if (hasArtist) {
							label += ", " + itemArtist;
						}
						if (hasYear) {
							label += ", " + itemYear;
						}
					} else if (hasArtist) {
						label += itemArtist;
						if (hasYear) {
							label += ", " + itemYear;
						}
					} else if (hasYear) {
						label += itemYear;
					}

					label += ")";
				}

				if (item.isWebLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					text = label + item.uri;
				} else {
					text = label;
				}
			} else {
				final String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The local selection moves even if nothing is played. Playing needs both an adapter item at
	 * the index and a service. If the service is not bound, the play intent is also used to bind,
	 * and the display update then waits for the connection.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem playingItem = null;
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playingItem = adapter.getItem(index);
		}

		if (playingItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev500880.app740109.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Makes setTrackTitleText look the view up again.
			trackTitleView = null;

			if (audioServiceBound == false) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Progress tick. It schedules itself again every 1000 ms only while the service reports
	 * playing, so the chain ends on pause or stop.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * Acts only once the time view has been found. Until then the label is not touched.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is stored even when no view is found, so onSaveInstanceState can keep it.
	 */
	private void setTrackTitleText(final String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Ends a metadata lookup. The task and pending track are cleared at once, so the progress
	 * dialog does not start another lookup. The dialog swap is posted to the main-thread handler,
	 * so it happens on the main thread even when called from a task callback.
	 */
	void showTrackInfoDialog(final AudioItem item, final AudioData audioData) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_IDENTIFY);

					fillTrackInfo(item, audioData);

					infoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With no data, or data identical to AudioData.empty(), only the item's title and description
	 * are used. Otherwise the now-playing text goes two line breaks under the title, and the
	 * stream statistics become five lines: status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are always cleared, which hides those sections.
	 */
	private void fillTrackInfo(final AudioItem item, final AudioData data) {
		String shoutcast;
		if (data == null || data == AudioData.empty()) {
			infoTitle = item.title;
			shoutcast = "";

		} else {
			final String separator = System.getProperty("line.separator");

			if (data.getNowPlaying().length() > 0) {
				infoTitle = new StringBuilder(item.title)
				.append(separator)
				.append(separator)
				.append(data.getNowPlaying())
				.toString();
			} else {
				infoTitle = item.title;
			}

			final StringBuilder shoutcastBuilder = new StringBuilder();

			// A status of 0 reads as offline, and any other value reads as online.
			final String statusLine = 
					getString((data.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			shoutcastBuilder.append(statusLine);

			final String listenersLine = 
					getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator;
			shoutcastBuilder.append(listenersLine);

			final String peakLine =
					getString(R.string.metadata_peak_listeners, data.peakListeners) + separator;
			shoutcastBuilder.append(peakLine);

			final String maxLine = 
					getString(R.string.metadata_max_listeners, data.maxListeners) + separator;
			shoutcastBuilder.append(maxLine);

			final String bitrateLine = 
					getString(R.string.metadata_bitrate, data.bitrate);
			shoutcastBuilder.append(bitrateLine);

			shoutcast = shoutcastBuilder.toString();
		}
		
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Checks each list item's cache entry against the files on disk, off the main thread. A pinned
	 * entry whose file is not found loses its pin, and a DOWNLOADED entry is either pinned or
	 * reset to NONE depending on its file. With a service, queued items start downloading when
	 * downloads are allowed. Play status is also corrected: the service's current track gets
	 * PLAYING, STREAMING or PAUSED, and other tracks marked as playing become STOPPED. The result
	 * is whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1589493246_9a9c92600a activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean hasChanges = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean connected = ConnectivityChecker.isConnected();
				final boolean wifi = ConnectivityChecker.isDownloadAllowed();

				if (activity.audioService != null) {
					final boolean associated = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					final AudioItem current;
					if (associated) {
						current = activity.audioService.getCurrentItem();
					} else {
						// When the service does not hold this list, items are compared with
						// AudioItem.empty() instead of the service's track.
						current = AudioItem.empty();
					}

					final int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String itemPath = item.uri;
							final boolean sameTrack = item.isSameAs(current);
							boolean updateStatus = false;
							CacheItem.Status status = CacheItem.Status.NONE;

							if (activity.audioCacheService.hasEntry(itemPath)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
								final boolean isPinned = cacheItem.downloaded;
								if (isPinned) {
									final boolean hasCacheFile = (connected && activity.hasCachedFile(cacheItem.fileName));
									if (!hasCacheFile) {
										activity.audioCacheService.setItemFlag(itemPath, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									final boolean hasCacheFile = (connected && activity.hasCachedFile(cacheItem.fileName));
									if (hasCacheFile) {
										activity.audioCacheService.setItemFlag(itemPath, true);
									} else {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
									}
									hasChanges = true;
								}
								status = cacheItem.status;

								// Whether downloads may start comes from
								// ConnectivityChecker.isDownloadAllowed.
								if (wifi && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!associated || !sameTrack) {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.STOPPED);
										hasChanges = true;
									}
								}
							}

							// The service's own track gets its live status. If the service is
							// neither playing nor paused, the status is left as it was.
							if (associated && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
									activity.audioCacheService.setItemStatus(itemPath, status);
									updateStatus = true;

								} else if (activity.audioService.isPaused()) {
									updateStatus = true;
									status = CacheItem.Status.PAUSED;
									activity.audioCacheService.setItemStatus(itemPath, status);
								}

								if (updateStatus) {
									hasChanges = true;
								}
							}
						}
					}
				} else {
					final int count = activity.playlist.size();

					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String itemPath = item.uri;
							if (activity.audioCacheService.hasEntry(itemPath)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
								final boolean isPinned = cacheItem.downloaded;
								if (isPinned) {
									final boolean hasCacheFile = (connected && activity.hasCachedFile(cacheItem.fileName));
									if (!hasCacheFile) {
										activity.audioCacheService.setItemFlag(itemPath, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									final boolean hasCacheFile = (connected && activity.hasCachedFile(cacheItem.fileName));
									if (hasCacheFile) {
										activity.audioCacheService.setItemFlag(itemPath, true);
									} else {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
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

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean hasChanges = (Boolean) result;
			if (isCancelled() == false) {
				if (hasChanges.booleanValue() && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}


	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the path it
	 * resolves exists.
	 */
	private boolean hasCachedFile(final String cachePath) {
		boolean result = false;
		if (audioCacheService != null) {
			if (cachePath != null && cachePath.length() > 0) {
				final String itemPath = audioCacheService.getItemPath(cachePath);
				final File itemFile = new File(itemPath);
				result = itemFile.exists();
			}
		}
		return result;
	}

	/**
	 * One Toast is reused, so repeated toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(final String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A background of -1 leaves toolbarColor and the controls bar as they are. The foreground
	 * value is always passed on, and applyThemeColors treats -1 as no color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fgColor);
	}

	/**
	 * -1 means no swatch color and falls back to the color that reads on the toolbar theme's
	 * background. Opaque white (0xFFFFFFFF) is the same int, so a white swatch also takes the
	 * fallback.
	 */
	private void applyThemeColors(final int fgColor) {
		if (fgColor != -1) {
			activeColor = fgColor;
		} else {
			int themeAttr = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				activeColor = ThemeUtil.getContrastColor(ThemeUtil.getBackgroundColor(this, themeAttr));
			}
		}

		inactiveColor = activeColor;

		// The inactive tint is the active color faded into the toolbar theme's background.
		// Without a toolbar theme both tints are the same.
		final int themeAttr = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.getBackgroundColor(this, themeAttr), activeColor);
		}

		// Buttons, title and times take the active tint. The shuffle and repeat indicators get the
		// inactive tint here, and updateShuffleIndicator and updateRepeatIndicator apply the real
		// modes later.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage, playlist, a valid item, not a live stream, and
	 * telephony for ringtones. Each failed check shows a toast with its reason. Otherwise
	 * SetRingtoneService gets the item, the audio folder and the type, and its outcome arrives at
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						final String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream, typeName),
										Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							ringtoneIntent.putExtra("com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, typeName),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers set this.playlist to newList first, so the identity check below compares the
	 * service's list with the new one. A service list that is neither identical nor of the same id is
	 * left alone and not replaced.
	 */
	private void attachPlaylist(final Playlist newList) {
		if (audioService != null && newList != null) {
			final Playlist otherList = audioService.getPlaylist();
			if (otherList != null) {
				Playlist.prepareCompare();
				if (!otherList.contentEquals(this.playlist)) {
					if (!otherList.hasSameId(newList)) {
						return;
					}

					// The service list's current index is kept when it still points at the
					// service's playing item. Otherwise the item is searched for in the new list,
					// first as an item and then by URI. Example: the service is playing a track
					// that is row 5 of the new list, so the new list's current index becomes 5.
					int newIndex = otherList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(otherList.getItem(newIndex), audioService.getCurrentItem())) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = newList.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = newList.indexOfUri(serviceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newList.isValidIndex(newIndex)) {
						newList.setCurrentIndex(newIndex);
					}
				}

				// The service's playback state is copied onto the new list.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startOffset = 0;
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws. The callers
	 * shown here pass only those three.
	 */
	private String getRingtoneTypeName(final int mediaType) {
		final int stringRes;

		switch (mediaType) {
			case RingtoneManager.TYPE_RINGTONE:
			stringRes = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
			stringRes = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
			stringRes = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + mediaType);
		}

		return getString(stringRes);
	}

	/**
	 * The first call creates the adapter with this activity as both listeners, and later calls
	 * swap the list into it. The scroll position is then restored. A pending auto-play runs only
	 * when the service is preparing, or paused on another list, and the request is cleared either
	 * way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589493246_9a9c92600a);
			recyclerView.setAdapter(adapter);

		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist servicingList = audioService.getPlaylist();
				final boolean associated = playlist.hasSameId(servicingList);
				if (audioService.getState() == AudioService.State.Preparing || (audioService.isPaused() && !associated)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else {
				if (autoPlayFirst) {
					final Playlist servicingList = audioService.getPlaylist();
					final boolean associated = playlist.hasSameId(servicingList);
					if (audioService.getState() == AudioService.State.Preparing || (audioService.isPaused() && !associated)) {
						playTrackAt(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the list, the indicator and the stored preference. commit
	 * writes the preference synchronously before the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Turning shuffle on makes a new random order of play for our list. Turning it off plays the
	 * listed order again.
	 */
	private void setShuffleMode(final Playlist.Mode newMode, final String toastText) {
		if (playlist != null) {
			playlist.playlistMode = newMode;
			if (newMode == Playlist.Mode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service list gets the new mode too. Turning shuffle on reshuffles it unless
		// hasSameTracks(playlist) is true, and with no local list it is always reshuffled. Turning
		// shuffle off does not reorder it.
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = newMode;
			boolean shuffleServiceList = true;
			if (newMode == Playlist.Mode.SHUFFLE) {
				if (playlist != null) {
					shuffleServiceList = !servicePlaylist.hasSameTracks(playlist);
				}
				if (shuffleServiceList) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		final SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * From API 23 the grant is checked at run time. Earlier versions give true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A device with no telephony radio reports PHONE_TYPE_NONE and gives false. A null manager
	 * gives true.
	 */
	private boolean isPhoneSupported() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Reads the activity-private preferences, with 0 when no position was saved.
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible. The list's player
	 * state and current index are written alongside.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the spinner as the item's action view, or marks it as pending when the menu is not
	 * built yet.
	 */
	private void showRefreshItem() {
		boolean isPending = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			isPending = false;
		}
		startProgressPending = isPending;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Rewinds the seek bar display without touching the service.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True for a non-null URL that differs from the last failed one. Example: after a failed fetch
	 * of URL A, A gives false, any other URL gives true, and null gives false.
	 */
	private boolean isDifferentFromLastHtml(final String urlString) {
		return (urlString != null && !urlString.equals(lastBadHtml));
	}
}
