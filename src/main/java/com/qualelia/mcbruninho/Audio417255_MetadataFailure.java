/*
 * Per-item fallback built by Audio417255.createMetadataFailure. Its run method implements
 * Runnable.run even without an @Override annotation, and it ends by showing dialog id 2.
 */
package com.qualelia.mcbruninho;

final class Audio417255_MetadataFailure
  implements Runnable
{
  final Audio417255 owner;
  final AudioItem item;

  Audio417255_MetadataFailure(Audio417255 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  /**
   * Fills only title and file name and blanks the other fields, so stale values from an earlier
   * track never show.
   */
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    // The dialog is prepared before the fields change, whereas the metadata listener prepares it
    // after updateTrackInfo.
    this.owner.prepareTrackInfoDialog();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoFileName = this.item.fileName;
    this.owner.updateTrackInfo();
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
