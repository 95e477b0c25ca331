/*
 * Per-item callback built by Audio408597.createTrackInfoCallback; a result goes to the owner's
 * handleTrackInfo with the captured item, and some errors store their message on the owner.
 */
package com.qualelia.mcbruninho;

final class Audio408597_TrackInfoCallback implements TrackInfoRequest.TrackInfoCallback {
	final Audio408597 audio;
	final AudioItem audioItem;

	Audio408597_TrackInfoCallback(Audio408597 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.handleTrackInfo(this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only status codes -1 and -3 record the message as infoError; all others are ignored.
		switch (code) {
		case TrackInfoRequest.ERROR_NOT_STATUS_PAGE: /* fall through */
		case TrackInfoRequest.ERROR_BAD_FIELDS:
			this.audio.infoError = message;
		// Nothing here ever clears infoError, so a stored message stays until it is overwritten.
		default:
			return;
		}
	}
}
