/*
 * Per-item fallback built by Audio414427.createMetadataFailure; run blanks artist, album, genre
 * and comment, refreshes the lines and shows dialog id 2.
 */
package com.qualelia.mcbruninho;

/**
 * Shows info with only the title and url known and every other field empty. Unlike
 * Audio414427_MetadataListener, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio414427_MetadataFailure implements Runnable
{
	
	Audio414427_MetadataFailure(Audio414427 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
	
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.updateTrackInfo();
        // infoReady becomes true only after updateTrackInfo has run.
        owner.infoReady = true;
        owner.showDialog(2);
    }
	
	/**
	 * These fields are declared after the methods, which Java allows; the constructor assigns each
	 * final field exactly once.
	 */
	final Audio414427 owner;
    final AudioItem item;
}
