/*
 * Serializes the cache map registered under the FILENAME extra into the app's private file of the
 * same name, as a foreground worker, and afterwards clears that name's not-found marker in the
 * AudioCacheService preferences.
 */
package com.qualelia.mcbruninho;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the cache
 * file of that name: SAVED, or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	String work(Intent intent) throws IOException {
		final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(name);
		// Returning ERROR here, rather than throwing, produces the same broadcast but without a
		// stack trace.
		if (map == null)
			return "ERROR";
		// Overwrites the whole file with the current items of the registered map.
		map.write(getFileStreamPath(name));
		// A saved file can be preloaded again
		getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.remove("notfound_" + name).apply();
		return "SAVED";
	}
}
