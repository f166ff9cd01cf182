package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests. The shared-preferences status lets other contexts
 * query progress while this service runs. onHandleIntent takes queued intents one at a time on its
 * worker thread, so cancellation is acted on in onStartCommand instead.
 */
public class Audioplayer_1589492674_154654fcfe_PlaylistManager extends IntentService {
	
	/**
	 * Returns the prefix shared by the intent actions and broadcast actions
	 * of this service.
	 * @return the constant representing the prefix of intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Prefix of the intent actions and broadcast actions.
	 */
	private static final String ACTION_PREFIX 
	= "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager.";

	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX 
	= "com.ixlerel.dev500880.app740109.PlaylistManager.";

	/**
	 * Broadcast action: the playlist is fully loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED 
	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action: the playlist was not fully loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED 	
	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action: the playlist is fully expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED 
	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action: the playlist was fully saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED 	= 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: An error occurred.
     */
    private static final String ACTION_ERROR 	= 
		ACTION_PREFIX + "broadcast.ERROR";

	/**
     * Intent action: expand a playlist.
     */
	private static final String ACTION_EXPAND			= 
		ACTION_PREFIX + "action.EXPAND";
	
	/**
     * Intent action: load a playlist.
     */
	private static final String ACTION_LOAD			= 
		ACTION_PREFIX + "action.LOAD";
	
	/**
     * Intent action: save a playlist.
     */
	private static final String ACTION_SAVE			= 
		ACTION_PREFIX + "action.SAVE";
	
	/**
     * Intent action: cancel a playlist process.
     */
	private static final String ACTION_CANCEL			= 
		ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Resource ids of string arrays read by the expand request; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Intent extra parameter. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Only honoured when the filename extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Intent extra parameter: maximum age of the stored playlist in milliseconds; 0 disables the check.
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/** Persisted settings for saving current operation status. */
	private static final String SETTINGS_FILE = "com.ixlerel.dev500880.app740109.Audioplayer_1589492674_154654fcfe.PlaylistManager";
	
	/**
	 * Stored under SETTINGS_FILE; the value is always a PlaylistStatus name.
	 */
	private static final String SETTINGS_STATUS_KEY = 
			"STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance between requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true; once set, later load and expand requests on this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service and names its worker thread.
	 */
	public Audioplayer_1589492674_154654fcfe_PlaylistManager() {
		super("Audioplayer_1589492674_154654fcfe_PlaylistManager");
	}
	
	/**
	 * Returns an intent used for asynchronously loading a playlist with the specified filename.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589492674_154654fcfe_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, unlike the one-day default onHandleIntent uses when this extra
        // is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        		
		return intent;
	}
	
	/**
	 * Loads the playlist with the specified name.
	 * @param filename the playlist to load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try { 
				// Taken before loading, so the age is measured at request time.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// E.g. now 90,000,000 and lastModified 4,000,000 gives 86,000,000 ms. That is
					// within a one-day limit of 86,400,000.
					final long elapsedTime = now - loader.timestamp;

					// A negative age, meaning lastModified is in the future, counts as stale
					// unless the check is disabled.
					if (maxAgeMilliseconds <= 0L || (elapsedTime >= 0L && elapsedTime <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);	
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the current playlist processing status.
	 * @param context the context requesting the status.
	 * @return the current processing status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				SETTINGS_FILE, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(SETTINGS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(SETTINGS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    /**
     * Persists the current playlist processing status.
     * @param key the preference key to store the status under.
     * @param status the current processing status.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                SETTINGS_FILE, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in another context sees the value
                // right after setStatus returns.
                editor.commit();
            }
        }
    }
	
	/**
	 * Persists the given status so other contexts can access it.
	 * @param status the status to persist.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;
        persistStatus(SETTINGS_STATUS_KEY, status);
	}

	/**
	 * Saves a playlist to the specified filename.  An error is reported if 
	 * the playlist is null or if the filename is null or empty.
	 * @param playlist the playlist to save.
	 * @param filename the playlist's filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets a cancel in onStartCommand reach this save. onDestroy leaves
			// it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Broadcasts that the playlist was saved.
	 * @param filename the filename of the playlist that was saved.
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that an error occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling, so the broadcast reports why it failed.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the current playlist to the one provided.
	 * @param playlist the playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist; if no playlist has been loaded,
	 * the value returned will be null.
	 * @return the playlist or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether playlist is being expanded.
	 * @param context the context that created this manager.
	 * @return whether the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether playlist is either being loaded or expanded.
	 * @param context the context that created this manager.
	 * @return whether the playlist is either being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether playlist is either being saved or expanded.
	 * @param context the context that created this manager.
	 * @return whether the playlist is either being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// don't want a save to be interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancels by setting the loader state directly.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 * @param intent an intent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before validation, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms = 24 h when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// check for cancellation.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// playlist starts as the current one and becomes the expanded result.
				Playlist playlist = getCurrentPlaylist();
				final String playlistId = playlist == null? null : playlist.id;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					if (playlist != null) {
						// All four ids must name string-array resources, since each is passed to
						// getStringArray.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int entryTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
						final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled) {
							playlist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] entryTypes = resources.getStringArray(entryTypesResId);
									
									// initialize the expander with the original instance.
									expander.description = playlist.description;
									// Copies the metadata the constructor does not take; id and
									// name were passed above.
									expander.artist = playlist.artist;
									expander.image = playlist.image;
									expander.genre = playlist.genre;
									expander.className = playlist.className;
									
									playlist = expander
											.addTracks(files, titles, descriptions, entryTypes).build();									
								}
							}
						}
						// check for the expander's cancellation.
						if (expander != null && expander.isCancelled()) {
							playlist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
							}
							else if (!cancelled) { // a cancel was reported above
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}

							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so receivers see the expanded
								// playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
							else {
								// The error was already broadcast; no save is attempted.
								return;
							}
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand.
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread right away, while onHandleIntent may still be busy. The
				// intent is still queued by super and ignored there.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;			
				}
				if (expander != null) {
					expander.cancel();			
				}
				// stopSelf() with no id stops the service; onDestroy then cancels any running
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
