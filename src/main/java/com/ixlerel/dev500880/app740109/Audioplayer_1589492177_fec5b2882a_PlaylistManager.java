/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file. EXPAND builds
 * a fuller playlist from the current one plus four string-array resources. SAVE writes the current
 * playlist to a file. The playlist being worked on is held in a static field that EXPAND and SAVE
 * read and that LOAD and EXPAND replace on success. Each step records its PlaylistStatus both in a
 * volatile field and in shared preferences, so the static status queries can be answered from
 * other components. Results go out as local broadcasts, and a CANCEL intent is caught in
 * onStartCommand so it can reach work already under way.
 */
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

public class Audioplayer_1589492177_fec5b2882a_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * it stays null until a load, an expand or setCurrentPlaylist puts a playlist here.
	 */
	private static Playlist currentPlaylist;
	

    /**
     * These are written on the worker thread and read in onStartCommand and onDestroy on the main
     * thread, hence volatile; a cancel reaches the running loader or expander through these
     * fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status of this instance. broadcastError and the not-loaded broadcast copy its name,
     * so setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches after
	 * their work.
	 */
	private volatile boolean cancelled;
	
	
	
    /**
     * Builds a LOAD intent for the given file with a maximum age of 0. That value makes
     * loadPlaylist skip the age check, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.LOAD", null, context, Audioplayer_1589492177_fec5b2882a_PlaylistManager.class
        );
        intent.putExtra(
            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
            filename
        );
        intent.putExtra(
            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L
        );
        return intent;
    }
	
	
	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, was too old or
	 * threw. A cancel or failure leaves the status as LOADING, as set by onHandleIntent. The other
	 * null cases set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;
				long playlistAge = now - playlistLoader.timestamp;
				// Example: with maxPlaylistAge 86400000 (one day) and a timestamp two days old,
				// playlistAge is 172800000, so the playlist is STALE. A timestamp later than now
				// gives a negative age and is also STALE. A max age of 0 or less turns the check
				// off.
				if (maxPlaylistAge > 0) {
                    if (playlistAge < 0 || playlistAge > maxPlaylistAge) {
                    	setStatus(PlaylistStatus.STALE);
                    	return playlist;
                    }
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status last persisted by setStatus, or UNKNOWN if none was stored. The stored text
     * is an enum name written by saveStatusValue, so valueOf can map it back.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    

    public static String getActionPrefix() {
        return "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.";
    }


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise status goes to SAVING, then either to SAVED with a saved broadcast or
	 * to ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(
				PlaylistStatus.ERROR_SAVING
			);
			broadcastError(
				filename, null
			);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping this playlist, so onStartCommand and
			// onDestroy see the saver.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(
					this, filename
				);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(
					filename, null
				);
			}
		}
	}


    /**
     * Keeps the in-memory status and the persisted status in step. commit writes synchronously, so
     * the static queries see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusValue("STATUS", newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
            filename
        );
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Writes the enum name under the given key in the same preferences file that getStoredStatus
     * reads.
     */
    private void saveStatusValue(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * The error broadcast carries the current status name, plus the filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(
            "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS",
            status.name()
        );
        if (filename != null) {
            intent.putExtra(
                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                filename
            );
        }
        if (id != null) {
            intent.putExtra(
                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID",
                id
            );
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Like the other static queries, this reads the persisted status, so it answers without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public Audioplayer_1589492177_fec5b2882a_PlaylistManager() {
		super(Audioplayer_1589492177_fec5b2882a_PlaylistManager.class.getSimpleName());
	}


	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
		// the service calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so a caller polling
			// isLoadingOrExpanding sees the work begin at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
				"com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME"
			);
			// one day unless the intent says otherwise
            final long maxPlaylistAge = intent.getLongExtra(
				"com.ixlerel.dev500880.app740109.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS
            );
            if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                // Cancellation is checked before the result, so a cancel is reported even when a
                // playlist did come back.
                if (
                    cancelled ||
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())
                ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(
						"com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(
						"com.ixlerel.dev500880.app740109.PlaylistManager.extra.STATUS",
						status.name()
					);
					bcIntent.putExtra(
						"com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
						filename
					);
					broadcastManager.sendBroadcast(
						bcIntent
					);
				} else if (playlist != null) {
                    if (playlist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(
                            "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        );
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME",
                            filename
                        );
                        bcIntent.putExtra(
                            "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id
                        );
                        broadcastManager.sendBroadcast(
                            bcIntent
                        );
                    }
                }
			}
		} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist, so a LOAD or setCurrentPlaylist must come
			// first. Without one, the result is ERROR_EXPANDING with neither a filename nor an id.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
					null, null
				);
			} else {
				final String playlistId = playlist.id;
				// Each of the four ids must name a string-array resource. The default 0 is not a
				// valid id, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILES_RES_ID",
                    0
                );
				final int titlesResId = intent.getIntExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TITLES_RES_ID",
                    0
                );
				final int descriptionsResId = intent.getIntExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0
                );
				final int trackTypesResId = intent.getIntExtra(
                    "com.ixlerel.dev500880.app740109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0
                );
				final String filename = intent.getStringExtra(
					"com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME"
				);
				// Only an empty filename turns saving off here. A missing filename with the extra
				// set leaves the flag on, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					"com.ixlerel.dev500880.app740109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
				);
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
						null, playlist.id
					);
				} else {
				// do the expanding
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							playlist.id, playlist.title
                        );
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the artist, image, album, genre and
							// class name of the one it came from.
							playlistExpander.artist = playlist.artist;
							playlistExpander.image = playlist.image;
							playlistExpander.album = playlist.album;
							playlistExpander.genre = playlist.genre;
							playlistExpander.className = playlist.className;
							expandedPlaylist = playlistExpander.addTracks(
                                files, titles, descriptions, trackTypes
                            ).build();
						}
					}
				}
                // A cancel during addTracks is reported here instead of a result, even if build
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
						null, playlistId
					);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                        	Intent bcIntent = new Intent();
                            bcIntent.setAction(
                                "com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is swapped before broadcasting so
                            // receivers read the expanded one.
                            currentPlaylist = expandedPlaylist;
                            bcIntent.putExtra(
                                "com.ixlerel.dev500880.app740109.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id
                            );
                            broadcastManager.sendBroadcast(
                            	bcIntent
                            );
                        }
						// Saving follows the expanded broadcast, so the status passes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(
								expandedPlaylist, filename
							);
						}
					} else if (!cancelled) { // a cancel was reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
							null, playlistId
						);
					}
				}
			}
		} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever the static playlist holds; if that is null, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(
				"com.ixlerel.dev500880.app740109.PlaylistManager.extra.FILENAME"
			);
			savePlaylist(
				playlist, filename
			);
		} else if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}
    
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
	 * CANCEL can therefore mark the loader and expander while a LOAD or EXPAND is still running on
	 * the worker thread. The CANCEL intent is still passed on to the queue, where onHandleIntent
	 * does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app740109.Audioplayer_1589492177_fec5b2882a.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
    public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// An expander that is pending or running is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
