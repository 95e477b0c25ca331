/*
 * Fallback built per item by Audio409590.createMetadataFailure; run keeps only title and
 * description from the item, blanks the rest, refreshes the lines and shows dialog id 2.
 */
package com.qualelia.mcbruninho;

final class Audio409590_MetadataFailure implements Runnable {
    final Audio409590 owner;
    final AudioItem item;

    Audio409590_MetadataFailure(Audio409590 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoRequest();
        this.owner.prepareTrackInfoDialog();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfo();
        // infoDialogPending is raised only after updateTrackInfo has run.
        this.owner.infoDialogPending = true;
        this.owner.showDialog(2);
    }
}
