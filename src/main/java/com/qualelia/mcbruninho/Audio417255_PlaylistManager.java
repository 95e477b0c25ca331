/*
 * Runs playlist jobs in the background: it loads a saved playlist from a file, expands the current
 * playlist with tracks read from string-array resources, and saves it back. Each job arrives as an
 * intent and is handled one at a time on the IntentService worker thread. Cancel intents are
 * caught in onStartCommand on the main thread and flag the running loader or expander through
 * volatile fields. Each step's PlaylistStatus name is written to shared preferences so other
 * components can poll it through the static helpers, and each outcome is announced with a local
 * broadcast.
 */
package com.qualelia.mcbruninho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio417255_PlaylistManager extends IntentService {

    /**
     * Must stay a constant initialised from a literal: the action and broadcast names below call
     * getActionPrefix() during static initialisation, and a compile-time constant is already set
     * by then.
     */
    private static final String intentNamesPrefix = "com.qualelia.mcbruninho.Audio417255.PlaylistManager.";

    // Extras are named without the Audio417255 part
    private static final String extraNamesPrefix = "com.qualelia.mcbruninho.PlaylistManager.extra.";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Read only for ACTION_LOAD; createLoadIntent sets it to 0, which turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraNamesPrefix + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraNamesPrefix + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = extraNamesPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraNamesPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraNamesPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraNamesPrefix + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = extraNamesPrefix + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = extraNamesPrefix + "PLAYLIST_ID";

    /**
     * Preferences file and key that hold the name of the last status set; setStatus writes them
     * and getStatus reads them.
     */
    private static final String PREFS_FILE = "com.qualelia.mcbruninho.Audio417255.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
    private static final String EXTRA_STATUS = extraNamesPrefix + "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so the playlist outlives this service instance and other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status last written to preferences; broadcasts read it, so a status
     * must be set before broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled on the main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelRequested;

    public Audio417255_PlaylistManager() {
        super("Audio417255_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left to finish; only a pending or running load is marked
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; 0 or less skips the freshness check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // wins over any result: a loaded playlist is then dropped without replacing
                    // currentPlaylist, although AudioService may already have been told of it.
                    if (cancelRequested || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p == null) {
                            Intent intentCastNotLoaded = new Intent();
                            intentCastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentCastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentCastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentCastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentCastNotLoaded);
                        } else {
                            Intent intentCastLoaded = new Intent();
                            intentCastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentCastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            intentCastLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentCastLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(intentCastLoaded);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a setCurrentPlaylist call during the
                // expansion does not change what gets expanded.
                Playlist playlistToExpand = currentPlaylist;
                String playlistToExpandId = null;
                Playlist playlist = null;

                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;

                    // Missing resource extras default to 0, which names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and title of the playlist being
                            // expanded, and the fields copied below carry its description,
                            // version, author and cover over to the result.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = playlistToExpand.description;
                                expander.version = playlistToExpand.version;
                                expander.author = playlistToExpand.author;
                                expander.coverImage = playlistToExpand.coverImage;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (playlist != null) {
                        // Order matters: status first, then AudioService, then the shared playlist
                        // and broadcast, and only then the optional save. Listeners therefore see
                        // EXPANDED before the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentCastExpanded = new Intent();
                            intentCastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentCastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentCastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentCastExpanded);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at this moment; with none, or with a null or
                // empty filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so it reaches a job the worker thread is still processing;
            // the cancel intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            cancelRequested = true;

            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                // If the load is cancelled or fails without throwing, p stays null; a failure sets
                // ERROR_LOADING.
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {

                    long delta = now - playlistIo.timestamp;
                    // Example: with maxAge of one day and a file saved two days ago, delta is two
                    // days, over the limit, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative delta and is also STALE.
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.playlistLoaded(p);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes through a new loader wrapping the playlist. Success broadcasts PLAYLIST_SAVED and
     * returns early; every other path, including a rejected argument or an IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intentCastSaved = new Intent();
                    intentCastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentCastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentCastSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentCastSaved);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The error broadcast carries the current status name every time; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentCastError = new Intent();
        intentCastError.setAction(BROADCAST_ERROR);
        intentCastError.addCategory(Intent.CATEGORY_DEFAULT);
        intentCastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentCastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentCastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentCastError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio417255_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists. With no stored key it returns UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS, playlistStatus.name());
                // commit stores the value synchronously, so the new status is saved before the
                // worker thread moves on and a caller polling getStatus sees it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 makes the load accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio417255_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * These checks read preferences on every call, so they reflect the latest status set by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Public so receivers can build the action and broadcast names, which share this prefix; extra
     * names use extraNamesPrefix instead.
     */
    public static String getActionPrefix() {
        return intentNamesPrefix;
    }
}
