/*
 * Listener built per item by Audio414965.createMetadataListener. onMetadata stops the track-info
 * request and fills the owner's fields from the captured item and any details. It then refreshes
 * the lines with updateTrackInfo, prepares dialog id 2 and shows it.
 */
package com.qualelia.mcbruninho;

final class Audio414965_MetadataListener implements MetadataListener {
    final Audio414965 audio;
    final AudioItem item;

    Audio414965_MetadataListener(final Audio414965 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This field is cleared on both branches, so song text that setStreamInfo may have put
        // there does not carry over into a metadata view.
        this.audio.trackInfoShoutcast = "";
        // The sixth line is the item's description, as in setStreamInfo.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfo();
        // Set before showDialog so the dialog is built knowing track info is being shown.
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
