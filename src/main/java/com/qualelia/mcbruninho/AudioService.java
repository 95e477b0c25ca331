/*
 * Static hand-off slots: playlistLoaded and playlistExpanded store the latest playlist, which any
 * thread can then read.
 */
package com.qualelia.mcbruninho;

/**
 * Where the playlist managers hand the player the playlist they loaded or expanded.
 */
public final class AudioService {
	/**
	 * volatile, so a playlist stored on a worker thread is visible to readers on other threads.
	 */
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void playlistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
