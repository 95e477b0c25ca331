/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a saved playlist, accepts it
 * only if it is recent enough, and publishes it as the shared current playlist. An EXPAND builds a
 * new playlist from string-array resources using the current playlist's metadata, then can save
 * it; a SAVE writes the current playlist. Each step records its PlaylistStatus in a field and in
 * private shared preferences, so the static query methods can read it without reaching the
 * service. CANCEL is acted on in onStartCommand, ahead of the queue, by flagging the running
 * loader or expander.
 */
package com.qualelia.mcbruninho;

import static com.qualelia.mcbruninho.PlaylistStatus.*;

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

public class Audio414965_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors; it is replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	/**
	 * Holds the loader of the latest load or save; savePlaylist reuses this field, which is why
	 * onDestroy checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio414965_PlaylistManager() {
		super("Audio414965_PlaylistManager");
	}

	public static String getActionPrefix () {
		return "com.qualelia.mcbruninho.Audio414965.PlaylistManager.";
	}

	static Intent createLoadIntent (Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio414965_PlaylistManager.class);
		result.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero turns off the freshness check in loadPlaylist, so any saved copy is
		// accepted; without this extra the default would be one day.
		result.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}
	
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expansion counts as loading, so callers see a busy state across both LOAD and EXPAND.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status =	getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
	
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		// The preferences name is the action prefix with its last character, the trailing dot,
		// removed; setStatus must use the same name. valueOf needs the stored string to be a
		// PlaylistStatus constant name, or it throws IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().replaceAll(".$", ""), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist (Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	/**
	 * Updates the field used in broadcasts and persists the name synchronously with commit, so the
	 * static queries see the new status as soon as this returns.
	 */
	private void setStatus (PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll(".$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the moment of failure, so receivers can tell which operation
		// failed and how, for example CANCELLED_EXPANDING versus ERROR_SAVING.
		intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// A save in progress is left alone because savePlaylist stores its loader in the same
		// field; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before any work, so isLoading reports true while the file
				// is read.
				setStatus(LOADING);
				final String filename = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.qualelia.mcbruninho.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the null check because loadPlaylist also
					// returns null when cancelled and leaves the status at LOADING; this branch
					// turns that into CANCELLED_LOADING.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing into the static field before the broadcast lets receivers fetch
						// the playlist with getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(EXPANDING);
				// Snapshot of the shared playlist, so its id and metadata stay consistent even if
				// the field is replaced during expansion.
				final Playlist reference = currentPlaylist;
				
				if (reference != null) {
					final String referenceId = reference.id;
					final int filesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
					// A missing filename yields null, which passes the empty-string test, and
					// savePlaylist then rejects it with ERROR_SAVING; only an empty string skips
					// the save outright.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.qualelia.mcbruninho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					
					// A CANCEL that arrived before this intent was dequeued stops it here, before
					// anything is built.
					if (cancelRequested) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, reference.id);
						return;
					} else if (reference != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(reference.id, reference.name);
							if (playlistExpander != null) {
								playlistExpander.author = reference.author;
								playlistExpander.publisher = reference.publisher;
								playlistExpander.description = reference.description;
								playlistExpander.artwork = reference.artwork;
								// The four arrays are looked up from the resource ids in the
								// extras, each defaulting to zero, and are passed as files,
								// titles, descriptions and track types in that order.
								playlist = playlistExpander
									.expand(
										resources.getStringArray(filesResId),
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId)
									)
									.build();
							}
						}
					}

					// Checked first, so a cancelled expansion is reported as cancelled even if
					// build still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, referenceId);
					} else if (playlist == null) {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, referenceId);
					} else {
						setStatus(EXPANDED);
						// Receives the expanded result.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving afterwards moves the status on from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(SAVING);
				// Saves whatever playlist is current when the intent is dequeued; a null playlist
				// or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits for earlier intents, so it can interrupt the one that is running.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when reading is cancelled, fails, is stale, or the file is missing. Cancel
	 * leaves the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent reading does not count toward
				// the age. Example: with the one-day default of 86,400,000 ms, a copy stamped two
				// hours earlier has an age of 7,200,000 and is accepted.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(ERROR_LOADING);
					}
					result = null;
				} else {
					long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale
					// unless a non-positive max age turns the check off.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(FRESH);
						// AudioService is told only about fresh playlists; stale, cancelled or
						// failed loads never reach it.
						AudioService.playlistLoaded(result);
						}
				else {
						setStatus(STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so the
				// not-loaded broadcast can tell the two apart.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);
			// The save reuses the loader field, so a CANCEL that arrives during the save flags
			// this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED and the broadcast follow only when save returns without an
					// IOException.
					setStatus(SAVED);
					final Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
