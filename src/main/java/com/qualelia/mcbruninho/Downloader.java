/*
 * Streams an HTTP response into a file. The status code and content type are checked before
 * anything is written, progress is reported every getChunkSize bytes, and the listener can stop
 * the download at any report.
 */
package com.qualelia.mcbruninho;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection. A download that fails or is stopped by its
 * listener leaves no file behind.
 */
public final class Downloader {

	public interface DownloadListener {
		void setTotalBytes(long totalBytes);

		int getChunkSize();

		/** Returns true to stop the download. */
		boolean reportProgress(long byteCount);
	}

	private Downloader() {
	}

	/**
	 * @throws IOException with the reason as its message: a connection failure, an HTTP error
	 * status, an unacceptable content type, or a failed write
	 */
	public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Without an acceptHeader, the connection's default Accept header is sent.
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			// Any status of 400 or more fails before the file is opened, so nothing is written.
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			final String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", which is then looked up
				// in unacceptableMimeTypes.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
			}
			// An unknown length (-1) is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				final byte[] buffer = new byte[8192];
				long count = 0;
				// Example with a chunk size of 100000 and 8192-byte reads: the first report comes
				// at 106496 bytes and the next is due at 206496 or more.
				long nextReport = listener.getChunkSize();
				int n;
				// stopped is tested before every read, so a true from reportProgress ends the loop
				// without reading further.
				while (!stopped && ((n = in.read(buffer)) >= 0)) {
					out.write(buffer, 0, n);
					count += n;
					if (count >= nextReport) {
						nextReport = count + listener.getChunkSize();
						stopped = listener.reportProgress(count);
					}
				}
				// A final report with the total count is sent after the last read, unless the
				// listener has already stopped the download.
				if (!stopped)
					stopped = listener.reportProgress(count);
			} catch (IOException e) {
				// Deletes the partial file on any read or write error, and the IOException is
				// still thrown.
				to.delete();
				throw e;
			}
			// A stopped download returns normally, but its file has been deleted.
			if (stopped)
				to.delete();
		} finally {
			connection.disconnect();
		}
	}
}
