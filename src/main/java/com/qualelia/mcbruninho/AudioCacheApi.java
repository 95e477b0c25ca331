/*
 * Operations of the audio cache, some keyed by URL and some by cache file name, plus the listener
 * through which a bound client hears of status changes.
 */
package com.qualelia.mcbruninho;

/**
 * What AudioCacheService offers to bound clients (see ServiceBinder).
 */
public interface AudioCacheApi {

	/**
	 * AudioCacheMap.setStatus calls this with the same key it was given and the new status, on the
	 * thread that changed it.
	 */
	interface ServiceListener {
		void onStatusChanged(String name, CacheItem.CacheStatus status);
	}

	boolean downloadFile(String url);

	void cancelDownload(String url);

	boolean deleteCachedFile(String name);

	String getCachePath(String name);

	boolean isInCache(String name);

	boolean isReady(String url);

	CacheItem getItem(String url);

	void setStatus(String url, CacheItem.CacheStatus status);

	void setSaved(String url, boolean saved);

	void setProgress(String url, int progress);

	void preloadFile(String name);

	void switchFile(String name);
}
