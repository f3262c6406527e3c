/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a stored playlist
 * through Playlist.PlaylistLoader. ACTION_EXPAND combines the current playlist with four
 * string-array resources through Playlist.PlaylistBuilder, and ACTION_SAVE writes the current
 * playlist back through a loader. The static currentPlaylist links these steps, so a load, or
 * setCurrentPlaylist, must come before expand or save has anything to use. Load, expand and save
 * each record a PlaylistStatus in a field and in SharedPreferences, where the static is… helpers
 * read it, and they report results through LocalBroadcastManager. ACTION_CANCEL is caught in
 * onStartCommand on the main thread so it can stop work already running on the worker thread.
 */
package com.mivorio.dev546104.app969775;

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
 * An {@link IntentService} for managing the playlist.
 * Loads and saves the source playlist, and expands it into the one for playback.
 */
public class Audio529385_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the last status under the key "STATUS", written by saveStatus and
	 * read by readStatus from any component.
	 */
	static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager";

	public static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.broadcast.ERROR";
    
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
	 * not match them.
	 */
	public static final String PARAM_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
    public static final String PARAM_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
    public static final String PARAM_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the loaded or expanded playlist outlives this instance, which IntentService stops
	 * once its queue is empty. It is volatile because the worker thread writes it and other
	 * threads read it.
	 */
	private static volatile Playlist currentPlaylist;

	private volatile PlaylistStatus status;

	/**
	 * Set by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader also does saving, because savePlaylist replaces it with one wrapping the
	 * playlist. That is why onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
    private LocalBroadcastManager broadcastManager;

    
    public Audio529385_PlaylistManager() {
        super("Audio529385_PlaylistManager");
        // Starts as UNKNOWN in memory only; the persisted value is untouched until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so a stored
     * playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529385_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so it is left to finish; only load work is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Returns the loaded playlist, or null if the load was cancelled or failed, the file is
	 * missing, an IOException occurs or the copy is stale; the status records the last three
	 * cases. On success it passes the playlist to AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Time is taken before loading, so the age is measured from the start of the
				// request.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long ageMillis = currentTime - timestamp;
					
					// A maxAge of 0 or less turns the check off. With maxAge 86400000 and a
					// timestamp 25 hours old, ageMillis is 90000000, so the status is STALE and
					// nothing is built. A timestamp in the future gives a negative age and is
					// STALE too.
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Lets other components see progress without a handle on the service instance; returns UNKNOWN
	 * when nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();  /* the action  */
            if (ACTION_LOAD.equals(action)) {           /* if that matches */
            	// LOADING is set first, so isLoadingOrExpanding reports it from the start, even
            	// for the empty-filename error below.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(PARAM_FILENAME);
            	// An absent extra means one day; createLoadIntent always sets 0.
            	long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);	// one day
            	
            	if (filename == null || "".equals(filename)) {
            		// error: no filename specified
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	
            	// Cancellation is checked before the result, so a playlist that did load is not
            	// made current here and BROADCAST_ERROR is sent instead.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
            	// LOADING when the loader failed without throwing.
            	if (playlist == null) {
Intent local;
local = new Intent();
local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
local.addCategory(Intent.CATEGORY_DEFAULT);
local.putExtra(PARAM_STATUS, status.name());
local.putExtra(PARAM_FILENAME, filename);
broadcastManager.sendBroadcast(local);

            		return;
            	}
            	
                if (playlist != null) {
                	// Stored before broadcasting, so receivers that call getCurrentPlaylist see
                	// the new playlist.
                	currentPlaylist = playlist;
	                Intent local = new Intent();
	                local.setAction(BROADCAST_PLAYLIST_LOADED);
	                local.addCategory(Intent.CATEGORY_DEFAULT);
	                local.putExtra(PARAM_FILENAME, filename);
	                local.putExtra(PARAM_PLAYLIST_ID, currentPlaylist.id);
	                broadcastManager.sendBroadcast(local);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from whatever currentPlaylist holds; if it is null the else
            	// branch reports ERROR_EXPANDING with no filename or id.
            	Playlist sourcePlaylist = currentPlaylist;
            	Playlist playlist = null;
            	String playlistId;
            	
                if (sourcePlaylist != null) {
                	playlistId = sourcePlaylist.id;
    	            // Each of these four ids must name a string-array resource; an absent extra
    	            // gives 0, which is not a valid resource id.
    	            final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
    	            final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
    	            final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
    	            final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
    	            final String filename = intent.getStringExtra(PARAM_FILENAME);
    	            // An empty filename turns saving off. A null filename with the flag set still
    	            // reaches savePlaylist, which then reports ERROR_SAVING.
    	            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
    	            
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                		return;
                	}
                	else if (sourcePlaylist != null) {
    	            	Resources res = getResources();
    	            	if (res != null) {
    	            		expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
    	            		if (expander != null) {
    			            	String[] files = res.getStringArray(filesResId);
    			                String[] titles = res.getStringArray(titlesResId);
    			                String[] descriptions = res.getStringArray(descriptionsResId);
    			                String[] trackTypes = res.getStringArray(trackTypesResId);
    			                
    			                // Playlist-level fields are copied from the source, so only the
    			                // tracks come from the resource arrays.
    			                expander.description = sourcePlaylist.description;
    			                expander.imageUrl = sourcePlaylist.imageUrl;
    			                expander.author = sourcePlaylist.author;
    			                expander.info = sourcePlaylist.info;
    			                
    			               	// build runs on the worker thread while ACTION_CANCEL can call
    			               	// expander.cancel() from the main thread; the isCancelled check
    			               	// below catches that case.
    			               	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	            		}
    	            	}
    	            }
                	
                	if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	
                    if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService is told before the broadcast and before currentPlaylist is
                    	// replaced.
                    	AudioService.onPlaylistExpanded(playlist);
                    	
    	                if (playlist != null) {
        	                Intent local = new Intent();
    	                	local.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                	local.addCategory(Intent.CATEGORY_DEFAULT);
	                	 
        	                // The expanded playlist replaces the source as current, so a later
        	                // ACTION_SAVE writes the expanded one.
        	                currentPlaylist = playlist;
	        	        	local.putExtra(PARAM_PLAYLIST_ID, currentPlaylist.id);

	        	        	broadcastManager.sendBroadcast(local);
    	                }
                    	
                    	// Saving follows the EXPANDED broadcast, so receivers hear
                    	// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                    	if (saveAfterExpanding) {
                    		savePlaylist(playlist, filename);
                    	}
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            	
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before the save so onDestroy leaves the loader alone; savePlaylist
            	// reports ERROR_SAVING if currentPlaylist or the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
            	return;
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }


	/**
	 * Runs on the main thread as each intent arrives, before the worker thread handles it, so a
	 * cancel reaches work already in progress instead of waiting in the queue. The cancel intent
	 * still goes to super and is queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();  /* the action  */
	        if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	            // stopSelf leads to onDestroy, which cancels the loader and expander again unless
	            // a save is in progress.
	            stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A successful save sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all reach ERROR_SAVING with BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
	    	try {
	    		if (loader != null) {
					loader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
	    		}
	    		// Returning here skips the error path below, so of the failures inside the try,
	    		// only the IOException catch reaches it.
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the persisted copy in step; the field feeds broadcast extras and the
	 * persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        
     	local.setAction(BROADCAST_PLAYLIST_SAVED);
     	local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(PARAM_FILENAME, filename);
        
        broadcastManager.sendBroadcast(local);		
	}

    private void saveStatus(String itemName, PlaylistStatus itemValue)
    {
    	SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(itemName, itemValue.name());
    			// commit writes synchronously, so the status is stored before the caller
    			// broadcasts. This disk write happens on the calling thread, which is the worker
    			// thread in onHandleIntent.
    			editor.commit();
    		}
    	}
    }

    /**
     * The error broadcast carries the current status, so receivers can tell which step failed;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        
     	local.setAction(BROADCAST_ERROR);
     	local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			local.putExtra(PARAM_FILENAME, filename);
		}
        if (playlistId != null) {
        	local.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(local);
	}

	
	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ constant above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app969775.Audio529385.PlaylistManager.";
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus call without
	 * needing the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	

}
