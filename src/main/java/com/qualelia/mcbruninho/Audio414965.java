/*
 * Activity screen for one playlist, kept statically by Audio414965_PlaylistManager and run by the
 * playback and track-info flow of AudioScreen. The factories return a new callback per request,
 * bound to this screen and, except the track-info failure, to one item. Those callbacks write the
 * package-private trackInfo fields and lastBadHtml directly. updateTrackInfo hands title, artist,
 * album, year, the trackInfoShoutcast text and description to setTrackInfoLines in that order.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

/**
 * Audio screen 414965: its playlist from Audio414965_PlaylistManager, and track info in the fields that its
 * callbacks Audio414965_TrackInfoCallback, _MetadataListener, _MetadataFailure and _TrackInfoFailure set.
 */
public class Audio414965 extends AudioScreen {
	/**
	 * Set by the track-info callback from the text of certain errors; a success leaves it
	 * unchanged.
	 */
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	public Audio414965() {
		super(R.string.audio414965_playlist_id, R.string.audio414965_title,
				new int[] { R.array.audio414965_files, R.array.audio414965_titles, R.array.audio414965_descriptions, R.array.audio414965_track_types },
				"audio414965_playlist", Audio414965_PlaylistManager.getActionPrefix(), Audio414965_PlaylistManager.class);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio414965_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio414965_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio414965_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio414965_TrackInfoCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(AudioItem item) {
		return new Audio414965_MetadataListener(this, item);
	}

	@Override
	Runnable createMetadataFailure(AudioItem item) {
		return new Audio414965_MetadataFailure(this, item);
	}

	@Override
	Runnable createTrackInfoFailure() {
		return new Audio414965_TrackInfoFailure(this);
	}

	/**
	 * For a stream, the fetched song fills trackInfoShoutcast and artist, album and year are
	 * blanked. info.song is read with no null check.
	 */
	@Override
	void setStreamInfo(AudioItem item, TrackInfo info) {
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = info.song;
		trackInfoDescription = item.description;
		showingTrackInfo = true;
	}

	@Override
	void updateTrackInfo() {
		setTrackInfoLines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}
}
