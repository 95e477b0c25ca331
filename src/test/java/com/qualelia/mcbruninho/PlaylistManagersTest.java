/*
 * Exercises the six Audio<number>_PlaylistManager services, which are reached only by reflection:
 * classes are found by name and their static methods are called by name. Each step starts an
 * intent and waits, through a fresh Broadcasts, for a given number of results. It then checks the
 * manager's current playlist and the playlists that AudioService holds. That state carries over
 * from step to step and screen to screen, so each step sets the current playlist it needs first.
 */
package com.qualelia.mcbruninho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualelia.mcbruninho.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * These numbers build the class, action, extra-free prefix and resource names for each
	 * manager.
	 */
	private static final String[] SCREENS = { "408597", "408601", "409590", "414427", "414965", "417255" };
	private static final String EXTRA = "com.qualelia.mcbruninho.PlaylistManager.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private AndroidHost host = new AndroidHost();

	private static Class<?> manager(String screen) throws ClassNotFoundException {
		// For example, "408597" names com.qualelia.mcbruninho.Audio408597_PlaylistManager.
		return Class.forName("com.qualelia.mcbruninho.Audio" + screen + "_PlaylistManager");
	}

	/**
	 * The first declared method with the name is used, so overloads are not told apart. The null
	 * receiver means only static methods work.
	 */
	private static Object call(String screen, String method, Object... args) throws Exception {
		for (Method m : manager(screen).getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static String prefix(String screen) {
		// The action and broadcast prefix uses a dot where the class name uses an underscore:
		// Audio408597.PlaylistManager. against Audio408597_PlaylistManager.
		return "com.qualelia.mcbruninho.Audio" + screen + ".PlaylistManager.";
	}

	private int array(String screen, String name) {
		// Gives the id of a resource such as audio408597_titles, or 0 if there is none.
		return context.getResources().getIdentifier("audio" + screen + "_" + name, "array", context.getPackageName());
	}

	/** Starts intent as a new start of its service and waits until it has broadcast count results. */
	private Broadcasts run(String screen, Intent intent, int count) {
		final String p = prefix(screen) + "broadcast.";
		final Broadcasts results = new Broadcasts(context, p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED",
				p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED", p + "ERROR");
		context.startService(intent);
		// Waits for at least count results of any kind; a new receiver per run means only this
		// start's results are counted.
		host.await(intent.getAction(), () -> results.received.size() >= count);
		return results;
	}

	private Intent load(String screen, String fileName) throws Exception {
		final Intent intent = new Intent(prefix(screen) + "action.LOAD", null, context, manager(screen));
		return intent.putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandAndSave(String screen, String fileName) throws Exception {
		// The manager is given resource ids and reads the arrays itself. Saving after expanding
		// makes one start answer with two broadcasts.
		return new Intent(prefix(screen) + "action.EXPAND", null, context, manager(screen))
				.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "track_types"))
				.putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static List<String> titles(Playlist playlist) {
		final List<String> titles = new ArrayList<>();
		for (AudioItem item : playlist.tracks)
			titles.add(item.title);
		return titles;
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		for (String screen : SCREENS) {
			final String file = "playlist" + screen;
			// Expanding needs a current playlist; its id must survive the expansion.
			call(screen, "setCurrentPlaylist", new Playlist("id" + screen, "Title " + screen));
			assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, expandAndSave(screen, file), 2).names());
			final Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist");
			assertEquals(Arrays.asList(context.getResources().getStringArray(array(screen, "titles"))), titles(expanded));
			assertEquals("id" + screen, expanded.id);
			// AudioService.expandedPlaylist must be the very object the manager now holds.
			assertSame(screen, expanded, AudioService.expandedPlaylist);

			// A new service instance reads the saved file
			call(screen, "setCurrentPlaylist", (Playlist) null);
			host.stopAll();
			host = new AndroidHost();
			final Broadcasts loaded = run(screen, (Intent) call(screen, "createLoadIntent", context, file), 1);
			assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), loaded.names());
			final Playlist read = (Playlist) call(screen, "getCurrentPlaylist");
			assertEquals(titles(expanded), titles(read));
			// The stream URL and track type of entry 1 must survive the round trip through the
			// file.
			assertEquals(expanded.tracks.get(1).url, read.tracks.get(1).url);
			assertEquals("stream", read.tracks.get(1).trackType);
			assertSame(read, AudioService.loadedPlaylist);

			// An empty file name is reported as an ERROR with status ERROR_LOADING.
			final Broadcasts noName = run(screen, load(screen, ""), 1);
			assertEquals(Arrays.asList("ERROR"), noName.names());
			assertEquals("ERROR_LOADING", noName.last().getStringExtra(EXTRA + "STATUS"));

			// Without a max age a load takes files up to a day old
			context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
			final Broadcasts stale = run(screen, load(screen, file), 1);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), stale.names());
			assertEquals("STALE", stale.last().getStringExtra(EXTRA + "STATUS"));
			// ...and createLoadIntent's max age 0 takes any age
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(screen, (Intent) call(screen, "createLoadIntent", context, file), 1).names());
		}
	}

	@Test
	public void missingUnreadableAndCancelledLoadsAreReported() throws Exception {
		// This file, written once into the app's files, is shared by all six managers as the
		// unreadable case.
		try (FileOutputStream out = context.openFileOutput("broken", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		for (String screen : SCREENS) {
			final Broadcasts missing = run(screen, load(screen, "missing"), 1);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), missing.names());
			assertEquals(screen, "NOT_FOUND", missing.last().getStringExtra(EXTRA + "STATUS"));

			final Broadcasts broken = run(screen, load(screen, "broken"), 1);
			assertEquals(screen, "ERROR_LOADING", broken.last().getStringExtra(EXTRA + "STATUS"));

			// A cancel reaches the instance while it works; the load it was running is cancelled
			final IntentService service = (IntentService) Robolectric.buildService(manager(screen).asSubclass(IntentService.class)).create().get();
			final Broadcasts cancelled = new Broadcasts(context, prefix(screen) + "broadcast.ERROR");
			service.onStartCommand(new Intent(prefix(screen) + "action.CANCEL", null, context, manager(screen)), 0, 1);
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, load(screen, "missing")));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screen, "CANCELLED_LOADING", cancelled.last().getStringExtra(EXTRA + "STATUS"));

			// ...and an EXPAND it handles after the cancel reports only that
			call(screen, "setCurrentPlaylist", new Playlist("id" + screen, "Title " + screen));
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, expandAndSave(screen, "none")));
			shadowOf(Looper.getMainLooper()).idle();
			// The cancelled load and the later expand each send one ERROR, and the expand's status
			// is CANCELLED_EXPANDING.
			assertEquals(screen, Arrays.asList("ERROR", "ERROR"), cancelled.names());
			assertEquals(screen, "CANCELLED_EXPANDING", cancelled.last().getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandWithoutCurrentPlaylistFails() throws Exception {
		for (String screen : SCREENS) {
			// With no current playlist, EXPAND has nothing to fill and must report
			// ERROR_EXPANDING.
			call(screen, "setCurrentPlaylist", (Playlist) null);
			final Broadcasts failed = run(screen, expandAndSave(screen, "none"), 1);
			assertEquals(Arrays.asList("ERROR"), failed.names());
			assertEquals(screen, "ERROR_EXPANDING", failed.last().getStringExtra(EXTRA + "STATUS"));
		}
	}
}
