/*
 * Runnable from Audio408597.createTrackInfoFailure that closes dialog id 3 and shows a long toast;
 * it changes no info field and does not touch infoReady.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

final class Audio408597_TrackInfoFailure implements Runnable {
	final Audio408597 audio;

	Audio408597_TrackInfoFailure(Audio408597 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
