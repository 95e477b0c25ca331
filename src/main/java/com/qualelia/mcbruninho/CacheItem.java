/*
 * A serializable per-URL cache record that AudioCacheMap stores and mutates.
 */
package com.qualelia.mcbruninho;

import java.io.Serializable;

/**
 * The cache state of one URL: its download status, whether its file is saved, where, and how far
 * its download got.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Defaults: READY, not saved, empty path and progress 0, which is also what empty() returns.
	 */
	public CacheStatus status = CacheStatus.READY;
	public boolean saved;
	public String path = "";
	public int progress;

	/**
	 * Returns a new object each time, so callers never share or change a common default.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
