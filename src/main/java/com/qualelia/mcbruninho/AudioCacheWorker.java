/*
 * IntentService base that runs work for each queued intent on the service's worker thread and
 * always ends by sending one local broadcast. The action names the concrete class and the outcome,
 * and the broadcast carries all extras of the request, so receivers can match the reply to what
 * they asked for.
 */
package com.qualelia.mcbruninho;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the services that read and write cache files for AudioCacheService. Each intent ends in
 * one broadcast "com.qualelia.mcbruninho.[class].broadcast.[result]" that carries the intent's
 * extras: the result that work returns, ERROR when it throws, or CANCELLED when the service is
 * destroyed while it works.
 */
abstract class AudioCacheWorker extends IntentService {
	/** Saver and updater are started with startForegroundService, so they call startForeground. */
	private final boolean foreground;
	/**
	 * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	abstract String work(Intent intent) throws IOException;

	@Override
	public void onCreate() {
		super.onCreate();
		if (!foreground)
			return;
		final Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		// Foreground workers post this notification as soon as they are created.
		startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String result;
		try {
			result = work(intent);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// A service destroyed while working reports CANCELLED even when work succeeded.
		if (cancelled)
			result = "CANCELLED";
		// Example: AudioCacheSaver returning SAVED sends
		// com.qualelia.mcbruninho.AudioCacheSaver.broadcast.SAVED.
		final Intent i = new Intent("com.qualelia.mcbruninho." + getClass().getSimpleName() + ".broadcast." + result);
		// Receivers register their filters with CATEGORY_DEFAULT, which this category matches.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
