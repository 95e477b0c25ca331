package com.qualelia.mcbruninho;

/**
 * Fills the track info fields from the metadata for the captured item, then removes dialog 3 and
 * shows dialog 2.
 */
final class Audio414427_MetadataListener implements MetadataListener
{
	
	Audio414427_MetadataListener(Audio414427 audio414427, AudioItem audioitem)
    {
        this$0 = audio414427;
        item = audioitem;
    }
	
	@Override
	public final void onMetadata(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.infoTitle = item.title;
        // When there are no details, artist, album and genre become empty strings rather than
        // null.
        if(trackdetails != null)
        {
            this$0.infoArtist = trackdetails.artist;
            this$0.infoAlbum = trackdetails.album;
            this$0.infoGenre = trackdetails.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        this$0.updateTrackInfo();
        // infoReady is set only after every info field is filled and before dialog 2 is requested.
        this$0.infoReady = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
	
	final Audio414427 this$0;
    final AudioItem item;
}
