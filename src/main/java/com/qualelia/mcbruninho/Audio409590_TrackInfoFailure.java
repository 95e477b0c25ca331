/*
 * Failure runnable from Audio409590.createTrackInfoFailure. It holds only the screen, so it
 * changes no info field and leaves infoDialogPending untouched.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

final class Audio409590_TrackInfoFailure implements Runnable {
    final Audio409590 owner;

    Audio409590_TrackInfoFailure(Audio409590 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first, then shows a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
