/*
 * Launches each of the six screens that RunScreens finds as launcher intents, and checks what they
 * show through their track list, dialogs and toasts. setUp clears each screen's current playlist,
 * so a launch builds its list from its resource arrays rather than from an earlier test. Launched
 * controllers are kept so closeScreens can shut them down between screens. The stub server
 * supplies the streams' status pages.
 */
package com.qualelia.mcbruninho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.qualelia.mcbruninho.stubs.AndroidHost;
import com.qualelia.mcbruninho.stubs.RunScreens;
import com.qualelia.mcbruninho.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	private final AndroidHost host = new AndroidHost();
	private StubServer server;
	private List<Intent> launches;
	private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		launches = RunScreens.launcherIntents();
		// Exactly six launcher entries are expected; adding or removing a screen changes this
		// number.
		assertEquals(6, launches.size());
		for (Intent launch : launches)
			screenOf(launch).setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		closeScreens();
		host.stopAll();
		server.stop();
	}

	private static AudioScreen screenOf(Intent launch) throws Exception {
		// Builds a throwaway instance from the launch intent's class name, which needs a public
		// no-argument constructor, only to reach setCurrentPlaylist.
		return (AudioScreen) Class.forName(launch.getComponent().getClassName()).getConstructor().newInstance();
	}

	private String[] array(AudioScreen screen, String name) {
		// Resource names are the lowercased simple class name plus "_" plus the name, so class
		// Audio408597 and "titles" give audio408597_titles.
		final String key = screen.getClass().getSimpleName().toLowerCase() + "_" + name;
		return RuntimeEnvironment.getApplication().getResources().getStringArray(
				RuntimeEnvironment.getApplication().getResources().getIdentifier(key, "array", "com.qualelia.mcbruninho"));
	}

	/** Launches the screen and waits until it lists its tracks. */
	private AudioScreen launch(Intent intent) throws Exception {
		final ActivityController<? extends Activity> controller = RunScreens.launch(intent);
		launched.add(controller);
		final AudioScreen screen = (AudioScreen) controller.get();
		// The tracks arrive asynchronously, so the launch waits until the list is not empty.
		host.await("tracks of " + intent.getComponent(), () -> !RunScreens.shownTracks(screen).isEmpty());
		return screen;
	}

	private void closeScreens() {
		for (ActivityController<? extends Activity> controller : launched)
			controller.pause().stop().destroy();
		launched.clear();
	}

	private void tap(Activity screen, int track) {
		// The result is ignored; the call is made for its effect on the list before getChildAt,
		// which returns only attached children.
		RunScreens.shownTracks(screen);
		((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(track).performClick();
	}

	@Test
	public void eachScreenExpandsItsArraysFirstThenReadsTheSavedPlaylist() throws Exception {
		for (Intent intent : launches) {
			final AudioScreen first = launch(intent);
			final List<String> titles = Arrays.asList(array(first, "titles"));
			assertEquals(titles, RunScreens.shownTracks(first));
			// The window title is expected to come from the string <lowercased class name>_title.
			assertEquals(getString(first, "_title"), first.getTitle().toString());
			final String file = first.getClass().getSimpleName().toLowerCase() + "_playlist";
			// The playlist is expected to be saved under <lowercased class name>_playlist in the
			// app's files.
			host.await("saved playlist", () -> first.getFileStreamPath(file).exists());

			// The artwork takes the placeholder's 16:9 shape from its width
			final AspectRatioImageView artwork = first.findViewById(R.id.artwork);
			assertTrue(artwork.getWidth() > 0);
			// The height must be the width times 9/16 within one pixel, so a width of 320 expects
			// 180.
			assertEquals(artwork.getWidth() * 9 / 16.0, artwork.getHeight(), 1.0);

			// Once the list leaves the window it has dropped its adapter
			final RecyclerView list = first.findViewById(R.id.track_list);
			((ViewGroup) list.getParent()).removeView(list);
			assertNull(list.getAdapter());
			closeScreens();

			// Clearing the playlist before the second launch means its tracks can only come from
			// the saved file, which assertSame confirms through AudioService.loadedPlaylist.
			first.setCurrentPlaylist(null);
			final AudioScreen second = launch(intent);
			assertEquals(titles, RunScreens.shownTracks(second));
			assertSame(AudioService.loadedPlaylist, second.getCurrentPlaylist());
		}
	}

	private static String getString(AudioScreen screen, String suffix) {
		return screen.getString(screen.getResources().getIdentifier(
				screen.getClass().getSimpleName().toLowerCase() + suffix, "string", screen.getPackageName()));
	}

	@Test
	public void aTappedTrackShowsItsInfo() throws Exception {
		for (Intent intent : launches) {
			final AudioScreen screen = launch(intent);
			final String file = array(screen, "files")[0];
			// Entry 0 is a local file for the metadata check. Entry 1 is a stream whose second
			// path segment names the station, so /radio/one/... gives "one".
			final String station = Uri.parse(array(screen, "files")[1]).getPathSegments().get(1);
			final DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
			// Metadata registered on the shadow retriever for that data source is what the screen
			// reads when track 0 is tapped.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + station);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + station);

			tap(screen, 0);
			host.await("file info", () -> message() != null && message().contains("Album " + station));
			assertTrue(message().contains("Artist " + station));

			// The stub's status page for this station will report this song, which the stream
			// track's dialog must show.
			server.setSong(station, "Song of " + station);
			tap(screen, 1);
			host.await("stream info", () -> message().contains("Song of " + station));

			// "Nothing to see" splits into one field, fewer than seven, so TrackInfoRequest
			// reports ERROR_BAD_FIELDS and the screen shows a toast instead of a dialog.
			server.handle("/radio/" + station + "/7.html", exchange -> {
				final byte[] page = "<html><body>Nothing to see</body></html>".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			// Resetting means a toast from an earlier screen cannot end the wait.
			ShadowToast.reset();
			tap(screen, 1);
			host.await("toast", () -> ShadowToast.getLatestToast() != null);
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			closeScreens();
		}
	}

	private static String message() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null for a dismissed dialog too, so a wait passes only while a dialog is
		// showing.
		return ((dialog == null) || !dialog.isShowing()) ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
