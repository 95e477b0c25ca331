/*
 * Per-item callback that AudioScreen gets from Audio414965.createTrackInfoCallback. A success goes
 * to handleTrackInfo, and selected errors keep their text on the owner.
 */
package com.qualelia.mcbruninho;

final class Audio414965_TrackInfoCallback implements TrackInfoRequest.TrackInfoCallback {
    final Audio414965 audio;
    final AudioItem item;

    Audio414965_TrackInfoCallback(final Audio414965 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes leave it
        // unchanged.
        if (errCode == TrackInfoRequest.ERROR_BAD_FIELDS || errCode == TrackInfoRequest.ERROR_NOT_STATUS_PAGE) {
            // Each matching error overwrites the last stored text; nothing in this class clears
            // it.
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Track info found; it is handed to the activity with the item it was requested for.
        this.audio.handleTrackInfo(this.item, info);
    }
}
