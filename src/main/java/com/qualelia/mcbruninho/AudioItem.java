/*
 * A serializable track record stored inside Playlist; its fileName is derived from the URL when
 * the item is built.
 */
package com.qualelia.mcbruninho;

import java.io.Serializable;

/**
 * One track of a playlist: a file to download or a stream to play.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Track type of a stream, whose server has a status page; any other type is a file. */
	static final String TYPE_STREAM = "stream";

	public String title;
	public String description;
	public String url;
	public String fileName;
	public String trackType;

	AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.fileName = (url == null) ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	boolean isStream() {
		return TYPE_STREAM.equals(trackType);
	}
}
