package com.qualelia.mcbruninho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({ "JavadocReference" })
public class AudioCacheService extends Service
		implements AudioCacheApi
{

	//region Inner types

	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{

		//region BroadcastReceiver implementation

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.SAVED".equals(action))
			{// Update saved time
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
				// Results for any file other than the one being saved are ignored, so a late
				// broadcast from an earlier save cannot clear savingFile or start the next load.
				if ((name != null) && name.equals(savingFile))
				{
					// isCacheChanged compares lastChangeTime against this value, the time the save
					// started, so a change stamped while it ran is saved again.
					lastSaveTime = intent.getLongExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", System.currentTimeMillis());

					// Notify cache was saved
					final Intent i = new Intent();
					i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
					broadcastManager.sendBroadcast(i);

					// An empty string means no save is running. startSaver refuses a name equal to
					// savingFile, so it must be cleared before another save of the same file can
					// start.
					savingFile = "";

					// Load next cache
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{// Broadcast saver cancellation
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
				if ((name != null) && name.equals(savingFile))
				{
					broadcastCancelled(name);

					savingFile = "";

					// Load next cache
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.ERROR".equals(action))
			{// Notify error
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
				if ((name != null) && name.equals(savingFile))
				{
					broadcastError();

					savingFile = "";

					// Load next cache
					if ((nextFile != null) && (nextFile.length() > 0))
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}

		}

		//endregion

	}

	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{

		//region BroadcastReceiver implementation

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.LOADED".equals(action))
			{// Update loaded time and cache map
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");

				if ((name != null) && (name.length() > 0))
				{
					// Preloaded caches are folded into the current one rather than selected. The
					// loaded map takes over the current entries and becomes cacheMap, its file is
					// deleted, and it is marked not found so preloadFile skips it afterwards.
					if (intent.getBooleanExtra("com.qualelia.mcbruninho.extra.MERGE_AND_DELETE", false))
					{// Merging maps instead of selecting current cache
						boolean delete = false;

						if ((name != null) && (name.length() > 0) && !name.equals(currentFile))
						{
							// Does nothing, and sends no LOADED broadcast, when no map is
							// registered under name. Only a non-null map here sets delete.
							final AudioCacheMap map = getCacheMap(name);
							if (map != null)
							{
								delete = true;

								if (map != null)
								{
									map.deleteListener = deleteListener;
									map.statusListener = statusListener;

									if ((map != cacheMap) && (cacheMap != null))
									{// ...and update current cache
										map.merge(cacheMap);
									}
									cacheMap = map;

									// Save updated cache to map
									putCacheMap(currentFile, cacheMap);
								}

								final File file = getFileStreamPath(name);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{// Delete file, if it exists
									final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
									{
										@Override
										public void onResult(final boolean success)
										{
										}
									});
									task.execute(path);
								}

								// Mark file as not found until saved again
								markNotFound(AudioCacheService.this, name);

								// Remove updated cache from map
								if ((name != null) && (name.length() > 0) && (cacheMaps != null))
									cacheMaps.remove(name);
							}
						}

						if (delete)
						{
							lastChangeTime = System.currentTimeMillis();

							// Broadcast cache loaded for merged cache
							broadcastLoaded(name);
						}
					}
					else
					{// Update selected cache
						if (name.equals(currentFile))
						{
							// Switch cache maps and update listeners and lists
							selectCache(name, true);

							// Remove from next cache to be loaded (if present)
							if (name.equals(nextFile))
								nextFile = "";

							lastChangeTime = System.currentTimeMillis();

							// Broadcast cache loaded
							broadcastLoaded(name);

							// Clear reference to current loading file
							loadingFile = "";
						}
						else if (name.equals(loadingFile))
						{// A cache loaded by name stays registered for a later switch
							broadcastLoaded(name);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{// Notify cancellation
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
				if (name != null)
				{
					if (name.equals(loadingFile))
					{
						// Broadcast load cancelled
						broadcastCancelled(name);

						// Clear reference to current loading file
						loadingFile = "";
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{// Notify error
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");

				if (intent.getBooleanExtra("com.qualelia.mcbruninho.extra.MERGE_AND_DELETE", false))
				{// Mark file as not found until saved again
					markNotFound(AudioCacheService.this, name);
				}
				else
				{// Notify regular error
					if (name != null)
					{
						if (name.equals(loadingFile))
						{
							// Broadcast loader generic error
							broadcastError();

							// Clear reference to current loading file
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.ERROR".equals(action))
			{// Notify error
				final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");

				if (!intent.getBooleanExtra("com.qualelia.mcbruninho.extra.MERGE_AND_DELETE", false))
				{// Notify regular error
					if (name != null)
					{
						if (name.equals(loadingFile))
						{
							// Broadcast loader generic error
							broadcastError();

							// Clear reference to current loading file
							loadingFile = "";
						}
					}
				}
			}

		}

		//endregion

	}

	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{

		//region BroadcastReceiver implementation

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Check if cache is selected
			final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.AUDIO_CACHE_FILENAME");
			// Events tagged with another cache file are still handled when the current map reports
			// the URL as ready (the checks below). Otherwise they are dropped.
			final boolean curr = ((name != null) && name.equals(currentFile));

			if ("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");

				//region Update downloader status and save to map
				if ((url != null) && (url.length() > 0) && (curr || cacheMap.isReady(url)))
				{
					final String path = intent.getStringExtra("com.qualelia.mcbruninho.extra.TO_PATH");
					cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
					// Pending downloads are also counted against activeCount in the CANCELLED and
					// ERROR branches, as well as through the updater receiver.
					addPendingDownload(url);

					// Broadcast downloader is running
					final Intent i = new Intent();
					i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
					i.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", path);

					broadcastManager.sendBroadcast(i);
				}
				//endregion
			}

			if ("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{// Check and notify downloader finished operation
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");

				//region Update downloaded path and broadcast status
				if ((url != null) && (url.length() > 0))
				{
					if (curr || cacheMap.isReady(url))
					{
						final String path = intent.getStringExtra("com.qualelia.mcbruninho.extra.TO_PATH");
						cacheMap.setSaved(url, true);
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

						final boolean autoplay = intent.getBooleanExtra("com.qualelia.mcbruninho.extra.AUTOPLAY", false);
						if (autoplay)
						{// Autoplay
							final PendingIntent pi = intent.getParcelableExtra("com.qualelia.mcbruninho.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (final PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Check if current file or pending download
						boolean dequeue = (curr || isPending(url));

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Broadcast download finished
						broadcastDownloaded(url, path);

						// Decrement active download counter
						if (dequeue)
						{
							--activeCount;
							// Clamped at zero so that extra finish events cannot push the counter
							// negative. When it reaches zero the current cache is saved if it
							// changed, and the foreground notification is removed.
							if (activeCount <= 0)
							{
								activeCount = 0;

								// Update cache maps when all downloads are finished
								saveCache();

								// Stop service and remove notification
								stopForeground(true);
							}
						}
					}

					//region Update cache and notify when using other cache
					if (!curr)
					{
						final String path = intent.getStringExtra("com.qualelia.mcbruninho.extra.TO_PATH");
						if ((name != null) && !name.isEmpty() &&
								(url != null) && !url.isEmpty() &&
								(path != null) && !path.isEmpty())
						{
							// Update cache in background
							final Intent i = new Intent("com.qualelia.mcbruninho.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								i.putExtras(intent.getExtras());
							i.putExtra("com.qualelia.mcbruninho.extra.AUDIO_CACHE_FILENAME", name);
							i.putExtra("com.qualelia.mcbruninho.extra.KEY", url);
							i.putExtra("com.qualelia.mcbruninho.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
					//endregion
				}
				//endregion
			}

			if ("com.qualelia.mcbruninho.FileDownloader.broadcast.PROGRESS".equals(action))
			{// Notify downloader progress using notification
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");

				//region Update downloaded path
				if ((url != null) && (url.length() > 0) && (curr || cacheMap.isReady(url)))
				{
					final long current = intent.getLongExtra("com.qualelia.mcbruninho.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.qualelia.mcbruninho.extra.TOTAL_BYTES", 0);
					String text = intent.getStringExtra("com.qualelia.mcbruninho.extra.TO_PATH");

					// Show only the file name of the target path
					String fileName = "";
					// Keeps only the part after the last '/', or after the last '\\' if there is
					// no '/'. For example, "/data/a/b.mp3" shows as "b.mp3", and a path with
					// neither separator is shown whole.
					if (text != null)
					{
						fileName = text;
						int pos = text.lastIndexOf('/');
						if (pos < 0)
							pos = text.lastIndexOf('\\');
						if (pos >= 0)
							fileName = text.substring(pos + 1);
					}

					// Reuses the single cached builder, so each progress event only replaces text
					// and progress on the same notification id used by startForeground.
					final Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)current, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				//endregion
			}

			//region Update downloader status and save to map
			if ("com.qualelia.mcbruninho.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");
				// A pending download of a cache that is no longer current is released too
				if ((url != null) && (url.length() > 0) && (curr || cacheMap.isReady(url) || isPending(url)))
				{
					if (curr || cacheMap.isReady(url))
						cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

					// Check if current file or pending download
					boolean dequeue = (curr || isPending(url));

					// Decrement active download counter
					if (dequeue)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Update cache maps when all downloads are finished
							saveCache();

							// Stop service and remove notification
							stopForeground(true);
						}
					}
				}
			}

			if ("com.qualelia.mcbruninho.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");
				// A pending download of a cache that is no longer current is released too
				if ((url != null) && (url.length() > 0) && (curr || cacheMap.isReady(url) || isPending(url)))
				{
					if (curr || cacheMap.isReady(url))
						cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);

					final String msg = intent.getStringExtra("com.qualelia.mcbruninho.extra.ERROR_MESSAGE");
					if ((msg != null) && (msg.length() > 0))
					{// Broadcast custom error message
						final Intent i = new Intent();
						i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.qualelia.mcbruninho.extra.ERROR_MESSAGE", msg);
						i.putExtra("com.qualelia.mcbruninho.extra.FILE", url);
						broadcastManager.sendBroadcast(i);
					}
					else
					{// Broadcast downloader generic error
						broadcastError();
					}

					// Check if current file or pending download
					boolean dequeue = (curr || isPending(url));

					// Decrement active download counter
					if (dequeue)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Update cache maps when all downloads are finished
							saveCache();

							// Stop service and remove notification
							stopForeground(true);
						}
					}
				}
			}
			//endregion

		}

		//endregion

	}

	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{

		//region BroadcastReceiver implementation

		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{// Update saved state
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					final String path = intent.getStringExtra("com.qualelia.mcbruninho.extra.PATH");

					final boolean autoplay = intent.getBooleanExtra("com.qualelia.mcbruninho.extra.AUTOPLAY", false);
					if (autoplay)
					{// Autoplay
						final PendingIntent pi = intent.getParcelableExtra("com.qualelia.mcbruninho.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (final PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Only updates that this service queued change activeCount. Others still
					// broadcast DOWNLOADED so listeners see the new state.
					if (isPending(url))
					{// Remove pending operation
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Notify download finished
						broadcastDownloaded(url, path);

						// Decrement active operations
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Update cache maps when all downloads are finished
							saveCache();

							// Stop service
							stopForeground(true);
						}
					}
					else
					{// Broadcast updated status
						broadcastDownloaded(url, path);
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{// Notify cancellation
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					if (isPending(url))
					{// Remove pending operation
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Decrement active operations
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Update cache maps when all downloads are finished
							saveCache();

							// Stop service
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{// Notify error
				final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					if (isPending(url))
					{// Remove pending operation
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Decrement active operations
						--activeCount;
						if (activeCount <= 0)
						{
							activeCount = 0;

							// Update cache maps when all downloads are finished
							saveCache();

							// Stop service
							stopForeground(true);
						}
					}
				}
			}

		}

		//endregion

	}

	//endregion


	//region Fields

	// Current player cache files
	private String currentFile = "";
	// Loaded by the saver receiver once the running save finishes, cancels or fails. Cleared
	// whenever it is handed to loadFile.
	private String nextFile = "";

	// Pending async operations
	private Set<String> pendingDownloads;

	// Empty string means no operation is running. Both are set in onCreate when their receivers
	// are registered, and reset in onDestroy.
	private String savingFile;
	private String loadingFile;

	// Last modified times
	private long lastChangeTime;
	private long lastSaveTime;

	// Broadcast manager for internal events
	LocalBroadcastManager broadcastManager;

	// All audio cache maps (key = cache file name)
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener()
	{
		@Override
		public void onDeleted(String name, String path, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(name, path);
				return;
			}

			broadcastErrorFor(name, getString(R.string.unable_to_delete_file, path));
		}
	};

	// Current audio cache map
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	private AudioCacheApi.ServiceListener statusListener = new AudioCacheApi.ServiceListener()
	{
		@Override
		public void onStatusChanged(final String name, final CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			// Broadcast status change
			final Intent i = new Intent();
			i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.qualelia.mcbruninho.extra.STATUS", status.name());
			i.putExtra("com.qualelia.mcbruninho.extra.FILE", name);
			broadcastManager.sendBroadcast(i);

			// Notify client listener, when not null
			if (clientListener != null)
				clientListener.onStatusChanged(name, status);
		}
	};

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Async operations count
	private int activeCount;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private AudioCacheApi.ServiceListener clientListener;

	//endregion


	//region Private methods

	public static void putCacheMap(final String name, final AudioCacheMap cacheMap)
	{
		// Empty or null keys are ignored. A null map removes the entry instead of storing null.
		if ((name != null) && (name.length() > 0))
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(name, cacheMap);
				else
					cacheMaps.remove(name);
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String name)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (cacheMaps != null)
				return cacheMaps.get(name);
		}
		return null;
	}

	private static void markNotFound(final Context context, final String name)
	{
		if ((name != null) && (name.length() > 0))
		{
			// Preferences file named after this class; the same file is read in preloadFile.
			final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}

	private void saveCache()
	{
		// Starts a save only when a status change is newer than the last confirmed save, and
		// always for currentFile.
		if (isCacheChanged())
		{
			// Update cache file
			startSaver(currentFile, cacheMap);
		}
	}

	private void startSaver(final String name, final AudioCacheMap cacheMap)
	{
		// A second request for a file that is already saving is dropped rather than queued.
		if (((name != null) && (name.length() > 0)) && (cacheMap != null) &&
				!name.equals(savingFile))
		{
			final Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The intent carries only the file name; the map itself is registered under that name
			// in cacheMaps before the saver starts.
			putCacheMap(name, cacheMap);

			i.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
			i.putExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", System.currentTimeMillis());
			savingFile = name;
			ContextCompat.startForegroundService(this, i);
		}
	}

	// With merge set, entries from the current map are merged into the stored map before it
	// becomes current. Without a stored map a fresh empty one is registered and filled in the
	// background by loadFile.
	private void selectCache(final String name, final boolean merge)
	{
		// Open cache file
		final AudioCacheMap map = getCacheMap(name);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(name, cacheMap);
			loadFile(name);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;

			if (merge)
			{
				if ((cacheMap != null) && (map != cacheMap))
					map.merge(cacheMap);
			}

			cacheMap = map;
		}

		// Set on both paths, so currentFile changes immediately even while the file is still
		// loading.
		currentFile = name;
	}

	private boolean isCacheChanged()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Channel id "audio_cache" must match the channel created in onCreate, or on Android O
			// and later the notification has no channel.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	private void startSave(final String name)
	{
		// Another cache than the current one is saved from its own map
		startSaver(name, currentFile.equals(name) ? cacheMap : getCacheMap(name));
	}

	private void addPendingDownload(final String url)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}

	//endregion


	//region Package-restricted methods

	final boolean isPending(final String url)
	{
		return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains(url));
	}

	final void loadFile(final String name)
	{
		// A load for the file already loading is not restarted. Empty or null names are ignored.
		if ((name != null) && (name.length() > 0) && !name.equals(loadingFile))
		{
			// Load cache file in background
			final Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
			loadingFile = name;
			startService(i);

			// A file loaded here no longer needs to wait as nextFile.
			if (name.equals(nextFile))
				nextFile = "";
		}
	}

	final void broadcastError()
	{
		// Broadcast generic error
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorFor(final String name, final String msg)
	{
		// Broadcast custom error message
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.ERROR_MESSAGE", msg);
		i.putExtra("com.qualelia.mcbruninho.extra.FILE", name);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(final String url, final String path)
	{
		// Broadcast download finished
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
		i.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(final String url, final String path)
	{
		// Notify file was deleted
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
		i.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(final String name)
	{
		// Notify cache was loaded
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(final String name)
	{
		// Notify cache operation was cancelled
		final Intent i = new Intent();
		i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
		broadcastManager.sendBroadcast(i);
	}

	public final boolean startDownload(final String url, final boolean forceDownload, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// Already queued URLs return true without touching activeCount or starting anything.
		if (isPending(url))
			return true;

		// Start forced foreground display notification and service if not done yet
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Every call that passes the pending check raises activeCount and enters the foreground
		// before the checks below; a call that starts no download lowers it again.
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);

		if ((cacheMap != null) && (url != null) && (url.length() > 0))
		{
			String path;
			// A cached path is reused only when the file still exists on disk and forceDownload is
			// false; otherwise the URL is downloaded again.
			if (!forceDownload && cacheMap.isInCache(url))
			{// From internal download folder
				path = cacheMap.getPath(url);
				final File file = new File(path);
				if (file.exists())
				{
					cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

					// Broadcast state update
					final Intent i = new Intent();
					i.setAction("com.qualelia.mcbruninho.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
					i.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);

					endUnstartedDownload();
					return true;
				}
			}

			// Start downloader
			if (NetworkChecker.isAvailable())
			{
				cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

				new File(cacheMap.getFolder()).mkdirs();
				path = cacheMap.createPath(url);
				cacheMap.setPath(url, path);

				// Start downloader
				final Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
				i.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", cacheMap.getPath(url));
				i.putExtra("com.qualelia.mcbruninho.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.qualelia.mcbruninho.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache that was current when it started; the receiver
				// compares this against currentFile when results arrive.
				i.putExtra("com.qualelia.mcbruninho.extra.AUDIO_CACHE_FILENAME", currentFile);
				i.putExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					i.putExtra("com.qualelia.mcbruninho.extra.AUTOPLAY_INTENT", autoplayIntent);
				// Existing files are not overwritten, and responses of type text/html are rejected
				// as audio.
				i.putExtra("com.qualelia.mcbruninho.extra.OVERWRITE", false);
				final ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				i.putStringArrayListExtra("com.qualelia.mcbruninho.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(i);

				addPendingDownload(url);

				return true;
			}
		}

		endUnstartedDownload();
		return false;
	}

	private void endUnstartedDownload()
	{
		// Decrement active download counter
		--activeCount;
		if (activeCount <= 0)
		{
			activeCount = 0;

			// Update cache maps when all downloads are finished
			saveCache();

			// Stop service and remove notification
			stopForeground(true);
		}
	}

	//endregion


	//region AudioCacheApi implementation

	public final boolean downloadFile(final String url)
	{
		return startDownload(url, false, false, null);
	}

	public final void cancelDownload(final String url)
	{
		if ((cacheMap != null) && (url != null) && (url.length() > 0))
		{
			final CacheItem.CacheStatus status = cacheMap.getStatus(url);
			if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
			{
				final Intent i = new Intent("com.qualelia.mcbruninho.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", url);
				i.putExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.qualelia.mcbruninho.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(i);
			}
		}
	}

	public final boolean deleteCachedFile(final String name)
	{
		// Returns false while offline, even for a file that exists locally.
		if ((cacheMap == null) || (name == null) || (name.length() <= 0) || !NetworkChecker.isAvailable() ||
				!cacheMap.isInCache(name))
			return false;

		final String path = cacheMap.getPath(name);
		if ((path != null) && (path.length() > 0))
		{
			final File file = new File(path);
			if (file.exists())
			{// Delete file, if it exists
				final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
				{
					@Override
					public void onResult(final boolean success)
					{
						if (success)
						{
							cacheMap.setSaved(name, false);
							cacheMap.setStatus(name, CacheItem.CacheStatus.READY);

							// Broadcast file deleted
							broadcastDeleted(name, path);
						}
						else // Broadcast file not deleted
							broadcastErrorFor(name, getString(R.string.unable_to_delete_file, path));
					}
				});
				task.execute(path);
			}
			else
			{
				cacheMap.setSaved(name, false);
				cacheMap.setStatus(name, CacheItem.CacheStatus.READY);
			}
		}

		// True also when the entry has no path, in which case nothing is changed.
		return true;
	}

	public final String getCachePath(final String name)
	{
		if (cacheMap != null)
			return cacheMap.getPath(name);
		return "";
	}

	public final boolean isInCache(final String name)
	{
		if (cacheMap != null)
			return cacheMap.isInCache(name);
		return false;
	}

	public final boolean isReady(final String url)
	{
		if (cacheMap != null)
			return cacheMap.isReady(url);
		return false;
	}

	public final CacheItem getItem(final String url)
	{
		if (cacheMap != null)
			return cacheMap.getItem(url);
		return CacheItem.empty();
	}

	public final void setStatus(final String url, final CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(url, status);
	}

	public final void setSaved(final String url, final boolean saved)
	{
		if (cacheMap != null)
			cacheMap.setSaved(url, saved);
	}

	public final void setProgress(final String url, final int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(url, progress);
	}

	public final void preloadFile(final String name)
	{
		if (name.length() > 0)
		{
			boolean notFound = false;

			// Check if previous attempt to load file failed
			if (name.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + name, false);
			}

			if (!notFound)
			{
				// Load file to merge and delete it, instead of selecting as current cache
				if (!name.equals(currentFile))
				{
					final Intent j = new Intent(this, AudioCacheLoader.class);
					j.putExtra("com.qualelia.mcbruninho.extra.FILENAME", name);
					j.putExtra("com.qualelia.mcbruninho.extra.MERGE_AND_DELETE", true);
					startService(j);
				}
			}
		}
	}

	public final void switchFile(final String name)
	{
		if (name.length() > 0)
		{
			if (cacheMap != null)
			{
				if (name.equals(currentFile))
					return;

				// First selection: opens at once and merges the map that was current until now
				// (the empty one from onCreate) into the stored map.
				if ((currentFile == null) || (currentFile.length() <= 0))
				{// Open file synchronously
					selectCache(name, true);
					return;
				}

				// Save updated cache to map
				putCacheMap(currentFile, cacheMap);

				// Update cache file on background
				startSave(currentFile);
			}

			// Open new cache file on background
			selectCache(name, false);
		}
	}

	//endregion


	//region Service implementation

	@Override
	public IBinder onBind(final Intent i)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.setContext(getApplicationContext());
		AudioCacheMap.setContext(getApplicationContext());

		// Android oreo notification channels
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			// Low importance, hidden on the lock screen, and no badge, lights or vibration.
			// Downloads show silently.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}

		// Create empty cache map
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;

		//region Regular downloads
		// Create cache update and save broadcast receivers
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.qualelia.mcbruninho.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.qualelia.mcbruninho.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.qualelia.mcbruninho.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		//endregion

		//region Cache saver
		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		//endregion

		//region Cache loader
		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		//endregion

		//region Cache updater
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.qualelia.mcbruninho.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
		//endregion
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();

		if (action.equals("com.qualelia.mcbruninho.AudioCache.action.SAVE_CACHE"))
		{// Save given or current cache
			String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");

			// Fall back to current cache file
			if (((name == null) || (name.length() <= 0)) && (currentFile != null) && (currentFile.length() > 0))
				name = currentFile;

			// With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
			// the last confirmed save.
			if (!intent.getBooleanExtra("com.qualelia.mcbruninho.extra.ONLY_IF_CHANGED", false) || isCacheChanged())
				startSave(name);
		}

		if (action.equals("com.qualelia.mcbruninho.AudioCache.action.LOAD_CACHE"))
		{// Load given or current cache
			String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");

			// Fall back to current cache file
			if (((name == null) || (name.length() <= 0)) && (currentFile != null) && (currentFile.length() > 0))
				name = currentFile;

			loadFile(name);
		}

		if (action.equals("com.qualelia.mcbruninho.AudioCache.action.DOWNLOAD"))
		{// Download and associate file
			startDownload(
					intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI")
					, intent.getBooleanExtra("com.qualelia.mcbruninho.extra.OVERWRITE", false)
					, intent.getBooleanExtra("com.qualelia.mcbruninho.extra.AUTOPLAY", false)
					, intent.getParcelableExtra("com.qualelia.mcbruninho.extra.AUTOPLAY_INTENT")
			);
		}

		if (action.equals("com.qualelia.mcbruninho.AudioCache.action.DELETE"))
		{// Delete cached file
			deleteCachedFile(intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI"));
		}

		// Don't recreate service after it's killed
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind for later bindings instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			// Unregister broadcast downloader listeners on destroy
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			// Unregister broadcast cache saver on destroy
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			// Unregister broadcast cache loader on destroy
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			// Unregister broadcast cache updater on destroy
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Receivers are already unregistered at this point, so this instance does not see the
		// result of this last save.
		if (isCacheChanged())
			saveCache();

		if (cacheMap != null)
		{
			// Avoid receiving notifications after killed
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	//endregion

}
