/*
 * Starts FileDownloader with intents and checks the sequence of local broadcasts it sends and the
 * files it leaves. Steps within a test clear the recorded broadcasts first, so each sequence
 * assertion sees only the step just run. awaitEnd waits for any ending broadcast: DOWNLOADED,
 * ERROR or CANCELLED.
 */
package com.qualelia.mcbruninho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.qualelia.mcbruninho.stubs.AndroidHost;
import com.qualelia.mcbruninho.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String EXTRA = "com.qualelia.mcbruninho.extra.";
	private static final String BROADCAST = "com.qualelia.mcbruninho.FileDownloader.broadcast.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private StubServer server;
	private Broadcasts results;

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		results = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
				BROADCAST + "CANCELLED", BROADCAST + "ERROR");
	}

	@After
	public void tearDown() {
		host.stopAll();
		server.stop();
	}

	private void download(String url, String to, String... unacceptable) {
		final Intent intent = new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url);
		if (to != null)
			intent.putExtra(EXTRA + "TO_PATH", to);
		// The list of unacceptable MIME types is sent on every intent, and it is empty when none
		// are given.
		intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
		context.startService(intent);
	}

	private void awaitEnd() {
		host.await("download end", () -> results.names().contains("DOWNLOADED") || results.names().contains("ERROR")
				|| results.names().contains("CANCELLED"));
	}

	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsIntoAFileAndIntoAFolder() throws Exception {
		final String url = StubServer.url("/audio/one.wav");
		final File file = new File(context.getFilesDir(), "saved.wav");
		download(url, file.getAbsolutePath());
		awaitEnd();
		// A successful download is expected to send exactly one PROGRESS between DOWNLOADING and
		// DOWNLOADED.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), results.names());
		// The final broadcast carries the path that was written.
		assertEquals(file.getAbsolutePath(), results.last().getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(served(url), Files.readAllBytes(file.toPath()));

		// Into a folder the file is named from the URL
		results.received.clear();
		final File folder = new File(context.getFilesDir(), "downloads");
		folder.mkdirs();
		download(url, folder.getAbsolutePath());
		awaitEnd();
		// Only the last broadcast is checked here, because the received list was cleared before
		// this download.
		assertEquals("DOWNLOADED", results.names().get(results.names().size() - 1));
		// Given a folder, the file takes the URL's last path segment as its name, here one.wav.
		assertArrayEquals(served(url), Files.readAllBytes(new File(folder, "one.wav").toPath()));
	}

	@Test
	public void refusedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
		// Without TO_PATH, the request is refused with the invalid-parameters message.
		download(StubServer.url("/audio/one.wav"), null);
		awaitEnd();
		assertEquals(context.getString(R.string.error_invalid_parameters), results.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));

		final File missing = new File(context.getFilesDir(), "missing.wav");
		results.received.clear();
		download(StubServer.url("/nothing/here.wav"), missing.getAbsolutePath());
		awaitEnd();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), results.names());
		// A 404 ends in ERROR with the status code in the message, and no file is created.
		assertTrue(results.last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(missing.exists());

		final File page = new File(context.getFilesDir(), "page.wav");
		results.received.clear();
		// The status page is served as text/html, which is listed as unacceptable, so the download
		// is refused by its type.
		download(StubServer.url("/radio/one/7.html"), page.getAbsolutePath(), "text/html");
		awaitEnd();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), results.names());
		assertTrue(results.last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(page.exists());
	}

	@Test
	public void cancelOfTheRunningUrlStopsItAndLeavesNoFile() throws Exception {
		final HeldResponse held = new HeldResponse();
		server.handle("/slow", held);
		final String url = StubServer.url("/slow");
		final File file = new File(context.getFilesDir(), "slow.wav");
		// A cancel while nothing runs does nothing
		context.startService(cancel(url));
		download(url, file.getAbsolutePath());
		// Waits until the first half of the held body has been sent, so the download is
		// mid-transfer when the cancel comes.
		host.await("request", () -> held.requested.getCount() == 0);

		context.startService(cancel(url));
		// Delivers the cancel while the server is still holding the second half.
		host.runStartedServices();
		held.released.countDown();
		// One CANCELLED as the cancel arrives, one as the download stops
		host.await("download stopped", () -> results.names().lastIndexOf("CANCELLED") > results.names().indexOf("CANCELLED"));
		assertFalse(results.names().contains("DOWNLOADED"));
		assertFalse(results.names().contains("ERROR"));
		// The partial file is removed when a download is cancelled.
		assertFalse(file.exists());
	}

	private Intent cancel(String url) {
		// The FROM_URI extra names which download the cancel is for.
		return new Intent("com.qualelia.mcbruninho.FileDownloader.action.CANCEL", null, context, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url);
	}
}
