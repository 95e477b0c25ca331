/*
 * Per-item fallback built by Audio408597.createMetadataFailure; run writes straight into the
 * owner's package-private fields, refreshes the info lines and shows dialog id 2.
 */
package com.qualelia.mcbruninho;

/**
 * Fallback that shows the info dialog with only the item's title and description; the other fields
 * are cleared.
 */
final class Audio408597_MetadataFailure implements Runnable {
	final Audio408597 audio;
	final AudioItem audioItem;

	Audio408597_MetadataFailure(Audio408597 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoRequest();
		// Unlike the metadata listener, this prepares the dialog before the fields are rewritten.
		this.audio.prepareTrackInfoDialog();
		this.audio.infoTitle = this.audioItem.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.audioItem.description;
		this.audio.updateTrackInfo();
		this.audio.infoReady = true;
		this.audio.showDialog(2);
	}
}
