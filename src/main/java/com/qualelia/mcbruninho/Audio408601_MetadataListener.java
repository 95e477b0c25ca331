/*
 * Per-item listener built by Audio408601.createMetadataListener. onMetadata closes dialog id 3 and
 * stops the track-info request. It copies title and description from the item and artist, album
 * and genre from the details, then refreshes the lines and shows dialog id 2.
 */
package com.qualelia.mcbruninho;

final class Audio408601_MetadataListener implements MetadataListener {
    final Audio408601 owner;
    final AudioItem item;

    Audio408601_MetadataListener(Audio408601 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackDetails details) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoRequest();
        this.owner.infoTitle = this.item.title;
        // Without details the three fields become empty strings, so values from an earlier track
        // do not remain.
        if(details != null) {
            this.owner.infoArtist = details.artist;
            this.owner.infoAlbum = details.album;
            this.owner.infoGenre = details.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfo();
        // The pending flag is set before dialog 2 is requested.
        this.owner.infoDialogPending = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
