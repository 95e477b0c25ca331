package com.qualelia.mcbruninho;

/**
 * Shows info with only the title and url known and every other field empty. Unlike
 * Audio414427_MetadataListener, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio414427_MetadataFailure implements Runnable
{
	
	Audio414427_MetadataFailure(Audio414427 audio414427, AudioItem audioitem)
    {
        this$0 = audio414427;
        item = audioitem;
    }
	
	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.prepareTrackInfoDialog();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        this$0.updateTrackInfo();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
	
	final Audio414427 this$0;
    final AudioItem item;
}
