/*
 * Per-item track-info callback that AudioScreen gets from Audio409590.createTrackInfoCallback.
 */
package com.qualelia.mcbruninho;

/**
 * Passes fetched track info for the item to the owner; errors other than ERROR_BAD_FIELDS and
 * ERROR_NOT_STATUS_PAGE are dropped with no effect.
 */
final class Audio409590_TrackInfoCallback implements TrackInfoRequest.TrackInfoCallback {
    final Audio409590 owner;
    final AudioItem item;

    Audio409590_TrackInfoCallback(Audio409590 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The captured item travels with the result, and a success does not reset trackInfoError.
        this.owner.handleTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two errors are recorded.
        if(code != TrackInfoRequest.ERROR_BAD_FIELDS && code != TrackInfoRequest.ERROR_NOT_STATUS_PAGE) {
            return;
        }

        // Each matching error overwrites the last message; this class never clears it.
        this.owner.trackInfoError = message;
    }
}
