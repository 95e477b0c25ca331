/*
 * Loads, expands, saves and cancels a single playlist on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Status goes both to a volatile field and to
 * SharedPreferences, so the static queries can read it from any Context without the service
 * running. The static currentPlaylist links the actions: load or setCurrentPlaylist fills it,
 * expand reads and replaces it, and save writes it out. A cancel intent is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after a load or
 * expansion finishes.
 */
package com.qualelia.mcbruninho;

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

public class Audio408597_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.qualelia.mcbruninho.Audio408597.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.qualelia.mcbruninho.Audio408597.PlaylistManager";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	
	private static final String EVENT_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EVENT_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.qualelia.mcbruninho.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives individual service instances and is shared by the handlers and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy write
	 * them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Nothing in this class resets it, so once set it stays true for this instance, and any later
	 * load or expand it handles reports a cancellation.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * In-memory copy; the static status queries read the persisted copy that setStatus writes
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio408597_PlaylistManager() {
		super("Audio408597_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * the limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio408597_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null for stale, missing, failed or cancelled loads, and sets the matching status for
     * every case except cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading. Example: the file's timestamp is 1000 ms
				// before now and maxAgeMillis is 500, so the age is 1000 > 500 and the playlist is
				// STALE. A timestamp in the future makes the age negative and also counts as
				// stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					} else {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller broadcasts the load.
						AudioService.playlistLoaded(newPlaylist);
					}
				} else {
					// A cancelled load returns null without changing the status; the caller checks
					// the cancel flags. A failed load ends in ERROR_LOADING.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					newPlaylist = null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		} else {
			newPlaylist = null;
		}
		return newPlaylist;
    }
	
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 
    																		Context.MODE_PRIVATE);
    	if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
    		status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, 
    																PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
    /**
     * Saving fails with ERROR_SAVING and an error broadcast when the playlist is null, the
     * filename is null or empty, or save throws IOException. Setting SAVING first keeps onDestroy
     * from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean savedIt = false;
    	if (playlist != null) {
    		if ((filename != null) && !("".equals(filename))) {
    			setStatus(PlaylistStatus.SAVING);
    			playlistLoader = new Playlist.PlaylistLoader(playlist);
    			if (playlistLoader != null) {
    				try {
    					playlistLoader.save(this, filename);
    					setStatus(PlaylistStatus.SAVED);
    					savedIt = true;
    					Intent intent = new Intent();
    					intent.setAction(EVENT_PLAYLIST_SAVED);
    					intent.addCategory(Intent.CATEGORY_DEFAULT);
    					intent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(intent);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	if (!savedIt) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * commit() writes synchronously, so the persisted status is in place before any broadcast that
     * follows is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, 
    																MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(STATUS_KEY, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(EVENT_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get a one-day limit; createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
																DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !("".equals(filename))) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancellation takes priority over the result, even when a playlist was
					// loaded.
					if (cancelRequested 
						|| ((playlistLoader != null) && playlistLoader.isCancelled()) 
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent eventIntent = new Intent();
							eventIntent.setAction(EVENT_PLAYLIST_LOADED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							eventIntent.putExtra(EXTRA_FILENAME, filename);
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(eventIntent);
						}
					} else {
						Intent eventIntent = new Intent();
						eventIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the reason from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						eventIntent.putExtra(EXTRA_STATUS, status.name());
						eventIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(eventIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps one snapshot for the whole expansion, even if
				// setCurrentPlaylist runs at the same time.
				Playlist currentPlaylist = Audio408597_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each id defaults to 0, so the intent has to supply all four string-array
					// resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist receives null and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) 
										&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						newPlaylist = null;
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
																		currentPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.artwork = currentPlaylist.artwork;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, 
																			trackTypes).build();
								} else {
									newPlaylist = null;
								}
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}
					// An expander cancelled during expand() wins over a built playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent eventIntent = new Intent();
							eventIntent.setAction(EVENT_PLAYLIST_EXPANDED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio408597_PlaylistManager.currentPlaylist = newPlaylist;
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(eventIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and reports null playlists or filenames as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so the cancel flags reach a
		// running load or expansion right away. super then queues the cancel intent, which
		// onHandleIntent ignores.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
