/*
 * Failure runnable from Audio408601.createTrackInfoFailure. It captures only the screen, so it
 * changes no info field and leaves infoDialogPending as it was.
 */
package com.qualelia.mcbruninho;

import android.widget.Toast;

final class Audio408601_TrackInfoFailure implements Runnable {
    final Audio408601 owner;

    Audio408601_TrackInfoFailure(Audio408601 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first, then shows a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
