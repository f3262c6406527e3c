/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and, if the file is new enough, makes it the static current playlist. An
 * expand rebuilds that current playlist with tracks from four string-array resources, and a save
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, so the static helpers can check progress from any context. A cancel intent
 * acts as soon as it arrives, in onStartCommand, by flagging the active loader and builder.
 */
package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529400_PlaylistManager extends IntentService {
	static final String ACTION_BASE = "com.mivorio.dev546104.app969775.Audio529400.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	static final String EXTRA_BASE = "com.mivorio.dev546104.app969775.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String BCAST_BASE = ACTION_BASE + "broadcast.";
	static final String BCAST_ERROR = BCAST_BASE + "ERROR";
	static final String BCAST_PLAYLIST_LOADED = BCAST_BASE + "PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = BCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_SAVED = BCAST_BASE + "PLAYLIST_SAVED";
	static final String PREFS_NAME = "com.mivorio.dev546104.app969775.Audio529400.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Shared by all instances and by callers of the static accessors. It is set after a successful
	 * load or expand, read as the template for an expand, and read as the source for a save.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also used for saving: savePlaylist replaces it with a loader that wraps the playlist being
	 * written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio529400_PlaylistManager() {
		super("Audio529400_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio529400_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so it reflects the last step that was
		// recorded even after the service instance is gone.
		final PlaylistStatus status = Audio529400_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio529400_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio529400_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. Stored values are enum names written by saveStatus, and
		// valueOf maps them back.
		if ((sharedPreferences != null) && sharedPreferences.contains(PREFS_KEY_STATUS)) {
			statusToReturn = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusToReturn;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio529400_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result below is sent through this manager. onCreate runs before any intent is
		// handled, so the manager is always set in time.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}	

	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			// Only cancel the loader when not saving.
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the status before any broadcast, because sendErrorBroadcast and the
				// not-loaded broadcast copy the current status into EXTRA_STATUS.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit defaults to 1000 * 3600 * 24 = 86,400,000 ms,
				// which is one day. createLoadIntent always passes 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000 * 3600 * 24));
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel that arrived during the load overrides any result; a playlist that
					// did load is then dropped.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendErrorBroadcast(filename, (String)null);
					} else {
						if (playlist == null) {
							// A null playlist without a cancel means the file was missing or
							// stale, or loading failed or threw. The status extra carries whatever
							// status loadPlaylist left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see it.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist, set by an earlier load or by
				// setCurrentPlaylist. Without one it ends in ERROR_EXPANDING.
				final Playlist templatePlaylist = currentPlaylist;
				Playlist playlist = null;
				String templatePlaylistId = null;
				if (templatePlaylist != null) {
					templatePlaylistId = templatePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean doSave = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					// Catches a cancel that came in before the builder existed. A later cancel is
					// detected through expander.isCancelled below.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building, so a cancel from onStartCommand
							// or onDestroy can reach this builder while it runs.
							this.expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
							if (this.expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = this.expander;
								// Metadata comes from the template, so the expanded playlist keeps
								// its id, title, author, image, description and info. Only the tracks
								// come from the resources.
								builder.author = templatePlaylist.author;
								builder.imageUrl = templatePlaylist.imageUrl;
								builder.description = templatePlaylist.description;
								builder.info = templatePlaylist.info;
								playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after building, so a playlist finished during a
					// cancel is discarded.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, templatePlaylistId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save. The
							// save then writes the expanded playlist, not the template.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent expandIntent = new Intent();
								expandIntent.setAction(BCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(expandIntent);
							}
							if (doSave) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.sendErrorBroadcast(null, templatePlaylistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this intent is processed. If there is
				// none, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, the handling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService handles queued intents one at a time on a worker thread. A cancel must
		// therefore act here, on arrival, to reach a load or expand that is still running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the builder and also the loader unless
			// the status is SAVING.
			this.stopSelf();
		}
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				final long dateNow = System.currentTimeMillis();
				this.loader.load(this,filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Cancelled or failed, so no playlist is returned
				} else {
					final long dateRetrieved = this.loader.timestamp;
					// Example: dateNow 10,000 and timestamp 4,000 give an age of 6,000. With a max
					// of 5,000 the file is STALE and no playlist is returned. A negative age, from
					// a timestamp ahead of the clock, also counts as stale.
					final long playlistAge = dateNow - dateRetrieved;
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// It gives NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		// A missing playlist or filename skips writing and goes straight to the ERROR_SAVING path.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			error = true;
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load. While the status is SAVING, onDestroy leaves
			// this loader running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			} else {
				try {
					this.loader.save(this, filename);
					// SAVED and the saved broadcast happen only when save returns without an
					// IOException.
					this.setStatus(PlaylistStatus.SAVED);
					this.sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}			
			}
		}
		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Keeps the field, which broadcasts read, in step with the stored copy, which the static
		// queries read.
		this.saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		// The filename and playlist id extras are added only when non-null, so receivers must
		// handle either being absent.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);		
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(savedIntent);
	}

}
