/*
 * A serializable playlist: header fields plus AudioItem tracks. PlaylistLoader moves a whole
 * playlist to and from a private file as one serialized object, while PlaylistExpander builds
 * tracks from parallel arrays and build copies the result into a plain Playlist. Both track their
 * progress in a volatile state that another thread can set to CANCELLED.
 */
package com.qualelia.mcbruninho;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it in the app's private
 * files; PlaylistExpander builds one from the string arrays of a screen.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String title;
	public String author;
	public String creator;
	public String publisher;
	public String description;
	public String category;
	public String genre;
	public String artwork;
	public String coverImage;
	public String info;
	public String version;
	public long createdTime;
	public int repeatMode;
	public int sortMode;
	public int shuffleMode;
	/**
	 * Serialized with the playlist, so every AudioItem in it must stay Serializable.
	 */
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist() {
	}

	/**
	 * The given title fills both name and title.
	 */
	Playlist(String id, String title) {
		this.id = id;
		this.name = title;
		this.title = title;
	}

	private Playlist(Playlist from) {
		id = from.id;
		name = from.name;
		title = from.title;
		author = from.author;
		creator = from.creator;
		publisher = from.publisher;
		description = from.description;
		category = from.category;
		genre = from.genre;
		artwork = from.artwork;
		coverImage = from.coverImage;
		info = from.info;
		version = from.version;
		createdTime = from.createdTime;
		repeatMode = from.repeatMode;
		sortMode = from.sortMode;
		shuffleMode = from.shuffleMode;
		// A new list holding the same AudioItem objects, so later adds or removals on either list
		// do not affect the other.
		tracks = new ArrayList<>(from.tracks);
	}

	/**
	 * Reads a playlist file (new PlaylistLoader()) or writes one (new PlaylistLoader(playlist)).
	 * state may be set to CANCELLED from another thread while it runs.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel set by another thread is seen by load, save and the is* methods.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read as a playlist
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			// openFileInput throws FileNotFoundException for a missing file, and the IOException
			// catch below marks that case FAILED too.
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				Playlist read = (Playlist) in.readObject();
				// Taken from the file's last modification time, not from the moment the read
				// finished.
				timestamp = context.getFileStreamPath(fileName).lastModified();
				// A cancel during the read discards the result and leaves state at CANCELLED.
				if (!isCancelled()) {
					playlist = read;
					state = LoaderState.DONE;
				}
			} catch (ClassNotFoundException | ClassCastException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
				out.writeObject(playlist);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			timestamp = context.getFileStreamPath(fileName).lastModified();
			// A cancel during the write leaves the file written but the state at CANCELLED.
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Takes the header fields, then one track per entry of four parallel arrays.
	 */
	public static class PlaylistExpander extends Playlist {
		/**
		 * transient, so the state is left out when the expander is serialized as a Playlist.
		 */
		private transient volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Only id and name are set; title stays null.
		 */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The other arrays must be at least as long as files, or the loop throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			// Cancellation is checked before each track, so a cancelled expansion keeps the tracks
			// it has already added.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		public Playlist build() {
			// Returns an exact Playlist copy, so the expander's class and state do not go into a
			// saved file.
			return new Playlist(this);
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
