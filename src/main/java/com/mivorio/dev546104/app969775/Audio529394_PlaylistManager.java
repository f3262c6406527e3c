/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by the LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as getStatus and isLoading can report progress from any Context without a running instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * successful load or expand also replaces the static currentPlaylist shared with other callers.
 * CANCEL is caught in onStartCommand on the main thread, which flags the running loader or builder
 * and stops the service; onHandleIntent later sees the flag and reports a cancelled status.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * @see IntentService
 */
public class Audio529394_PlaylistManager extends IntentService {
    /**
     * Action, extra, preferences-file and broadcast names below are all built on this path; only
     * PREF_STATUS is not.
     */
    private static final String PACKAGE_PATH = "com.mivorio.dev546104.app969775."; //$NON-NLS-1$
    private static final String MY_ACTION_PREFIX = PACKAGE_PATH; //$NON-NLS-1$
    /**
     * CANCEL is acted on in onStartCommand, the other three actions in onHandleIntent.
     */
    private static final String ACTION_LOAD = MY_ACTION_PREFIX + "Audio529394.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = MY_ACTION_PREFIX + "Audio529394.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = MY_ACTION_PREFIX + "Audio529394.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = MY_ACTION_PREFIX + "Audio529394.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    /**
     * Extra keys omit the Audio529394 segment, so they do not start with getActionPrefix();
     * FILENAME is input for LOAD, EXPAND and SAVE and also output in broadcasts.
     */
    private static final String EXTRA_PARAM_FILENAME = PACKAGE_PATH + "PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    
    /**
     * Read by LOAD: zero or less accepts saved data of any age, and an absent extra falls back to
     * one day.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = PACKAGE_PATH + "PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /**
     * Status lives in this private preferences file under the single key PREF_STATUS, stored as an
     * enum name.
     */
    private static final String PREFS_NAME = PACKAGE_PATH + "Audio529394.PlaylistManager";
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    /**
     * Ids of the four string-array resources that EXPAND reads and passes to addTracks.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID = PACKAGE_PATH + "PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_PARAM_TITLES_RES_ID = PACKAGE_PATH + "PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = PACKAGE_PATH + "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    /**
     * Honoured only when FILENAME is not the empty string; a null FILENAME still passes that test
     * and then fails in savePlaylist.
     */
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = PACKAGE_PATH + "PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = PACKAGE_PATH + "PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    
    private static final String MY_BROADCAST_PREFIX = PACKAGE_PATH; //$NON-NLS-1$
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = MY_BROADCAST_PREFIX + "Audio529394.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED = MY_BROADCAST_PREFIX + "Audio529394.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = MY_BROADCAST_PREFIX + "Audio529394.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_BROADCAST_PREFIX + "Audio529394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR = MY_BROADCAST_PREFIX + "Audio529394.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    /**
     * STATUS carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts; PLAYLIST_ID goes on
     * LOADED, EXPANDED and some ERROR broadcasts.
     */
    private static final String EXTRA_PARAM_STATUS = PACKAGE_PATH + "PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_PARAM_PLAYLIST_ID = PACKAGE_PATH + "PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    
    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; it changes only when a loaded or expanded playlist is broadcast, or
     * through setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; static readers see the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader created last, for loading or for saving, so CANCEL and onDestroy act on the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Builder of the most recent EXPAND, kept so CANCEL and onDestroy can cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    public Audio529394_PlaylistManager() {
        super("Audio529394_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Sets a zero maximum age, so loadPlaylist accepts the saved data however old its timestamp
     * is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio529394_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in queue order, and may block
     * on file and resource I/O.
     */
    @Override
	protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoading reports true as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                
                // A null or empty filename skips loading and reports ERROR_LOADING, with the
                // filename extra only if it was non-null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Checked after loading because cancellation can arrive mid-load; it
                    // overwrites any FRESH status loadPlaylist already wrote, though AudioService
                    // may by then have been given the playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // A null playlist leaves status at STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                // the loader reported failure without throwing; that status goes out in the
                // NOT_LOADED broadcast.
                if (playlist != null) {
                	broadcastPlaylistLoaded(playlist, filename);
                } else {
    				broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have set one first.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String existingId = existingPlaylist.id;
                Playlist newPlaylist = null;
                
                // A missing id extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String modifiedFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Example: a null filename with the flag true gives true here, and savePlaylist
                // then reports ERROR_SAVING; a filename of "" gives false.
                final boolean saveAfterExpanding = !"".equals(modifiedFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null){
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the existing id and title, and the metadata fields are
                        // copied over, so the expanded playlist replaces the old one
                        // under the same identity.
                        this.expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                        if (this.expander != null) {
                            // All four arrays are read before any metadata or tracks are added, so
                            // a bad resource id fails before the builder is filled.
                            final String[] resourcePaths = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            expander.author = existingPlaylist.author;
                            expander.imageUrl = existingPlaylist.imageUrl;
                            expander.description = existingPlaylist.description;
                            expander.info = existingPlaylist.info;
                            newPlaylist = expander.addTracks(resourcePaths, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }
                
                // The builder's own flag is checked, not just cancelled, because CANCEL during
                // addTracks marks the builder; such a build reports CANCELLED_EXPANDING even if
                // newPlaylist came back.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                } else if (newPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist switches
                    // to newPlaylist only inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                    // Saving uses newPlaylist directly rather than currentPlaylist, and moves
                    // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	savePlaylist(newPlaylist, modifiedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current when the intent is handled; a null
                // playlist or missing filename reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

    /**
     * Validates input, then writes through a new loader wrapping the playlist; only IOException is
     * caught, and on success the SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later CANCEL or onDestroy targets this save, not any
            // earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
				loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
			}
        }
	}

	/**
	 * Updates the in-memory field and the persisted copy together; commit writes synchronously, so
	 * the status is stored before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(final String name, final PlaylistStatus status) {
    	final SharedPreferences prefs =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
     		if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
     		}
    	}
	}    
    
	/**
	 * Works without a running service; an absent key gives UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
    	final SharedPreferences prefs =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
    /**
     * Also true during EXPANDING, as isSaving is, so callers see an expansion as both loading and
     * saving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only if the loader is neither cancelled nor failed and the data is young
     * enough. Example: a timestamp 5,000 ms before the call with maxAgeMillis 86,400,000 gives FRESH.
     * A negative age, with a timestamp later than the start, gives STALE unless maxAgeMillis <= 0.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Reading the clock before load keeps the load's own duration out of the age,
                // computed as before minus the saved timestamp.
                final long before = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves playlist null and status at the LOADING value
				// set by the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = before - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    // AudioService gets the fresh playlist here, before
	                    // broadcastPlaylistLoaded makes it currentPlaylist.
	                    AudioService.onPlaylistLoaded(playlist);
					} else {
	                    setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Sets currentPlaylist and broadcasts only for a non-null playlist; a null argument sends
     * nothing.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);  
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        if (playlist != null) {
        	currentPlaylist = playlist;
        	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);  
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the field's current value, as left by loadPlaylist.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with broadcastPlaylistLoaded, this is where an expansion becomes the current playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);  
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        if (playlist != null) {
        	currentPlaylist = playlist;
        	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Status is always included; filename and playlist id only when non-null, so receivers must
     * handle their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);  
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastManager is created here, before any intent is handled, because every broadcast
     * helper uses it.
     */
    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left running; otherwise a running or pending loader is marked
	 * CANCELLED, and a running or pending builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so
	 * CANCEL takes effect while another request is still being handled; the CANCEL intent still
	 * goes to super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
    			// stopSelf ends the service, and onDestroy then applies its own cancellation
    			// rules.
    			stopSelf();
    		}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the shared playlist from the last load, expand or setCurrentPlaylist; may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Returns the common start of all four action names and all five broadcast names; extra keys
	 * do not share it.
	 */
	public static String getActionPrefix() {
		return MY_ACTION_PREFIX + "Audio529394.PlaylistManager.";
	}
}
