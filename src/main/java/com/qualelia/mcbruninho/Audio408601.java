/*
 * Activity screen for one playlist, which it reads and writes only through the static methods of
 * Audio408601_PlaylistManager, built on the playback and track-info flow of AudioScreen. Its
 * factories give AudioScreen a new callback per request, each bound to this screen and, except the
 * track-info failure, to one item. Those callbacks fill the package-private info fields directly.
 * updateTrackInfo passes the six fields to setTrackInfoLines in the order title, artist, album,
 * genre, comment, description.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 408601: its playlist from Audio408601_PlaylistManager, and track info in the fields that its
 * callbacks Audio408601_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio408601 extends AudioScreen {
	String trackInfoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoDialogPending;

	public Audio408601() {
		super(R.string.audio408601_playlist_id, R.string.audio408601_title,
				new int[] { R.array.audio408601_files, R.array.audio408601_titles, R.array.audio408601_descriptions, R.array.audio408601_track_types },
				"audio408601_playlist", Audio408601_PlaylistManager.getActionPrefix(), Audio408601_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio408601_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio408601_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio408601_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio408601_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio408601_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio408601_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio408601_TrackInfoFailure(this);
	}

	/**
	 * In the stream case the fetched song becomes the comment, artist, album and genre are
	 * blanked, and infoDialogPending is raised. info.song is read without a null check.
	 */
	@Override
	void setStreamInfo(AudioItem item, TrackInfo info) {
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = info.song;
		infoDescription = item.description;
		infoDialogPending = true;
	}

	@Override
	void updateTrackInfo() {
		setTrackInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}
