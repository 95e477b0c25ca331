package com.qualelia.mcbruninho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, because in onHandleIntent it would only run after the job
 * it means to stop. Status is also written to shared preferences so other components can read it
 * through the static getters.
 */
public class Audio408601_PlaylistManager extends IntentService {
    /**
     * Volatile fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Static and shared by every intent: LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    
    public Audio408601_PlaylistManager() {
        super("Audio408601_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. An intent without this
     * extra gets a one-day limit, 86400000 ms.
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
        this.playlistFile = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.playlistFile;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before opening, so age is measured from the start of the load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistFile.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes
                    // out.
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                }
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // This catch must stay above the IOException catch. FileNotFoundException is a
                // subclass, so the reverse order does not compile.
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
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualelia.mcbruninho.Audio408601.PlaylistManager", 0);
        PlaylistStatus valueOf = unknown;
        if (sharedPreferences != null) {
            valueOf = unknown;
            if (sharedPreferences.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored name matches no
                // constant, for example after a constant is renamed.
                valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return valueOf;
    }
    
    public static String getActionPrefix() {
        return "com.qualelia.mcbruninho.Audio408601.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio408601_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error broadcast,
     * the same as an IOException during save.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, (String)null);
    }
    
    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.qualelia.mcbruninho.Audio408601.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current field, so setStatus must be called before this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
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
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here and as loading in isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager; onCreate runs before any onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING.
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
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
            final long longExtra = intent.getLongExtra("com.qualelia.mcbruninho.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra != null && !"".equals(stringExtra)) {
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result, so a cancel wins even when a playlist
                // was loaded.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, (String)null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The static field is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio408601_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
                else {
                    // Also reached for stale, missing, unreadable or failed loads; the STATUS
                    // extra tells them apart.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, (String)null);
            }
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio408601_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // A missing id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                final int intExtra = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.qualelia.mcbruninho.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME");
                int saveAfterExpanding;
                // Only an empty file name disables saving. A null name still saves when asked, and
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(stringExtra2)) {
                    saveAfterExpanding = 0;
                }
                else {
                    saveAfterExpanding = (intent.getBooleanExtra("com.qualelia.mcbruninho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                }
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            // The expander takes id and name in its constructor; created time and
                            // the repeat, sort and shuffle modes are copied from the current
                            // playlist.
                            playlistExpander.createdTime = currentPlaylist.createdTime;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.sortMode = currentPlaylist.sortMode;
                            playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                            expanded = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                // A cancelled expander discards any result it built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the static field is
                    // replaced with it.
                    AudioService.playlistExpanded(expanded);
                    if (expanded != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.qualelia.mcbruninho.Audio408601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Audio408601_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("com.qualelia.mcbruninho.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    if (saveAfterExpanding != 0) {
                        this.savePlaylist(expanded, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError((String)null, (String)null);
            }
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, but only when its arguments are valid.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio408601_PlaylistManager.currentPlaylist, intent.getStringExtra("com.qualelia.mcbruninho.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Marks the running job as cancelled and stops the service. super still queues this
        // intent, and onHandleIntent ignores it.
        if (intent != null && "com.qualelia.mcbruninho.Audio408601.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Never reset, so every later LOAD or EXPAND handled by this instance sees it.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
