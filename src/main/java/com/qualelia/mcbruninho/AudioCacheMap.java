/*
 * Keeps per-URL cache state in a concurrent map, creating an item on the first setter call for a
 * URL. Getters never add entries and answer with a default item for unknown URLs. merge lets a
 * freshly read map replace entries of this one while deleting files that are no longer referenced,
 * and read and write serialize the whole item map as a single object.
 */
package com.qualelia.mcbruninho;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by URL. Status changes go to statusListener; a file dropped
 * by a merge goes to deleteListener.
 */
public class AudioCacheMap {

	public interface MapDeleteListener {
		void onDeleted(String name, String path, boolean deleted);
	}

	/**
	 * One shared instance; its setters add items to it like any other map, and it has no delete
	 * listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * getFolder and createPath read it, so setContext must run before either is called.
	 */
	private static Context context;

	public AudioCacheApi.ServiceListener statusListener;
	public MapDeleteListener deleteListener;
	/**
	 * Concurrent so that services and callbacks on different threads can read and update items;
	 * write serializes this map object itself.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * The created item has the CacheItem defaults: READY, not saved, empty path, progress 0.
	 */
	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public CacheItem getItem(String url) {
		final CacheItem item = items.get(url);
		// The default item for an unknown URL is not stored, so changing its fields does not
		// change the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	public boolean isInCache(String url) {
		final CacheItem item = items.get(url);
		// A saved item whose path is "" or null still counts as not cached.
		return (item != null) && item.saved && (item.path != null) && (item.path.length() > 0);
	}

	public boolean isReady(String url) {
		final CacheItem item = items.get(url);
		return (item != null) && (item.status == CacheItem.CacheStatus.READY);
	}

	public String getPath(String url) {
		return getItem(url).path;
	}

	public void setPath(String url, String path) {
		itemFor(url).path = path;
	}

	public void setSaved(String url, boolean saved) {
		itemFor(url).saved = saved;
	}

	public void setProgress(String url, int progress) {
		itemFor(url).progress = progress;
	}

	public void setStatus(String url, CacheItem.CacheStatus status) {
		// The listener is called after the status is stored, so a listener that reads getStatus
		// already sees the new value.
		itemFor(url).status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(url, status);
	}

	/**
	 * Takes over the items of other; a saved file of this map that an item of other replaces with
	 * another path is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// The CacheItem object itself is stored, so afterwards both maps hold the same item
			// for that URL.
			final CacheItem old = items.put(entry.getKey(), entry.getValue());
			// Example: this map has A saved at /a/x.mp3 and other has A at /a/y.mp3; A now points
			// to y and x is deleted. If the paths are equal or the old item was not saved, nothing
			// is deleted.
			if ((old != null) && old.saved && (old.path != null) && !old.path.equals(entry.getValue().path)) {
				final File file = new File(old.path);
				// The file is deleted only when a deleteListener is set, and the listener receives
				// File.delete's result.
				if (file.exists() && (deleteListener != null))
					deleteListener.onDeleted(entry.getKey(), old.path, file.delete());
			}
		}
	}

	/** The folder that downloads are saved in. */
	public String getFolder() {
		return new File(context.getFilesDir(), "audio").getAbsolutePath();
	}

	/** A file in the download folder, named from the URL. */
	public String createPath(String url) {
		return new File(getFolder(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
	}

	void write(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			// The whole item map is written as one object; read expects exactly that object back.
			out.writeObject(items);
		}
	}

	@SuppressWarnings("unchecked")
	static AudioCacheMap read(File file) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// Any cast failure of the object read is wrapped below, so callers only have to handle
			// IOException.
			map.items.putAll((Map<String, CacheItem>) in.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
		return map;
	}
}
