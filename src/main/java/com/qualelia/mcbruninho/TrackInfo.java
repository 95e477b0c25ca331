/*
 * Holds only the song text that TrackInfoRequest takes from a status page.
 */
package com.qualelia.mcbruninho;

/**
 * What a stream server's status page says of the stream: its current song.
 */
public class TrackInfo {
	public final String song;

	TrackInfo(String song) {
		this.song = song;
	}
}
