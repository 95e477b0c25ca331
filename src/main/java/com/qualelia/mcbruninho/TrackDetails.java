/*
 * Reads a file's tags synchronously with MediaMetadataRetriever and returns them as an immutable
 * value; any field can be null when the tag is missing.
 */
package com.qualelia.mcbruninho;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Artist, album, year and genre of an audio file.
 */
public class TrackDetails {
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackDetails(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/**
	 * Reads the details of the file at url; blocks, so it runs off the main thread.
	 *
	 * @throws RuntimeException when the file cannot be read
	 */
	static TrackDetails read(String url) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map makes this overload accept network URLs as well as paths; an
			// unreadable source throws a RuntimeException (IllegalArgumentException).
			retriever.setDataSource(url, new HashMap<String, String>());
			// extractMetadata returns null for a missing tag, so callers must allow null fields.
			return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		} finally {
			try {
				// Released in finally, so the native retriever is freed even when setDataSource
				// throws.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
