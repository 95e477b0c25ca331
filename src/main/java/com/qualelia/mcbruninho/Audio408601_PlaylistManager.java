/*
 * Runs playlist loading, expansion and saving as queued requests on one background worker, each
 * chosen by the intent's action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static getStatus and is*
 * helpers. Outcomes go out as local broadcasts carrying file name, playlist id or status extras. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE later read, so those
 * need an earlier LOAD or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand,
 * flagging the running loader or expander, which the worker checks once the load or expansion
 * returns.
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

/**
 * Intents are handled one at a time on a single worker thread, so a LOAD, EXPAND and SAVE sent
 * together run one after another against the same static playlist.
 */
public class Audio408601_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the loader of the latest load or save and is replaced on each.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set on each EXPAND so onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Shared by all instances and by callers of the static getter and setter; LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand; nothing shown here clears it.
     */
    private volatile boolean cancelled;
    
    /**
     * The name given to super names the worker thread. The status starts as UNKNOWN in memory
     * only; the stored preference keeps its earlier value until setStatus runs.
     */
    public Audio408601_PlaylistManager() {
        super("Audio408601_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; a
     * LOAD intent built without this extra gets one day as its limit instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.LOAD", null, context, Audio408601_PlaylistManager.class);
        intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, or when the loader ends cancelled
     * or failed. After a cancel the status stays LOADING; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // A new loader per call replaces any earlier one, so onStartCommand cancels the one
        // currently in use.
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            PlaylistStatus failure;
            try {
                // The time is read before load runs, so the age does not include loading time.
                // With a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms before
                // this read, age exceeds the limit and the result is STALE; a timestamp later than
                // now gives a negative age and is also STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is fetched only after the age check, so a stale file is not
                    // handed to AudioService or returned.
                    playlist = this.playlistFile.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                }
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }
    
    /**
     * Reads the status last written by setStatus from the same preferences file, so callers can
     * query it without a service instance. With nothing stored it answers UNKNOWN; Enum.valueOf
     * throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualelia.mcbruninho.Audio408601.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Shared start of every action and broadcast string used here; the extra keys use a different
     * prefix without the Audio408601 part.
     */
    public static String getActionPrefix() {
        return "com.qualelia.mcbruninho.Audio408601.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on; the stored status is left
     * unchanged.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio408601_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING.
     * On success the status becomes SAVED and PLAYLIST_SAVED names the file; an IOException prints
     * its trace and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistFile; because the status is
            // SAVING, onDestroy leaves this loader alone.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, in which case the error broadcast carries no file name.
        this.broadcastError(fileName, null);
    }
    
    /**
     * Updates the field and the preference together; commit writes synchronously on the calling
     * thread, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.qualelia.mcbruninho.Audio408601.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, which is why callers set the failure status first. Null file
     * name or id extras are left out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio408601_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving; an expand ends in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader running a save is left to finish, while a pending or running load is marked
        // CANCELLED. The expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the name is checked, so an empty name moves from LOADING
            // straight to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.qualelia.mcbruninho.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes precedence over the result: a playlist that loaded before the
                // cancel was seen is dropped, and CANCELLED_LOADING goes out as an error.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        Audio408601_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // The status extra tells receivers why, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps this request on one playlist even if setCurrentPlaylist swaps the
            // static field meanwhile.
            final Playlist currentPlaylist = Audio408601_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // An empty name turns saving off whatever the extra says; a null name still reads
                // the extra, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(fileName)) {
                    saveAfterExpanding = false;
                }
                else {
                    saveAfterExpanding = intent.getBooleanExtra("com.qualelia.mcbruninho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                // A cancel seen before expansion starts is reported with the current playlist's id
                // and no file name.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current id and name and copies its created
                        // time and repeat, sort and shuffle modes; the four resource arrays supply
                        // what expand adds.
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.createdTime = currentPlaylist.createdTime;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.sortMode = currentPlaylist.sortMode;
                            playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // even if build returned a playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the static field is
                    // replaced with it.
                    AudioService.playlistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio408601_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs on the same worker right after, moving the status from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist nothing is expanded, and the error carries neither a
                // file name nor an id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself and saves whatever the static field holds now,
            // such as the result of an earlier LOAD or EXPAND in the queue.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio408601_PlaylistManager.currentPlaylist, intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, while onHandleIntent works through the
        // queue one intent at a time on the worker; a CANCEL handled there would only run after
        // the work it targets.
        if (intent != null && "com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by super, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
