/*
 * Listener built per item by Audio414427.createMetadataListener. onMetadata stops the track-info
 * request and fills the owner's fields from the captured item and any details. It then refreshes
 * the lines, prepares dialog id 2 and shows it.
 */
package com.qualelia.mcbruninho;

/**
 * Fills the track info fields from the metadata for the captured item, then removes dialog 3 and
 * shows dialog 2.
 */
final class Audio414427_MetadataListener implements MetadataListener
{
	
	Audio414427_MetadataListener(Audio414427 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
	
	@Override
	public final void onMetadata(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.infoTitle = item.title;
        // When there are no details, artist, album and genre become empty strings rather than
        // null.
        if(details != null)
        {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoGenre = details.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always emptied here, so song text set by setStreamInfo does not linger.
        owner.infoComment = "";
        // The sixth line takes the item's url, as Audio414427.setStreamInfo does.
        owner.infoUrl = item.url;
        owner.updateTrackInfo();
        // infoReady is set only after every info field is filled and before dialog 2 is requested.
        owner.infoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
	
	final Audio414427 owner;
    final AudioItem item;
}
