/*
 * Deserializes a cache map from the app's private file named by the FILENAME extra and registers
 * it with AudioCacheService under that name. A file that cannot be read throws, and the base class
 * reports ERROR.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named FILENAME and registers its map under that name
 * (AudioCacheService.putCacheMap): LOADED, FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		// false: runs without a foreground notification.
		super("AudioCacheLoader", false);
	}

	@Override
	String work(Intent intent) throws IOException {
		final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
		final File file = getFileStreamPath(name);
		// A missing file is a normal result, not an error, so no map is registered.
		if (!file.exists())
			return "FILE_NOT_FOUND";
		AudioCacheService.putCacheMap(name, AudioCacheMap.read(file));
		return "LOADED";
	}
}
