/*
 * Activity screen for one playlist, kept statically by Audio414427_PlaylistManager and driven by
 * the playback and track-info flow of AudioScreen. Each factory returns a new callback bound to
 * this screen and, except the track-info failure, to one item; these callbacks write the
 * package-private fields directly. Here the sixth info line is the item's url. updateTrackInfo
 * passes title, artist, album, genre, comment and url to setTrackInfoLines in that order.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 414427: its playlist from Audio414427_PlaylistManager, and track info in the fields that its
 * callbacks Audio414427_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio414427 extends AudioScreen {
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean infoReady;

	public Audio414427() {
		super(R.string.audio414427_playlist_id, R.string.audio414427_title,
				new int[] { R.array.audio414427_files, R.array.audio414427_titles, R.array.audio414427_descriptions, R.array.audio414427_track_types },
				"audio414427_playlist", Audio414427_PlaylistManager.getActionPrefix(), Audio414427_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio414427_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio414427_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio414427_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio414427_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio414427_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio414427_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio414427_TrackInfoFailure(this);
	}

	/**
	 * In the stream case the fetched song fills the comment slot, artist, album and genre are
	 * blanked, and infoReady is raised. info.song is read with no null check.
	 */
	@Override
	void setStreamInfo(AudioItem item, TrackInfo info) {
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = info.song;
		infoUrl = item.url;
		infoReady = true;
	}

	@Override
	void updateTrackInfo() {
		setTrackInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
	}
}
