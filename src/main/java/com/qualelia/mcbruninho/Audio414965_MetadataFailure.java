/*
 * Per-item fallback built by Audio414965.createMetadataFailure; run keeps only title and
 * description from the item, refreshes the lines and shows dialog id 2.
 */
package com.qualelia.mcbruninho;

final class Audio414965_MetadataFailure implements Runnable {
    final Audio414965 audio;
    final AudioItem item;

    Audio414965_MetadataFailure(final Audio414965 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no metadata is available: only the item's title and description are filled
        // in.
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoRequest();
        // The dialog is prepared here before the fields change, whereas the metadata listener
        // prepares it after updateTrackInfo.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // All other fields are blanked so nothing from a previous track remains.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // trackInfoShoutcast is emptied too, so song text from setStreamInfo does not show.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
