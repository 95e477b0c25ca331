/*
 * Listener built per item by Audio417255.createMetadataListener. onMetadata stops the track-info
 * request and fills the owner's fields from the captured item and any details. It then refreshes
 * the lines, prepares dialog id 2 and shows it.
 */
package com.qualelia.mcbruninho;

final class Audio417255_MetadataListener
  implements MetadataListener
{
  final Audio417255 owner;
  final AudioItem item;

  Audio417255_MetadataListener(Audio417255 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  /**
   * Null details blank artist, album and genre so values from an earlier track do not remain.
   * Dialog 3 is removed before dialog 2 is shown.
   */
  public final void onMetadata(TrackDetails details)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    this.owner.infoTitle = this.item.title;
    if (details != null)
    {
      this.owner.infoArtist = details.artist;
      this.owner.infoAlbum = details.album;
      this.owner.infoGenre = details.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    // The comment is cleared on both paths, so song text from setStreamInfo never lingers.
    this.owner.infoComment = "";
    this.owner.infoFileName = this.item.fileName;
    this.owner.updateTrackInfo();
    // trackInfoShown is raised after updateTrackInfo and before the dialog is prepared.
    this.owner.trackInfoShown = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
