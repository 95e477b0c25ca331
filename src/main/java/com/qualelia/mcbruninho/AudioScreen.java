/*
 * Base activity for the audio screens. On creation it shows the current playlist or asks its
 * playlist manager to load one, listens for that manager's broadcasts, and on PLAYLIST_NOT_LOADED
 * starts an expansion from string arrays that is saved afterwards. Tapping a track shows progress
 * dialog 3 and then fetches info, from the server's status page for a stream or from the file's
 * metadata on a background thread. The result arrives on the main thread, where subclass hooks
 * fill info fields, build trackInfoText and show dialog 2.
 */
package com.qualelia.mcbruninho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share: the playlist from their PlaylistManager (loaded, or else
 * expanded from the screen's string arrays and saved), its track titles under the artwork, and
 * track info for a tapped track in dialog 2, with dialog 3 shown while it is fetched.
 */
abstract class AudioScreen extends Activity {
	/**
	 * Prefix of the extra names that the playlist manager reads.
	 */
	private static final String EXTRA_PREFIX = "com.qualelia.mcbruninho.PlaylistManager.extra.";

	private final int playlistIdRes;
	private final int titleRes;
	private final int[] arrayRes;
	private final String fileName;
	private final String actionPrefix;
	private final Class<?> managerClass;

	/**
	 * Bound to the main looper so that results from the metadata thread reach dialogs and views on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Backing list of the adapter; showPlaylist replaces its contents and then notifies the
	 * adapter.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	/**
	 * At most one request at a time; stopTrackInfoRequest cancels it and sets this to null.
	 */
	private TrackInfoRequest trackInfoRequest;
	/** Built by updateTrackInfo from the screen's info fields; dialog 2 shows it. */
	String trackInfoText = "";

	/**
	 * NOT_LOADED starts an expansion from the screen's arrays; LOADED and EXPANDED only redraw
	 * from getCurrentPlaylist, because nothing is read from the broadcast intent.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// Sets a header-only playlist before the expansion, so getCurrentPlaylist is not
				// null in the meantime.
				setCurrentPlaylist(new Playlist(getString(playlistIdRes), getString(titleRes)));
				final Intent expand = new Intent(actionPrefix + "action.EXPAND", null, AudioScreen.this, managerClass);
				// arrayRes must hold at least four entries, in the order files, titles,
				// descriptions, track types.
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayRes[0]);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayRes[1]);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayRes[2]);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayRes[3]);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
				// Makes the manager write the expanded playlist, so a later load finds it.
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	/**
	 * @param arrayRes the string arrays of the tracks' files, titles, descriptions and track types
	 */
	AudioScreen(int playlistIdRes, int titleRes, int[] arrayRes, String fileName, String actionPrefix, Class<?> managerClass) {
		this.playlistIdRes = playlistIdRes;
		this.titleRes = titleRes;
		this.arrayRes = arrayRes;
		this.fileName = fileName;
		this.actionPrefix = actionPrefix;
		this.managerClass = managerClass;
	}

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String fileName);

	abstract TrackInfoRequest.TrackInfoCallback createTrackInfoCallback(AudioItem item);

	abstract MetadataListener createMetadataListener(AudioItem item);

	/** Runs when a file's details cannot be read. */
	abstract Runnable createMetadataFailure(AudioItem item);

	/** Runs when no info came for a stream. */
	abstract Runnable createTrackInfoFailure();

	/** Fills the info fields from a stream's info. */
	abstract void setStreamInfo(AudioItem item, TrackInfo info);

	/** Builds trackInfoText from the info fields. */
	abstract void updateTrackInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		// The artwork doubles as its own placeholder, so the view is not empty while Glide loads.
		Glide.with(this).load(R.drawable.artwork).placeholder(R.drawable.artwork).into((AspectRatioImageView) findViewById(R.id.artwork));
		final RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new TrackAdapter());

		final IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the manager's answer is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// A playlist kept by the subclass is shown at once without starting the service again.
		if (getCurrentPlaylist() != null)
			showPlaylist(getCurrentPlaylist());
		else
			startService(createLoadIntent(fileName));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Cancels a pending stream request so its callback does not reach this activity after it
		// is destroyed.
		stopTrackInfoRequest();
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the list empty.
		tracks.clear();
		if (playlist != null)
			tracks.addAll(playlist.tracks);
		((RecyclerView) findViewById(R.id.track_list)).getAdapter().notifyDataSetChanged();
	}

	/** Shows dialog 3 and asks a stream's server, or a file itself, for its track info. */
	void onTrackSelected(final AudioItem item) {
		// Cancels any earlier stream request so its answer cannot overwrite the one for this
		// track.
		stopTrackInfoRequest();
		showDialog(3);
		if (item.isStream()) {
			trackInfoRequest = new TrackInfoRequest(item.url, createTrackInfoCallback(item));
			trackInfoRequest.start();
			return;
		}
		final MetadataListener listener = createMetadataListener(item);
		final Runnable failure = createMetadataFailure(item);
		// TrackDetails.read blocks, so it runs on its own thread and posts its outcome through
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackDetails details = TrackDetails.read(item.url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMetadata(details);
						}
					});
				} catch (RuntimeException e) {
					handler.post(failure);
				}
			}
		}, "TrackDetails").start();
	}

	/** Shows a stream's info in dialog 2, in the steps the file callbacks take; with no info, says so. */
	final void handleTrackInfo(AudioItem item, TrackInfo info) {
		// A null info is handed to the failure runnable, which removes dialog 3 itself.
		if (info == null) {
			createTrackInfoFailure().run();
			return;
		}
		// Order matters: the progress dialog goes first, then the request is dropped, the fields
		// are filled, the text is built, and dialog 2 is recreated before it is shown.
		removeDialog(3);
		stopTrackInfoRequest();
		setStreamInfo(item, info);
		updateTrackInfo();
		prepareTrackInfoDialog();
		showDialog(2);
	}

	void stopTrackInfoRequest() {
		if (trackInfoRequest != null) {
			trackInfoRequest.cancel();
			trackInfoRequest = null;
		}
	}

	/** Drops the last dialog 2, so that the next showDialog(2) shows the current info. */
	void prepareTrackInfoDialog() {
		// Managed dialogs are created once per id and then reused, so without this dialog 2 would
		// keep its old message.
		removeDialog(2);
	}

	/** trackInfoText from the lines that are not empty. */
	final void setTrackInfoLines(String... lines) {
		// Example: ("Artist", null, "", "1999") gives "Artist\n1999"; lines that are null or empty
		// add neither text nor separators.
		final StringBuilder text = new StringBuilder();
		for (String line : lines) {
			if ((line != null) && (line.length() > 0))
				text.append((text.length() > 0) ? "\n" : "").append(line);
		}
		trackInfoText = text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			// Backing out of the progress dialog cancels the stream request, so no result dialog
			// appears later.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopTrackInfoRequest();
				}
			});
			return progress;
		}
		if (id == 2) {
			// The message is fixed when the dialog is built, which is why prepareTrackInfoDialog
			// removes it first.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough for a
			// single TextView.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The captured item is the one bound at this position, so a recycled row gets a fresh
			// listener on each bind.
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTrackSelected(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
