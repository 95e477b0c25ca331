/*
 * Records a finished download: it updates or builds the cache map for AUDIO_CACHE_FILENAME, marks
 * KEY as saved at PATH with status DOWNLOADED, then writes the whole map back to the file.
 */
package com.qualelia.mcbruninho;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, in its
 * registered map when there is one, and writes the cache file: SAVED or ERROR, with KEY and PATH.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	String work(Intent intent) throws IOException {
		final String name = intent.getStringExtra("com.qualelia.mcbruninho.extra.AUDIO_CACHE_FILENAME");
		final String url = intent.getStringExtra("com.qualelia.mcbruninho.extra.KEY");
		final File file = getFileStreamPath(name);
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		if (map == null)
			map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
		map.setPath(url, intent.getStringExtra("com.qualelia.mcbruninho.extra.PATH"));
		map.setSaved(url, true);
		// A map taken from the registry reports this change to its statusListener; a map read here
		// has no listener set.
		map.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
		map.write(file);
		return "SAVED";
	}
}
