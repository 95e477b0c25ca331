/*
 * Loads a playlist from a named file, expands the current playlist from four string-array
 * resources, and saves it, handling one intent at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is helpers. Results go out as local broadcasts
 * carrying the file name, playlist id or status. The loaded or expanded playlist lives in a static
 * field, so expand and save act on whatever an earlier load, expand or setCurrentPlaylist left
 * there. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander and asks the service to stop.
 */
package com.qualelia.mcbruninho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist on a worker thread and
 * reports the outcome through local broadcasts.
 */
public class Audio414427_PlaylistManager extends IntentService {

	private static final String PKG_PREFIX = 
			"com.qualelia.mcbruninho.Audio414427.PlaylistManager";
	private static final String ACTION_BASE = PKG_PREFIX + ".";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final long SECS = 1000;
	/**
	 * SECS is 1000 ms, so DAYS is 1000 * 60 * 60 * 24 = 86,400,000 ms, the default maximum load
	 * age.
	 */
	private static final long DAYS = SECS * 60 * 60 * 24;
	private static final long DAY_IN_MILLISECS = DAYS;
	private static final String EXTRA_BASE = 
			"com.qualelia.mcbruninho.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String BROADCAST_BASE = PKG_PREFIX + ".broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	static final String PREFERENCES_BASE = PKG_PREFIX;
	private static final String KEY_PREFIX = "";
	/**
	 * The status is stored under the key "STATUS" in the preferences file named by
	 * PREFERENCES_BASE, shared by setStatus and readStatus.
	 */
	private static final String KEY_STATUS = KEY_PREFIX + "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is visible to the static
	 * getter used by other classes.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio414427_PlaylistManager() {
		super("Audio414427_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, invalid, stale, missing or fails. The status is
	 * left at LOADING for cancelled loads and set for the others.
	 */
	private Playlist loadPlaylist(String fileName, long maxLoadAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Playlist load invalid or cancelled
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// A limit of zero or less turns the age check off. With a limit of 86,400,000 and
				// a timestamp 90,000,000 ms old, age exceeds the limit and the result is STALE; a
				// timestamp in the future gives a negative age and is also STALE.
				if (maxLoadAgeMilliSecs > 0 &&
						(age < 0 || age > maxLoadAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent stores it or sends the
				// loaded broadcast.
				AudioService.playlistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio414427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check, so loads from this intent accept a file
		// of any age; intents without this extra fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_BASE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() { return ACTION_BASE; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The save runs through the shared loader field, and onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(responseIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_BASE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was last set, so callers set the status before
		// calling this.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			responseIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// Only a pending or running load is cancelled on destroy; a save in progress is left to
    	// finish.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			Intent responseIntent;
			String action = workIntent.getAction();
			String fileName;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxLoadAgeMilliSecs =
						workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DAY_IN_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxLoadAgeMilliSecs);
				// The flag is set by a cancel intent handled in onStartCommand while this load was
				// running.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Even without the flag, the loader or expander may have been cancelled by
				// onDestroy, which this check catches.
				if ((loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, so a failed or stale
						// load keeps the previous one.
						currentPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					} else {
						responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(responseIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null,
						playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids must be supplied; a missing extra gives id 0, which
				// getStringArray cannot resolve.
				int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descrsResId = workIntent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0),
						typesResId = workIntent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean savePlaylist = false;
				fileName =
						workIntent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test too, so with the save flag set the later save
				// reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					savePlaylist = workIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Description, artwork, author and genre are not constructor arguments, so
						// they are copied onto the expander below.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descrs = resources.getStringArray(descrsResId),
									types = resources.getStringArray(typesResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							// The four arrays are passed to expand as parallel lists of files,
							// titles, descriptions and track types.
							newPlaylist = expander.expand(files,
									titles, descrs, types).build();
						}
					}
				}
				if ((expander == null || !expander.isCancelled()) &&
						newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the expanded broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.playlistExpanded(newPlaylist);
					if (newPlaylist != null) {
						responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					if (savePlaylist) {
						// Saving runs on the same worker thread right after the expanded
						// broadcast, so receivers see EXPANDED followed by SAVED or an error
						// broadcast.
						savePlaylist(newPlaylist, fileName);
					}
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null
				// currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
	    			// The loader is cancelled by setting its state directly; loadPlaylist and
	    			// onHandleIntent then see it through isCancelled.
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
