/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving a playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static getStatus helpers can report progress to other components. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * reads. Cancel requests arrive in onStartCommand on the main thread and set volatile flags, which
 * the worker checks after each long step.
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

public class Audio529382_PlaylistManager extends IntentService
{
	/**
	 * Every ACTION_ and BROADCAST_ string below starts with this prefix; the EXTRA_ keys use a
	 * different prefix and do not.
	 */
	private static final String _action_prefix = "com.mivorio.dev546104.app969775.Audio529382.PlaylistManager.";
	public static final String ACTION_LOAD = _action_prefix+"action.LOAD";
	public static final String ACTION_EXPAND = _action_prefix+"action.EXPAND";
	public static final String ACTION_CANCEL = _action_prefix+"action.CANCEL";
	public static final String ACTION_SAVE = _action_prefix+"action.SAVE";
	public static final String BROADCAST_LOADED = _action_prefix+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = _action_prefix+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = _action_prefix+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = _action_prefix+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = _action_prefix+"broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000, one day).
	 */
	public static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The key under which setStatus stores the status's enum name, and from which getStatus reads
	 * it back.
	 */
	private static final String STATUS_PERSISTENCE_KEY = "STATUS";
	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist; it is
	 * volatile because the worker thread writes it while other threads read it.
	 */
	private static volatile Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread writes this through setStatus, and onDestroy reads it on the main thread;
	 * sendErrorBroadcast copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * loadPlaylist and savePlaylist each replace this with a new loader; onStartCommand and
	 * onDestroy mark the current one as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio529382_PlaylistManager()
	{
		super("Audio529382_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return _action_prefix;
	}

	/**
	 * A max age of 0 turns off the staleness check, so a playlist loaded through this intent is
	 * never reported as STALE, however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent res = new Intent(ACTION_LOAD, null, context, Audio529382_PlaylistManager.class);
	    res.putExtra(EXTRA_FILENAME, filename);
	    res.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
		return res;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when the service is not running; it returns UNKNOWN when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null)
	    	if (prefs.contains(STATUS_PERSISTENCE_KEY))
	    	{
	    		String s = prefs.getString(STATUS_PERSISTENCE_KEY, PlaylistStatus.UNKNOWN.name());
	    		res = PlaylistStatus.valueOf(s);
	    	}
	    return res;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent; the super call still queues the CANCEL,
	 * which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
	    {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		stopSelf();
	    	}
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is cancelled; the
		// expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
						loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();

	        if (ACTION_LOAD.equals(action))
	        {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
	    		if (filename == null || "".equals(filename))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
	    			return;
	    		}
	            Playlist p = loadPlaylist(filename, maxAge);
				// A cancel may arrive from the main thread while loadPlaylist runs, so all three
				// sources are checked afterwards, and a playlist that did load is then discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
	            // A null result carries whatever status loadPlaylist left, such as STALE,
	            // NOT_FOUND or ERROR_LOADING; if the loader reports failure without throwing, the
	            // status stays LOADING.
	            if (p == null)
	            {
    				Intent broadcast = new Intent();
    				broadcast.setAction(BROADCAST_NOT_LOADED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra(EXTRA_STATUS, status.name());
    				broadcast.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcast);
	            	return;
	            }
	    		if (p != null)
	    		{
	    			Intent broadcast = new Intent();
			    	broadcast.setAction(BROADCAST_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The static playlist is switched before the broadcast is sent, so receivers
	    			// that call getCurrentPlaylist see the new one.
	    			currentPlaylist = p;
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    			broadcastManager.sendBroadcast(broadcast);
	    		}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
				setStatus(PlaylistStatus.EXPANDING);
				// The base is captured once, so a concurrent setCurrentPlaylist cannot change it
				// partway through the expansion.
				Playlist base = currentPlaylist;
	    		if (base != null)
	    		{
	    			String playlistID = base.id;
	    			Playlist exp = null;
	    			// A missing extra yields resource id 0.
	    			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	    	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	    	    	// A null filename passes this test, because "".equals(null) is false, but
	    	    	// savePlaylist then rejects it and reports ERROR_SAVING.
	    	    	boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    		if (cancelled)
		    		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, base.id);
						return;
		    		}
		    		else if (base != null)
		    		{
			    		Resources res = getResources();
			    		if (res != null)
			    		{
							// The builder reuses the base playlist's id and title, so
							// EXTRA_PLAYLIST_ID in the expanded broadcast matches the id of the
							// playlist that was loaded.
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null)
							{
				    			String[] titles = res.getStringArray(titlesResID);
				    			String[] files = res.getStringArray(filesResID);
				    			String[] descriptions = res.getStringArray(descriptionsResID);
				    			String[] types = res.getStringArray(typesResID);
				    			// copy the existing playlist's metadata over to the expanded one
				    			expander.author = base.author;
				    			expander.imageUrl = base.imageUrl;
				    			expander.description = base.description;
				    			expander.info = base.info;
				    			// addTracks takes files first, then titles, descriptions and
				    			// types, which is not the order in which the arrays were read
				    			// above.
				    			exp = expander.addTracks(files, titles, descriptions, types).build();
			    			}
			    		}
		    		}
		    		// Cancellation is checked first, so a build finished after a cancel is never
		    		// published, even when exp is non-null.
		    		if (expander != null && expander.isCancelled())
		    		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
		    		}
		    		else if (exp != null)
		    		{
						setStatus(PlaylistStatus.EXPANDED);
			    		// The expanded playlist is passed here before the static one is switched to
			    		// it.
			    		AudioService.onPlaylistExpanded(exp);
			    		if (exp != null)
			    		{
			    			Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = exp;
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, exp.id);
			    			broadcastManager.sendBroadcast(broadcast);
			    			// The save runs synchronously on this worker thread, so the status
			    			// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    			if (saveAfterExpanding)
			    				savePlaylist(exp, saveFilename);
			    		}
		    		}
		    		else
		    		{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
		    		}
	    		}
	    		else
				{
					// With no current playlist there is nothing to expand, so the broadcast
					// carries no filename and no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
				// savePlaylist sets SAVING again; if the current playlist or the filename is null,
				// it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist exp = currentPlaylist;
    			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(exp, saveFilename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// nothing to do; cancellation is handled in onStartCommand
	        }
	    }
	}
	
	private Playlist loadPlaylist(String playlistName, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, with maxAge 86400000 and a timestamp two days old, age is
				// 172800000, which is greater than maxAge, so the status becomes STALE and null is
				// returned. A timestamp in the future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				
				loader.load(this, playlistName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge > 0 && ((age < 0) || (age > maxAge)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before it is returned, and so before
						// onHandleIntent makes it the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
	}


	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the persisted copy feeds the static getters
	 * used by other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
 	    persistStatus(STATUS_PERSISTENCE_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app969775.Audio529382.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null)
	    	{
	    		edit.putString(key, value.name());
	    		// commit writes synchronously, so the new status is on disk before setStatus
	    		// returns.
	    		edit.commit();
	    	}
	    }
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist to save it; because the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is unusable, or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String playlistName)
    {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus before this; a null
	 * filename or id is left out of the broadcast.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
    {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
