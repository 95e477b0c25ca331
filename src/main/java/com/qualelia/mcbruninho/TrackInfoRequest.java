/*
 * Fetches the page once per start() on a new named thread, parses it there, and posts the outcome
 * to the main looper in a single Runnable, so the callback never runs on the network thread. The
 * volatile cancelled flag is written by cancel() on the caller's thread and read only inside that
 * posted Runnable. A cancel before delivery therefore suppresses both callbacks, but it never
 * stops the network read already under way.
 */
package com.qualelia.mcbruninho;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (7.html beside the stream) of a stream server on a background thread. Its
 * body holds seven comma-separated fields: listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the current song. The callback runs on the main thread:
 * onTrackInfo with what the page says, or onError with the page (or the failure) and its code,
 * then onTrackInfo(null).
 */
public class TrackInfoRequest {

	public interface TrackInfoCallback {
		void onTrackInfo(TrackInfo info);

		void onError(String message, int code);
	}

	/** The page has no body. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -2;
	/** The body does not hold the status fields. */
	static final int ERROR_BAD_FIELDS = -3;

	private final String streamUrl;
	private final TrackInfoCallback callback;
	/**
	 * Bound to the main looper whatever thread builds the request, so the results posted from the
	 * worker thread run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	TrackInfoRequest(String streamUrl, TrackInfoCallback callback) {
		this.streamUrl = streamUrl;
		this.callback = callback;
	}

	void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request();
			}
		}, "TrackInfoRequest").start();
	}

	void cancel() {
		cancelled = true;
	}

	private void request() {
		TrackInfo info = null;
		String error = null;
		int code = 0;
		try {
			final String page = readPage(new URL(new URL(streamUrl), "7.html"));
			// The lowercased copy is used only to find the tags, so <BODY> matches as well; the
			// fields are cut from the original page.
			final String lower = page.toLowerCase(Locale.ROOT);
			final int start = lower.indexOf("<body>");
			final int end = lower.indexOf("</body>");
			// A missing </body> gives end -1, which is below any found start, so it takes this
			// branch too.
			if ((start < 0) || (end < start)) {
				error = page;
				code = ERROR_NOT_STATUS_PAGE;
			} else {
				// The +6 skips the six characters of "<body>". The limit of 7 keeps commas in the
				// song, so "1,1,5,100,1,128,Hi, there" gives the song "Hi, there".
				final String[] fields = page.substring(start + 6, end).split(",", 7);
				try {
					// A body with fewer than seven fields goes down the same bad-fields path as a
					// field that is not a number.
					if (fields.length < 7)
						throw new NumberFormatException();
					// The six numbers are only checked and then dropped; trim lets spaces around
					// the commas pass.
					for (int i = 0; i < 6; i++)
						Integer.parseInt(fields[i].trim());
					info = new TrackInfo(fields[6].trim());
				} catch (NumberFormatException e) {
					error = page;
					code = ERROR_BAD_FIELDS;
				}
			}
		} catch (IOException e) {
			// String.valueOf turns an exception with no message into the text "null", so onError
			// never gets a null message.
			error = String.valueOf(e.getMessage());
			code = ERROR_CONNECTION;
		}
		// Copied into finals because the anonymous Runnable can capture only effectively final
		// locals.
		final TrackInfo result = info;
		final String message = error;
		final int errorCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled)
					return;
				if (message != null)
					callback.onError(message, errorCode);
				callback.onTrackInfo(result);
			}
		});
	}

	private static String readPage(URL url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// For a status of 400 or above, getInputStream would throw, so the error body is read
			// instead and a 404 page becomes the error text. If there is no error stream, the body
			// is empty and request() reports ERROR_NOT_STATUS_PAGE.
			final InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				final byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) >= 0)
					out.write(buffer, 0, n);
				in.close();
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
