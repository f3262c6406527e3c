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
 * IntentService: intents are handled one at a time on a worker thread, in arrival order. Cancel
 * intents are intercepted earlier, in onStartCommand on the main thread, so the state shared
 * between the two threads is held in volatile fields.
 */
public class Audio529367_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions and broadcasts of this manager
     */
    private static final String PREFIX =
            "com.mivorio.dev546104.app969775.Audio529367.PlaylistManager.";

    /**
     * Intents for loading/saving/etc..
     */
    private static final String ACTION_PREFIX =
            PREFIX + "action.";

    private static final String ACTION_CANCEL_INTENT =
            ACTION_PREFIX + "CANCEL";

    private static final String ACTION_EXPAND_INTENT =
            ACTION_PREFIX + "EXPAND";

    private static final String ACTION_LOAD_INTENT =
            ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE_INTENT =
            ACTION_PREFIX + "SAVE";

    /**
     * Broadcasts sent about loading/expanding/saving
     */
    private static final String BROADCAST_PREFIX =
            PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Intent extras
     * -------------
	 */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The maximum age of a loaded playlist in milliseconds before it is considered stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Whether to save the playlist after expansion
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

	/**
	 * The ID of the playlist
	 * from {@link Playlist#id}.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Maximum age used when a load intent has no max age extra (one day)
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preferences for the playlist status
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev546104.app969775.Audio529367.PlaylistManager";

    /**
     * Key under which setStatus stores the status name. getStatus reads it back by enum name, so
     * renaming a PlaylistStatus constant breaks values already stored.
     */
    private static final String PREFERENCE_KEY_STATUS =
            "STATUS";

	/**
	 * The current playlist
	 */
	private static volatile Playlist currentPlaylist;

    /**
     * Set once a cancel intent is received; no further processing
     * should be done after that.
     */
	private volatile boolean cancelled;

    /**
     * Broadcast manager for sending the status of loading/expanding/saving.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist loader currently in use, or null.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The playlist expander currently in use, or null.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Status of playlist loading, expanding, and/or saving
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loads the playlist from the given filename.
	 * Returns null if the playlist is stale, the loading was cancelled, or if there is an error.
	 * Updates {@link #status} as appropriate.
	 * @param filename the filename of the playlist
	 * @param maxAgeMillis the maximum age of the playlist, or 0 for no limit
	 * @return the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stays null on cancel, failure, stale or missing file. When the loader is cancelled or
		// has failed, the status is left unchanged, which is LOADING when called from
		// onHandleIntent.
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Read the playlist file
				final long beforeMillis = System.currentTimeMillis();
				// Cancellation and failure come back as loader flags, not exceptions, so they are
				// checked right after load.
				loader.load(this,filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				// Check the age of the playlist
				final long playlistAge = beforeMillis - loader.timestamp;
				// Age is measured from just before reading. With maxAge 86400000, a file stamped
				// 90000000 ms earlier is STALE. A negative age (a timestamp in the future) is also
				// STALE. A maxAge of 0 or less skips the check.
				if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// Build the playlist
				result = loader.createPlaylist(this);

				// FRESH is stored before the playlist is handed to AudioService and before any
				// broadcast.
				setStatus(PlaylistStatus.FRESH);

				// Pass the loaded playlist to the AudioService
                AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status. onHandleIntent reports it as NOT_LOADED, not
				// as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Gets the status of the playlist
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				// The default is never used because contains was checked first.
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Gets the prefix used for the actions and broadcasts of this manager.
	 * @return the prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * Sets the current playlist
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the value outlives any one service instance and is shared with every caller
        // in the process.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given filename.
     * Updates {@link #status} as appropriate.
     * @param playlist the playlist
     * @param filename the filename of the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename fails without touching storage. The error broadcast carries the
        // filename, which may be null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so cancel intents and onDestroy see this loader. onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // Save the playlist file
                    loader.save(this,filename);
                    // SAVED is stored before the broadcast, so receivers calling getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null /* playlistId */);
                }
            }
        }
    }

	/**
	 * Returns an intent for loading a playlist.
	 * @param packageContext application context
	 * @param filename 		 the filename of the playlist
	 * @return the created intent
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
        // Explicit intent, delivered only to this service.
        final Intent result = new Intent(ACTION_LOAD_INTENT,
				null,
				packageContext,
				Audio529367_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME,filename);
		// 0 disables the staleness check. The one-day default applies only to load intents that
		// lack this extra.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* maxAgeMillis - no age limit */);

		return result;
	}
	
	/**
	 * Sets the current status and saves it in shared preferences
	 * @param status the status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts. The preferences feed the static is* queries
		// made from other components.
		this.status = status;
		saveStatus(PREFERENCE_KEY_STATUS, status);
	}

    /**
     * Broadcasts the fact that the playlist was saved
     * @param filename the filename of the playlist
     */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Saves the given status in the shared preferences
	 * @param key for the shared preferences
	 * @param status to save
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously on the worker thread before returning.
			    editor.commit();
			}
		}
	}

    /**
     * Broadcasts an error message
     * @param filename of the playlist
     * @param playlistId ID of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Local broadcast: only receivers in this process get it.
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Gets the current playlist.
	 * @return the current playlist or null if not available
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the playlist is currently being expanded
	 * @param context the context
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reflects the last stored status, which may come from a run that ended without finishing.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
	 * Returns whether the playlist is currently loading or expanding
	 * @param context the context
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the playlist is currently saving or expanding
	 * @param context the context
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

    /**
     * Constructor.
     */
	public Audio529367_PlaylistManager() {
		// Name of the worker thread.
		super("Audio529367_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper depends on this. onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // Cancel the loader if it is running, unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel the expander if it is running
        if ((expander != null) &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_INTENT.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is used only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from the service flag, the loader, or an earlier expander turns the
                    // outcome into CANCELLED_LOADING, even when a playlist was loaded and already
                    // passed to AudioService.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // No playlist, e.g. because it wasn't found or is stale.
                            // This is not necessarily an error.

                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Tells receivers why nothing was loaded, for example NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* playlistId */);
                    }
                }
            } else
            if (ACTION_EXPAND_INTENT.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field. Expansion works from this reference even if
                // currentPlaylist changes meanwhile.
                final Playlist urlSource = currentPlaylist;
                if (urlSource != null) {
                    Playlist playlist = null;
                    final String playlistId = urlSource.id;
                    int fileResId;
                    int titleResId;
                    int descriptionResId;
                    int trackTypeResId;
                    String filename;
                    boolean saveAfterExpanding = false;

                    // Load the arrays of the data to use for the expansion
                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    // All four id extras are required. A missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. In that case savePlaylist later reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) ) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, urlSource.id);
                        return;
                    } else {
                        // Prepare the expander
                        if (urlSource != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                final String[] filesArray;
                                final String[] titlesArray;
                                final String[] descriptionsArray;
                                final String[] trackTypesArray;

                                // Create the expander
                                expander = new Playlist.PlaylistBuilder(urlSource.id,urlSource.title);
                                // Stored in the field before expand runs, so a cancel intent or
                                // onDestroy can reach it during expansion.
                                if (expander != null) {
                                    // Read the file and data arrays
                                    filesArray = resources.getStringArray(fileResId);
                                    titlesArray = resources.getStringArray(titleResId);
                                    descriptionsArray = resources.getStringArray(descriptionResId);
                                    trackTypesArray = resources.getStringArray(trackTypeResId);

                                    // Copy the playlist info to the expander
                                    expander.author = urlSource.author;
                                    expander.description = urlSource.description;
                                    expander.info = urlSource.info;
                                    expander.imageUrl = urlSource.imageUrl;

                                    // Expand the playlist
                                    playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* filename */, playlistId);
                    } else {
                        if (playlist != null) {
                            // AudioService receives the expanded playlist, which also becomes
                            // currentPlaylist.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Pass the expanded playlist to the AudioService
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // From here on, save intents write the expanded playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Runs within the same intent. The status moves EXPANDED, SAVING, then
                            // SAVED or ERROR_SAVING, and a second broadcast follows the EXPANDED
                            // one.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist,filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null /* filename */, playlistId);
                        }
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is available without a current playlist.
                    broadcastError(null /* filename */, null /* playlistId */);
                }
            } else
            if (ACTION_SAVE_INTENT.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled, which may be
                // an expanded playlist.
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL_INTENT.equals(action)) {
                // Cancelling is already handled by onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent is delivered, ahead of intents still queued, so
        // the flag stops them. The flag belongs to this instance, so a service started later
        // begins uncancelled.
        if ((intent != null) && ACTION_CANCEL_INTENT.equals(intent.getAction())) {
            // Mark the service as "cancelled" so that queued intents
            // are not processed any further.
            cancelled = true;
            // Cancel the loader if it is running
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Cancel the expander if it is running
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still queued this way and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
