/*
 * Drives AudioCacheService under Robolectric through start intents and direct calls on the bound
 * service, and waits on the local broadcasts that Broadcasts records. AndroidHost runs the started
 * services and polls conditions. StubServer serves the audio, and HeldResponse at /slow.wav stalls
 * a download halfway so a test can switch or cancel while it runs. tearDown releases any held
 * response before it stops the services and the server, so no download thread stays blocked.
 */
package com.qualelia.mcbruninho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.qualelia.mcbruninho.AudioCache.action.";
	private static final String BROADCAST = "com.qualelia.mcbruninho.AudioCache.broadcast.";
	private static final String EXTRA = "com.qualelia.mcbruninho.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private AndroidHost host = new AndroidHost();
	private StubServer server;
	private Broadcasts results;
	private final HeldResponse held = new HeldResponse();

	@Before
	public void setUp() throws Exception {
		// cacheMaps is static, so it outlives service instances and tests; clearing it makes each
		// test start with no map in memory.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		server = new StubServer();
		server.handle("/slow.wav", held);
		results = new Broadcasts(context, BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
				BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
	}

	@After
	public void tearDown() {
		held.released.countDown();
		host.stopAll();
		server.stop();
	}

	/** Starts the service as Android does and binds to it through its ServiceBinder. */
	@SuppressWarnings("unchecked")
	private AudioCacheService start() {
		final Intent intent = new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class);
		context.startService(intent);
		// The binder comes from the instance the host started, so direct API calls and later
		// intents reach the same service object.
		host.runStartedServices();
		return ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(intent)).getService();
	}

	private void send(String action, String url) {
		context.startService(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
	}

	private void sendFile(String action, String name) {
		context.startService(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", name));
	}

	/**
	 * The count is taken when this is called, so only a broadcast of that name that arrives
	 * afterwards ends the wait. For example, with one DOWNLOADED already recorded, it waits for a
	 * second one.
	 */
	private void await(String name) {
		final int count = Collections.frequency(results.names(), name);
		host.await(name, () -> Collections.frequency(results.names(), name) > count);
	}

	/**
	 * The count is taken before the action runs, so a broadcast the action causes straight away is
	 * still counted as new.
	 */
	private void awaitAfter(String name, Runnable action) {
		final int count = Collections.frequency(results.names(), name);
		action.run();
		host.await(name, () -> Collections.frequency(results.names(), name) > count);
	}

	/**
	 * Reads what the stub server sends for the URL, to compare it byte for byte with the cached
	 * file.
	 */
	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadsKeepsAndDeletesAFile() throws Exception {
		final AudioCacheService api = start();
		final String url = StubServer.url("/audio/cached.wav");
		awaitAfter("DOWNLOADED", () -> send("DOWNLOAD", url));
		assertTrue(api.isInCache(url));
		final File file = new File(api.getCachePath(url));
		assertArrayEquals(served(url), Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem(url).status);

		// A second download of a cached URL is expected to answer ALREADY_IN_CACHE, turn the item
		// READY and leave the service out of the foreground.
		awaitAfter("ALREADY_IN_CACHE", () -> send("DOWNLOAD", url));
		assertEquals(CacheItem.CacheStatus.READY, api.getItem(url).status);
		assertTrue(shadowOf(api).isForegroundStopped());

		awaitAfter("DELETED", () -> send("DELETE", url));
		assertFalse(file.exists());
		assertFalse(api.isInCache(url));
	}

	@Test
	public void cachesAreSavedLoadedSwitchedAndMergedByName() throws Exception {
		AudioCacheService api = start();
		final String first = StubServer.url("/audio/first.wav");
		final String second = StubServer.url("/audio/second.wav");
		// No cacheA file exists yet, so this switch is expected to report ERROR, and the following
		// download and save create that file.
		awaitAfter("ERROR", () -> api.switchFile("cacheA"));
		awaitAfter("DOWNLOADED", () -> send("DOWNLOAD", first));
		awaitAfter("SAVED", () -> send("SAVE_CACHE", null));

		// A new instance, with no map in memory, reads the saved file
		host.stopAll();
		host = new AndroidHost();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		final AudioCacheService restarted = start();
		awaitAfter("LOADED", () -> restarted.switchFile("cacheA"));
		// A LOAD_CACHE with no name reloads the current cache, which is cacheA after the switch.
		awaitAfter("LOADED", () -> send("LOAD_CACHE", null));
		assertTrue(restarted.isInCache(first));

		// cacheB has no file, so the switch reports ERROR and leaves a map in which the first URL
		// is not cached.
		awaitAfter("ERROR", () -> restarted.switchFile("cacheB"));
		assertFalse(restarted.isInCache(first));
		awaitAfter("DOWNLOADED", () -> send("DOWNLOAD", second));
		// Cache A saved by name while B is current keeps its own map
		awaitAfter("SAVED", () -> sendFile("SAVE_CACHE", "cacheA"));
		// Reading the file directly shows that only A's own entries were written, not those of the
		// current cache B.
		assertFalse(AudioCacheMap.read(context.getFileStreamPath("cacheA")).isInCache(second));
		// Leaving B for A is awaited on SAVED, after which A's map is current again and holds only
		// the first URL.
		awaitAfter("SAVED", () -> restarted.switchFile("cacheA"));
		assertTrue(restarted.isInCache(first));
		assertFalse(restarted.isInCache(second));

		// A cache that is not the current one can be loaded by name, and again
		awaitAfter("LOADED", () -> sendFile("LOAD_CACHE", "cacheB"));
		awaitAfter("LOADED", () -> sendFile("LOAD_CACHE", "cacheB"));
		// Loading B by name does not make it current: its URL is still absent from the current
		// map.
		assertFalse(restarted.isInCache(second));

		// Preloading the saved cache B merges it into A and deletes its file
		assertTrue(context.getFileStreamPath("cacheB").exists());
		awaitAfter("LOADED", () -> restarted.preloadFile("cacheB"));
		assertTrue(restarted.isInCache(first));
		assertTrue(restarted.isInCache(second));
		// The file's removal is awaited on its own, as it need not be done when LOADED arrives.
		host.await("cache file B deleted", () -> !context.getFileStreamPath("cacheB").exists());
	}

	@Test
	public void aDownloadTaggedWithAnotherCacheIsWrittenToItsFile() throws Exception {
		final AudioCacheService api = start();
		final String url = StubServer.url("/slow.wav");
		awaitAfter("ERROR", () -> api.switchFile("cacheA"));
		send("DOWNLOAD", url);
		// Waits until HeldResponse has sent its first half, so the download is mid-transfer when
		// the switch happens.
		host.await("request", () -> held.requested.getCount() == 0);
		// The download was started while cacheA was current. Its result is expected in A's file,
		// not in cacheC's current map.
		awaitAfter("SAVED", () -> api.switchFile("cacheC"));
		held.released.countDown();
		await("DOWNLOADED");
		assertTrue(AudioCacheMap.read(context.getFileStreamPath("cacheA")).isInCache(url));
		assertFalse(api.isInCache(url));
	}

	@Test
	public void aDownloadCancelledAfterASwitchIsReleased() throws Exception {
		final AudioCacheService api = start();
		final String url = StubServer.url("/slow.wav");
		awaitAfter("ERROR", () -> api.switchFile("cacheA"));
		send("DOWNLOAD", url);
		// Both the server request and the DOWNLOADING status are required, so the cancel targets a
		// download that is really running.
		host.await("download running", () -> (held.requested.getCount() == 0) && (api.getItem(url).status == CacheItem.CacheStatus.DOWNLOADING));
		api.cancelDownload(url);
		// The cancel reaches the downloader after the service switched to another cache
		api.switchFile("cacheC");
		// Releasing the rest of the body only now lets the downloader finish reading after both
		// the cancel and the switch.
		held.released.countDown();
		host.await("download stopped", () -> !api.isPending(url));
		assertTrue(shadowOf(api).isForegroundStopped());
	}

	@Test
	public void cancelDownloadEndsCancelled() throws Exception {
		final AudioCacheService api = start();
		final String url = StubServer.url("/slow.wav");
		send("DOWNLOAD", url);
		host.await("download running", () -> (held.requested.getCount() == 0) && (api.getItem(url).status == CacheItem.CacheStatus.DOWNLOADING));
		api.cancelDownload(url);
		// Runs any service start that cancelDownload queued, before the held bytes are released.
		host.runStartedServices();
		held.released.countDown();
		// Done once FileDownloader has stopped and its partial file is gone.
		host.await("download stopped", () -> host.service(FileDownloader.class) == null
				&& !new File(api.getCachePath(url)).exists());
		assertEquals(CacheItem.CacheStatus.CANCELLED, api.getItem(url).status);
		assertFalse(results.names().contains("DOWNLOADED"));
	}
}
