/*
 * Runs load, expand and save requests for a playlist one at a time on a background worker. The
 * last loaded or expanded playlist is kept in a static field that other code reads through
 * getSharedPlaylist. Each step writes its PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so other components can poll progress with readStatus, isLoading and the like
 * from any context. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name. A CANCEL request is caught in onStartCommand on the main thread and flags the
 * running loader or builder so the worker can stop early.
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

public class Audio529380_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds only the most recent loader or builder.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives this service instance; it is set by the loaded and expanded
	 * broadcasts and by setSharedPlaylist.
	 */
	private static volatile Playlist sharedPlaylist; // The shared instance of the
											// currently loaded playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; it is checked before a load result is reported and before
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio529380_PlaylistManager() {
		super("Audio529380_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * file of any age is accepted; without this extra onHandleIntent would default to one day
	 * (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.LOAD",
				null, context, Audio529380_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Reads filename through a new PlaylistLoader and returns a playlist only when the read
	 * succeeds and its timestamp is young enough; otherwise it returns null after setting STALE,
	 * NOT_FOUND or ERROR_LOADING, or after a cancelled or failed read leaves the status as
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or stopped before reading
				} else {
					long age = now - playlistLoader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 3600000 ms before now,
					// age is 3600000 and the playlist is used; a timestamp in the future gives a
					// negative age and is treated as stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the new playlist here, before onHandleIntent
						// sends the loaded broadcast.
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
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename or an IOException each end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which every other route falls
					// through to.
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
	 * Keeps the in-memory status used by the broadcasts and onDestroy in step with the persisted
	 * one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			String key = "STATUS";
			if (preferences.contains(key)) {
				status = PlaylistStatus.valueOf(preferences.getString(key,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts here as well as in isSavingOrExpanding, so during an expansion both checks
	 * are true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, and
	 * dispatches on the action string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.LOAD"
					.equals(action)) {
				// The status becomes LOADING before the filename is checked, so an empty filename
				// also passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent
						.getLongExtra(
								"com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the null result, so a cancelled read reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// loadPlaylist was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist currently in the shared field, not on anything
				// carried by the intent.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// The four resource ids name string arrays that are read below and handed
					// together to addTracks; each id defaults to 0 when its extra is missing.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent
							.getBooleanExtra(
									"com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// An empty filename turns saving off, but a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									playlist.id,
									playlist.title);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Only the id, the title and these metadata fields are carried
								// over from the shared playlist; the tracks come from the resource
								// arrays.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist
										.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.info = playlist.info;
								expanded = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the builder was cancelled, any playlist that build returned is discarded
					// and an error is broadcast instead.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// broadcastPlaylistExpanded also replaces the shared playlist, so
							// later SAVE requests write the expanded version.
							AudioService.onPlaylistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever playlist is currently shared; if none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename);
			} else if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * load or expansion already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				// Stop what we're doing as quickly as possible
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super below and later reaches
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status extra is the current in-memory status, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only when a loaded playlist is broadcast, not inside
			// loadPlaylist itself.
			sharedPlaylist = playlist;
			intent.putExtra(
					"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra(
					"com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Carries the status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
	 * failed read), so receivers can tell why nothing loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(
					"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(
					"com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev546104.app969775.Audio529380.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static access lets other components read the playlist that SAVE and EXPAND act on, even when
	 * no service instance is running.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Replacing this changes which playlist the next SAVE or EXPAND request uses.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
