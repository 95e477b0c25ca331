/*
 * Activity screen for one playlist, kept statically by Audio417255_PlaylistManager and run by the
 * playback and track-info flow of AudioScreen. Each factory returns a new callback bound to this
 * screen and, for all but the track-info failure, to one item; these callbacks write the
 * package-private info fields directly. Here the sixth info line is the item's fileName.
 * updateTrackInfo passes title, artist, album, genre, comment and file name to setTrackInfoLines
 * in that order.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 417255: its playlist from Audio417255_PlaylistManager, and track info in the fields that its
 * callbacks Audio417255_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio417255 extends AudioScreen {
	String trackInfoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean trackInfoShown;

	public Audio417255() {
		super(R.string.audio417255_playlist_id, R.string.audio417255_title,
				new int[] { R.array.audio417255_files, R.array.audio417255_titles, R.array.audio417255_descriptions, R.array.audio417255_track_types },
				"audio417255_playlist", Audio417255_PlaylistManager.getActionPrefix(), Audio417255_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio417255_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio417255_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio417255_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio417255_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio417255_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio417255_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio417255_TrackInfoFailure(this);
	}

	/**
	 * In the stream case the fetched song becomes the comment, artist, album and genre are
	 * blanked, and trackInfoShown is raised. info.song is read with no null check.
	 */
	@Override
	void setStreamInfo(AudioItem item, TrackInfo info) {
		infoTitle = item.title;
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoComment = info.song;
		infoFileName = item.fileName;
		trackInfoShown = true;
	}

	@Override
	void updateTrackInfo() {
		setTrackInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
	}
}
