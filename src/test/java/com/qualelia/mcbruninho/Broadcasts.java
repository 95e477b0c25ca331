/*
 * Registers itself with the LocalBroadcastManager when built and is never unregistered, so each
 * instance keeps recording for the rest of the test. Tests compare the short names from names() or
 * read extras from last().
 */
package com.qualelia.mcbruninho;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(Context context, String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Intents with no category still match this filter; the category only lets intents that
		// carry DEFAULT match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The actions received, each without the part up to its last dot. */
	List<String> names() {
		final List<String> names = new ArrayList<>();
		for (Intent intent : received)
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return names;
	}

	Intent last() {
		// Throws IndexOutOfBoundsException when nothing has been received, so call it only after a
		// wait.
		return received.get(received.size() - 1);
	}
}
