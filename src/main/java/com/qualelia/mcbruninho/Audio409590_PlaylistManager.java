/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expand branch or savePlaylist. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as isLoading can read it from any
 * ContextWrapper. The playlist that was last loaded or expanded is kept in a static field shared
 * across requests, and expand and save work on it. A cancel intent is handled in onStartCommand
 * before it is queued: it sets a flag and cancels the live loader or expander.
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

import com.qualelia.mcbruninho.Playlist.PlaylistExpander;
import com.qualelia.mcbruninho.Playlist.PlaylistLoader;
import com.qualelia.mcbruninho.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio409590_PlaylistManager extends IntentService
{
	//Broadcast action constants
		private static final String ACTION_PREFIX =
				"com.qualelia.mcbruninho.Audio409590.PlaylistManager.action.";
		/**
		 * These action strings are private, so only code in this class, such as createLoadIntent,
		 * can build intents that onHandleIntent will act on.
		 */
		private static final String ACTION_PLAYLIST_LOAD =
				ACTION_PREFIX + "LOAD";
		private static final String ACTION_PLAYLIST_SAVE =
				ACTION_PREFIX + "SAVE";
		private static final String ACTION_PLAYLIST_EXPAND =
				ACTION_PREFIX + "EXPAND";
		private static final String ACTION_PLAYLIST_CANCEL =
				ACTION_PREFIX + "CANCEL";
	//Intent extra constants
		public static final String EXTRA_PREFIX =
				"com.qualelia.mcbruninho.PlaylistManager.extra.";
		public static final String EXTRA_DESCRIPTIONS_RES_ID =
				EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String EXTRA_FILENAME =
				EXTRA_PREFIX + "FILENAME";
	    /**
	     * This is a maximum file age in milliseconds. Zero or a negative value turns the staleness
	     * check in loadPlaylist off, and a missing extra defaults to one day.
	     */
	    public static final String EXTRA_MAX_AGE_MILLISECS =
	    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		/**
		 * Carries the status name on error and not-loaded broadcasts, so receivers can tell
		 * NOT_FOUND, STALE and the other failures apart.
		 */
		public static final String EXTRA_STATUS =
				EXTRA_PREFIX + "STATUS";
		public static final String EXTRA_SAVE_AFTER_EXPANDING =
				EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String EXTRA_TITLES_RES_ID =
				EXTRA_PREFIX + "TITLES_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID =
				EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		public static final String EXTRA_FILES_RES_ID =
				EXTRA_PREFIX + "FILES_RES_ID";
		public static final String EXTRA_PLAYLIST_ID =
				EXTRA_PREFIX + "PLAYLIST_ID";
	//Broadcast intent action constants
		private static final String BROADCAST_PREFIX =
				"com.qualelia.mcbruninho.Audio409590.PlaylistManager.broadcast.";
		/**
		 * These actions are sent through LocalBroadcastManager, so only receivers registered in
		 * the same process get them.
		 */
		public static final String ACTION_PLAYLIST_ERROR =
				BROADCAST_PREFIX + "ERROR";
		public static final String ACTION_PLAYLIST_EXPANDED =
				BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		public static final String ACTION_PLAYLIST_LOADED =
				BROADCAST_PREFIX + "PLAYLIST_LOADED";
		public static final String ACTION_PLAYLIST_NOT_LOADED =
				BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String ACTION_PLAYLIST_SAVED =
				BROADCAST_PREFIX + "PLAYLIST_SAVED";
	//SharedPreferences constants
		private static final String PREF_FILE_TAG =
				"com.qualelia.mcbruninho.Audio409590.PlaylistManager";
		/**
		 * setStatus writes the status name under this key and getStatus reads it back.
		 */
		private static final String PLAYLIST_STATUS_TAG = "STATUS";
		
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel intent and read by the worker at the cancel checks in the
	 * load and expand branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives one service instance and the next expand or save request in
	 * the process can use it.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio409590_PlaylistManager()
    {
        //Used to name the worker thread, important only for debugging
        super("Audio409590_PlaylistManager");
        
        // This initial value is held in memory only; nothing is written to SharedPreferences until
        // setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }
	
	@Override
	public void onCreate()
	{
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set here before
        // onHandleIntent runs, once the service has a Context.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// The intent is checked for null before its action is read.
    	if(intent != null)
    	{
    		String action = intent.getAction();
    		if (ACTION_PLAYLIST_CANCEL.equals(action))
    		{
    			// The flag is set first so the worker sees the cancel even if no loader or
    			// expander exists yet. The loader is cancelled by writing its state directly,
    			// which its isCancelled then reports.
    			this.cancelled = true;
	            if(this.loader != null)
	            {
	            	this.loader.state = LoaderState.CANCELLED;
	            }
	            if(this.expander != null)
	            {
	            	this.expander.cancel();
	            }
	            // Stopping the service also runs onDestroy, which repeats the cancellation for any
	            // pending or running work.
	            stopSelf();
    		}
    	}
    	// The cancel intent is still handed to IntentService, which queues it to onHandleIntent,
    	// where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
        
	@Override
    public void onDestroy()
	{
		// A pending load is cancelled, but never while a save is running
		if(this.status != PlaylistStatus.SAVING)
		{
            // savePlaylist puts its saving PlaylistLoader into this same loader field, which is
            // why the SAVING check guards this cancel.
            if(this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            {
            	this.loader.state = LoaderState.CANCELLED;
            }
		}
    	// The expander is cancelled whatever the status is, unlike the loader.
    	if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    	{
    		this.expander.cancel();
    	}
        super.onDestroy();
    }

	public static String getPrefix()
	{
		// This returns the same text as PREF_FILE_TAG plus a dot, which is also how ACTION_PREFIX
		// and BROADCAST_PREFIX begin.
		return "com.qualelia.mcbruninho.Audio409590.PlaylistManager.";
	}
	
	//-------------------------------------------------
    // Create the intent that loads a playlist file
    //-------------------------------------------------
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
        		context, Audio409590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so loads started from this intent never
        // end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds the file stale, or throws. After a
     * cancel the status is left unchanged; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs)
	{
		// A new loader replaces the field on every call, so a cancel affects only the current
		// load.
		this.loader = new PlaylistLoader();
		Playlist playlist = null;
		if(this.loader != null)
		{
			try
    		{
				// The time is taken before loading, so the time spent reading the file does not
				// add to its age.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
	            if(!this.loader.isCancelled() && !this.loader.hasFailed())
	            {	            
	            	long fileAge = currentTime - this.loader.timestamp;
	            	// For example, with a max age of 86,400,000 ms and a timestamp 100,000,000 ms
	            	// old, the file is stale and null is returned. A timestamp in the future gives
	            	// a negative age and is also treated as stale.
	            	if(maxAgeMilisecs > 0 &&
	            			(fileAge < 0 || fileAge > maxAgeMilisecs))
	            	{
	            		//Report file too old
	                   	setStatus(PlaylistStatus.STALE);
	            	}
	            	else
	            	{            		
	                	// The status is set to FRESH and AudioService is told about the playlist
	                	// here, but the static current playlist is set only later, in
	                	// onHandleIntent.
	                	playlist = this.loader.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	    				AudioService.playlistLoaded(playlist);
	            	}
	            }
	            else if(this.loader.hasFailed())
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
    		}
    		catch (FileNotFoundException notFoundEx)
    		{
    			//Set file not found status
            	setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException ioEx)
    		{
    			//Set error status
    			ioEx.printStackTrace();
            	// FileNotFoundException is a subclass of IOException, so its catch has to come
            	// first for NOT_FOUND to be reported. Any other I/O failure ends here.
            	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return playlist;
	}
    
	/**
	 * Reads the status that was last stored by any instance of the service. UNKNOWN is returned
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context
    				.getSharedPreferences(PREF_FILE_TAG, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PLAYLIST_STATUS_TAG))
    	{
    		retval = PlaylistStatus.valueOf(prefs.getString(
    				PLAYLIST_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return retval;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
	
    /**
     * commit() writes synchronously, so the stored status has been updated by the time any
     * broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences prefs = this
    				.getSharedPreferences(PREF_FILE_TAG, Context.MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
        	{
        		editor.putString(PLAYLIST_STATUS_TAG, status.name());
        		editor.commit();
        	}
    	}
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
	static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus retval = getStatus(context); 
    	return retval == PlaylistStatus.LOADING ||
    			retval == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus retval = getStatus(context); 
    	return retval == PlaylistStatus.SAVING ||
    			retval == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The current status name is always included. The filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent_ = new Intent();
    	intent_.setAction(ACTION_PLAYLIST_ERROR);
    	intent_.addCategory(Intent.CATEGORY_DEFAULT);
        intent_.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
        {
        	intent_.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
        	intent_.putExtra(Audio409590_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent_);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean retval = true;    
    	// A null playlist, or a null or empty filename, skips the save and goes straight to
    	// ERROR_SAVING and an error broadcast.
    	if(playlist != null && filename != null && !"".equals(filename))
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	// The loader is rebuilt around the playlist for writing, replacing the field that
	    	// onDestroy checks.
	    	this.loader = new PlaylistLoader(playlist);
	    	if(this.loader != null)
			try
			{
				this.loader.save(this, filename);
				// SAVED is stored before the broadcast goes out, so receivers that query the
				// status see the finished state.
				setStatus(PlaylistStatus.SAVED);
				Intent intent_ = new Intent();
				intent_.setAction(ACTION_PLAYLIST_SAVED);
	        	intent_.addCategory(Intent.CATEGORY_DEFAULT);
	            intent_.putExtra(EXTRA_FILENAME, filename);
	            this.broadcastManager.sendBroadcast(intent_);
			}
    		catch (IOException ioex)
			{
    			ioex.printStackTrace();
    			retval = false;
			}
    	}
    	else
    	{
    		retval = false;
    	}
    	// Both the precondition failure and an IOException reach this point.
    	if(!retval)
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                		.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent
                		.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                				DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails right away as ERROR_LOADING, without creating
                // a loader.
                if(filename != null && !"".equals(filename))
                {
	                Playlist playlist = loadPlaylist(filename, maxAge);
	                // Cancellation is checked after the load from three sources. An expander left
	                // in the field by an earlier cancelled expand also marks this load as
	                // cancelled.
	                if(cancelled
		            	|| (this.loader != null && this.loader.isCancelled())
		            	|| (this.expander != null && this.expander.isCancelled()))
	                {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	                }
	                else
	            	{
	                	// A null playlist here covers STALE, NOT_FOUND and ERROR_LOADING. The
	                	// EXTRA_STATUS value is what tells them apart.
	                	if(playlist != null)
		                {
		            		Intent intent_ = new Intent();
		            		intent_.setAction(ACTION_PLAYLIST_LOADED);
		            		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The static playlist is set before the broadcast, so receivers that
		            		// call getCurrentPlaylist get the new one.
		            		setCurrentPlaylist(playlist);
			                intent_.putExtra(EXTRA_FILENAME, filename);
			                intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                this.broadcastManager.sendBroadcast(intent_);
		                }
		            	else
		            	{
		            		Intent intent_ = new Intent();
		            		intent_.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            		intent_.addCategory(Intent.CATEGORY_DEFAULT);
		                    intent_.putExtra(EXTRA_STATUS, this.status.name());
		                    intent_.putExtra(EXTRA_FILENAME, filename);
		                    this.broadcastManager.sendBroadcast(intent_);
		            	}
	            	}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio409590_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;
                // Expanding needs a playlist that an earlier load or expand stored. Without one,
                // the outer else reports ERROR_EXPANDING with no id.
                if(currentPlaylist != null)
                {
                	final String oldPlaylistId = currentPlaylist.id;
                	final int filesResId = intent.getIntExtra(
                    		EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(
                    		EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(
		            		EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(
		            		EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String expandedFilename = intent
					        .getStringExtra(EXTRA_FILENAME);
		            // A missing filename is not equal to the empty string, so with the flag set
		            // save is true, and savePlaylist then reports ERROR_SAVING.
		            final boolean save = !"".equals(expandedFilename)
		            		&& intent.getBooleanExtra(
					    		EXTRA_SAVE_AFTER_EXPANDING, false);
		            // A cancel received before expansion starts ends the request early, reporting
		            // the current playlist id.
		            if(this.cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
		            }
                	else if(currentPlaylist != null)
		            {
			            Resources res = this.getResources();
			            if(res != null)
			            {
			            	this.expander = new PlaylistExpander(
			                		currentPlaylist.id, currentPlaylist.name);
			                if(this.expander != null)
			                {
			                	// The four string arrays come from the resource ids in the extras;
			                	// a missing extra gives an id of 0.
			                	String[] files = res.getStringArray(filesResId);
			                	String[] titles = res.getStringArray(titlesResId);
			                	String[] descriptions = res.getStringArray(descriptionsResId);
			                	String[] trackTypes = res.getStringArray(trackTypesResId);
			                	// Copy the playlist header to the expander
			                	this.expander.title = currentPlaylist.title;
			                	this.expander.creator = currentPlaylist.creator;
			                	this.expander.description = currentPlaylist.description;
			                	this.expander.info = currentPlaylist.info;
			                	
			                	// expand consumes the parallel arrays, and build produces the new
			                	// Playlist.
			                	playlist = this.expander.expand(files, titles,
			                			descriptions, trackTypes).build();
			                }
			            }
		            }
                	
                	// oldPlaylistId is reported because a cancelled or failed expansion may not
                	// have produced a playlist to take the id from.
                	if(this.expander != null && this.expander.isCancelled())
                	{
                		//Set cancelled
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                	}
                	else if(playlist != null)
                	{
        				// AudioService gets the expanded playlist before the static field and the
        				// broadcast are updated.
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives the expanded playlist.
        				AudioService.playlistExpanded(playlist);
            			if(playlist != null)
            			{
	                		Intent intent_ = new Intent();
	                		intent_.setAction(ACTION_PLAYLIST_EXPANDED);
	                		intent_.addCategory(Intent.CATEGORY_DEFAULT);
	                		setCurrentPlaylist(playlist);
	    	                intent_.putExtra(Audio409590_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    	                this.broadcastManager.sendBroadcast(intent_);
            			}
                		// The save runs after the expanded broadcast, so the status then moves on
                		// from EXPANDED to SAVED or ERROR_SAVING.
                		if(save)
                		{
                			savePlaylist(playlist, expandedFilename);
                		}
                	}
                	else
                	{
                    	// A null playlist here means expansion produced nothing, or resources or
                    	// the expander were unavailable.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                	}
                }
                else
                {
                	//Set error status
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// No playlist was present, so the error carries neither a filename nor an id.
                	broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action))
            {
                // SAVING is stored here and again inside savePlaylist. A null current playlist or
                // an empty filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio409590_PlaylistManager.getCurrentPlaylist();
            	final String filename = intent
        				.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_PLAYLIST_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand
            	;
            }
        }
    }
}
