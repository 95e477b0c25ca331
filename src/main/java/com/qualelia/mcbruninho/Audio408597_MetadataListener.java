/*
 * Per-item listener built by Audio408597.createMetadataListener: onMetadata closes dialog id 3 and
 * fills the owner's info fields from the captured item and any details. It then refreshes the
 * lines, prepares dialog id 2 and shows it.
 */
package com.qualelia.mcbruninho;

final class Audio408597_MetadataListener implements MetadataListener {
	final Audio408597 audio;
	final AudioItem audioItem;

	Audio408597_MetadataListener(Audio408597 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackDetails info) {
		// Null details still show the info dialog, with empty artist, album and year.
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		this.audio.infoTitle = this.audioItem.title;
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		// The comment slot is always cleared, so song text left by setStreamInfo never carries
		// into this view.
		this.audio.infoComment = "";
		this.audio.infoDescription = this.audioItem.description;
		this.audio.updateTrackInfo();
		// infoReady is set after the fields are filled and before dialog 2 is prepared and shown.
		this.audio.infoReady = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
