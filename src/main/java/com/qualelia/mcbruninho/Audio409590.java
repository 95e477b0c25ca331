/*
 * Activity screen for one playlist, read and written only through the static methods of
 * Audio409590_PlaylistManager. The constructor passes that manager's getPrefix value to
 * AudioScreen, along with four resource arrays and a key. The factories create a new callback per
 * request, bound to this screen and, for all but the track-info failure, to one item. Those
 * callbacks write the package-private info fields directly. updateTrackInfo then sends title,
 * artist, album, genre, comment and description to setTrackInfoLines in that order.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 409590: its playlist from Audio409590_PlaylistManager, and track info in the fields that its
 * callbacks Audio409590_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio409590 extends AudioScreen {
	String trackInfoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoDialogPending;

	public Audio409590() {
		super(R.string.audio409590_playlist_id, R.string.audio409590_title,
				new int[] { R.array.audio409590_files, R.array.audio409590_titles, R.array.audio409590_descriptions, R.array.audio409590_track_types },
				"audio409590_playlist", Audio409590_PlaylistManager.getPrefix(), Audio409590_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio409590_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio409590_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio409590_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio409590_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio409590_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio409590_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio409590_TrackInfoFailure(this);
	}

	/**
	 * For a stream, the song from info fills the comment slot and artist, album and genre are
	 * blanked. info must not be null, because info.song is read directly.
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
