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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
