/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras. downloadFile then resolves the target path, holds a WiFi lock and
 * hands the transfer to Downloader with a ProgressReporter listener. Cancel requests are matched
 * in onStartCommand on the main thread against the current URI and timestamp, and they set the
 * shared cancelled flags that the listener and onHandleIntent read. Each broadcast copies the
 * request's extras so that receivers can tell requests apart.
 */
package com.qualelia.mcbruninho;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set in onCreate. Every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the running download, kept in a field so that onStartCommand and onDestroy can
	 * set its cancelled flag.
	 */
	ProgressReporter progressReporter;
	/**
	 * These are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand reads them on the main thread to match a cancel request.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written file, or the existing file when overwrite is false. Returns null on
	 * missing arguments or an IOException, and broadcasts ERROR in the IOException case.
	 */
	private File downloadFile(final String fromUri, final String to, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {

		if ((fromUri == null) || (to == null))
			return null;

		File fileTo = new File(to);
		// For a directory target the file name is guessed from the URI, so a URI ending in a.pdf
		// saved to directory d becomes d/a.pdf.
		if (fileTo.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			fileTo = new File(fileTo, filename);
		}

		// Skips the download and the DOWNLOADING broadcast, but onHandleIntent still reports
		// DOWNLOADED for the existing file.
		if (!overwrite && fileTo.exists())
			return fileTo;

		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			// Keep the WiFi awake while the download runs
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				// The isHeld check there also covers an acquire that threw.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String destinationFilePath = fileTo.getAbsolutePath();
			final Intent startedIntent = new Intent();
			startedIntent.setAction("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADING");
			startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null)
				startedIntent.putExtras(sourceIntent.getExtras());
			startedIntent.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", fromUri);
			startedIntent.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", destinationFilePath);
			broadcastManager.sendBroadcast(startedIntent);
			// A fresh reporter is made for each download. The field lets the cancel paths reach
			// it.
			progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
			Downloader.download(fromUri, fileTo, acceptHeader, unacceptableMimeTypes, progressReporter);
			return fileTo;
		} catch (final IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), sourceIntent);
			return null;
		} finally {
			if (wifiLock != null)
				if (wifiLock.isHeld())
					wifiLock.release();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the running reporter, so the transfer sees the cancel at its
		// next progress report.
		cancelled = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is handled in onStartCommand; queued here it is no download
		if ("com.qualelia.mcbruninho.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", 0);
		final String to = intent.getStringExtra("com.qualelia.mcbruninho.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.qualelia.mcbruninho.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.qualelia.mcbruninho.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.qualelia.mcbruninho.extra.OVERWRITE", true);
		// A missing source or destination ends the request with an ERROR broadcast and no
		// download.
		if ((fromUri == null) || (to == null)) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File result = downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes first, so a download cancelled midway reports CANCELLED rather
		// than DOWNLOADED.
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else
			if (result != null) {
				final Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.qualelia.mcbruninho.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					downloadedIntent.putExtras(intent.getExtras());
				downloadedIntent.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.qualelia.mcbruninho.extra.TO_PATH", result.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadedIntent);
			}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.qualelia.mcbruninho.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.qualelia.mcbruninho.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.qualelia.mcbruninho.extra.TIMESTAMP", 0);
				// A cancel counts as recent when either timestamp is 0 or it is not older than the
				// running request. With the current download at 500, a cancel stamped 400 is
				// ignored, and one stamped 500 or 600 applies.
				final boolean recent = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
				// A cancel without FROM_URI stops whatever is running. Otherwise its URI must be
				// non-empty and equal to the current one.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && recent)) {
					cancelled = true;
					if (progressReporter != null)
						progressReporter.cancelled = true;
					// Reports the URI of the running download, not the one in the cancel request,
					// which may be null.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, cancels included, is passed on so that the superclass queues it for the
		// worker thread and returns its start mode.
		return super.onStartCommand(intent, flags, startId);

	}

	private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.qualelia.mcbruninho.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.qualelia.mcbruninho.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			intent.putExtras(sourceIntent.getExtras());
		intent.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", fromUri);
		intent.putExtra("com.qualelia.mcbruninho.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns Downloader callbacks into PROGRESS broadcasts and carries the cancel flag back to the
	 * download.
	 */
	private final class ProgressReporter implements Downloader.DownloadListener {

		ProgressReporter(final String fromUri, final Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;

		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total, but at least 2 MB. A 100 MB file gives 5 MB chunks. A
			// 10 MB file gives 524288 bytes, which is raised to 2097152. Before setTotalBytes the
			// total is 0, so the chunk is 2 MB.
			return Math.max((int) (totalBytes * 0.05), 2097152 /* 2 MB */);
		}

		@Override
		public final boolean reportProgress(final long byteCount) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.qualelia.mcbruninho.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					intent.putExtras(sourceIntent.getExtras());
				intent.putExtra("com.qualelia.mcbruninho.extra.FROM_URI", fromUri);
				intent.putExtra("com.qualelia.mcbruninho.extra.PROGRESS_BYTES", byteCount);
				intent.putExtra("com.qualelia.mcbruninho.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns true once cancelled, which also stops further PROGRESS broadcasts.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			// Until this is called, the total is 0 both in PROGRESS broadcasts and in
			// getChunkSize.
			this.totalBytes = totalBytes;
		}

	}

}
