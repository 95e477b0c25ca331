/*
 * Activity screen that ties one playlist, held statically by Audio408597_PlaylistManager, to the
 * playback and track-info flow inherited from AudioScreen. The constructor hands the base class
 * four resource arrays, a preferences key and the manager's action prefix and class. Each create*
 * factory returns a new callback bound to this screen and one item, and those callbacks write
 * straight into the package-private info fields below. updateTrackInfo then passes all six fields
 * to setTrackInfoLines in a fixed order.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 408597: its playlist from Audio408597_PlaylistManager, and track info in the fields that its
 * callbacks Audio408597_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio408597 extends AudioScreen {
	String infoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoReady;

	public Audio408597() {
		super(R.string.audio408597_playlist_id, R.string.audio408597_title,
				new int[] { R.array.audio408597_files, R.array.audio408597_titles, R.array.audio408597_descriptions, R.array.audio408597_track_types },
				"audio408597_playlist", Audio408597_PlaylistManager.getActionPrefix(), Audio408597_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio408597_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio408597_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio408597_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio408597_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio408597_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio408597_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio408597_TrackInfoFailure(this);
	}

	/**
	 * For a stream, the fetched song text fills the comment slot and artist, album and year are
	 * blanked. info must be non-null, because info.song is read without a check.
	 */
	@Override
	void setStreamInfo(AudioItem item, TrackInfo info) {
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoComment = info.song;
		infoDescription = item.description;
		infoReady = true;
	}

	@Override
	void updateTrackInfo() {
		setTrackInfoLines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}
}
