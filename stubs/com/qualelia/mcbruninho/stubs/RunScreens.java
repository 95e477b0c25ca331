/*
 * The run command (README): starts the stub server, then launches each of the app's launcher
 * screens in its host, Robolectric, as Android launches them from the launcher, and prints what
 * each shows: its title and its track list.
 */
package com.qualelia.mcbruninho.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.qualelia.mcbruninho.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each launcher screen is built with setup(). await then runs started services and the main looper
 * until the screen's list has rows, and only then are the title and rows printed. The finally
 * block destroys the services and stops the server, even when a screen fails or times out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScreens {

	/** The intents that the launcher starts the app's screens with. */
	public static List<Intent> launcherIntents() {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<Intent> intents = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			intents.add(new Intent(main).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		return intents;
	}

	public static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The track titles that the screen's list shows. */
	public static List<String> shownTracks(Activity screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		final RecyclerView list = screen.findViewById(R.id.track_list);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		return titles;
	}

	@Test
	public void run() throws Exception {
		final StubServer server = new StubServer();
		final AndroidHost host = new AndroidHost();
		try {
			for (Intent intent : launcherIntents()) {
				final Activity screen = launch(intent).get();
				host.await(intent.getComponent().getShortClassName() + " tracks", () -> !shownTracks(screen).isEmpty());
				System.out.println(screen.getTitle());
				for (String title : shownTracks(screen))
					System.out.println("  " + title);
			}
		} finally {
			host.stopAll();
			server.stop();
		}
	}
}
