/*
 * Callback that AudioScreen runs on the main thread with the details read from a file.
 */
package com.qualelia.mcbruninho;

/**
 * Receives the details read from an audio file.
 */
public interface MetadataListener {
	void onMetadata(TrackDetails details);
}
