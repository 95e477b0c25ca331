/*
 * Failure runnable from Audio414965.createTrackInfoFailure. It holds only the screen, so no
 * trackInfo field and not showingTrackInfo changes, and only the toast reports the failure.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

final class Audio414965_TrackInfoFailure implements Runnable {
    final Audio414965 audio;

    Audio414965_TrackInfoFailure(final Audio414965 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed on failure too.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
