/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Every status change is saved to shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can answer without a service instance.
 * onHandleIntent picks the work by action. A load reads a file and checks its age, an expand adds
 * tracks from resource arrays to the current playlist and can then save it, and a save writes the
 * current playlist. A successful load or expand stores its result in a static field. Cancel
 * requests are handled in onStartCommand on the main thread, which flags and cancels the loader or
 * builder that the worker is using.
 */
package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app969775.Playlist.PlaylistBuilder;
import com.mivorio.dev546104.app969775.Playlist.PlaylistLoader;
import com.mivorio.dev546104.app969775.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread, which is why the fields they share are volatile.
 */
public class Audio529373_PlaylistManager extends IntentService {

	/**
	 * Request actions; ACTION_CANCEL takes effect in onStartCommand, not in the queue.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the
	 * status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.broadcast.ERROR";

	/**
	 * Unlike the action strings, these extra keys do not contain the Audio529373 segment.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
	/**
	 * Value is in milliseconds; onHandleIntent uses 86400000 (one day) when the extra is absent,
	 * and zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The file holds a single entry under STATUS, written by setStatus and read by readStatus, so
	 * the last status outlives this service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	// currently loaded playlist
	private static volatile Playlist currentPlaylist;

	public Audio529373_PlaylistManager() {
		super("Audio529373_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio529373_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, was stale, was not found or hit an I/O
	 * error. If the loader is cancelled or fails without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading started; if loader.timestamp is 1000 ms before
				// started and maxAge is 86400000, age is 1000 and the playlist is accepted.
				final long started = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check age of playlist
					final long age = started - loader.timestamp;
					// A negative age (timestamp later than the start) counts as stale unless
					// maxAge is 0 or less.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						// OK
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent publishes currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * The action strings start with this prefix, and the preferences name is the prefix without
	 * its trailing dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev546104.app969775.Audio529373.PlaylistManager.";
	}
	
	/**
	 * Replaces the shared playlist without changing the status or sending a broadcast.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A save stores its
	 * loader in the shared field, and onDestroy will not cancel it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error status and error broadcast below.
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
	 * Updates the in-memory status used by broadcasts and persists it, in that order.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}
	
	private void broadcastSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void storeStatus(final String name, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the status that was last set, so callers set the failure status before
	 * calling this; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, which may be left over from an instance that was
	 * destroyed mid-task.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts as loading here, and as saving in isSaving, because an expand may be
		// followed by a save.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses broadcastManager, so it depends on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending save is left alone so it can finish, while loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so a missing or empty
				// filename changes LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation may have been set concurrently by onStartCommand, through the
					// flag or either worker object; an expander left cancelled by an earlier
					// expand on this instance also sends a load down this branch.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader was cancelled or failed quietly.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// This replaces whatever loadPlaylist set, FRESH included, in which case
						// AudioService has already received the playlist but currentPlaylist was
						// not updated.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local copy shadows the static field, so the expansion works on one
				// snapshot.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String id = currentPlaylist.id;
					// Each id defaults to 0 when missing; getStringArray(0) throws
					// Resources.NotFoundException, so all four ids are needed.
					final int arraysResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the save extra set,
					// savePlaylist runs and reports ERROR_SAVING.
					boolean bSave = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies the id, title, author, description, imageUrl and
							// info from the current playlist, then adds tracks from the four
							// resource arrays.
							expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(arraysResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descrsResId);
								final String[] trackTypes = resources.getStringArray(ttypesResId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.info = currentPlaylist.info;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during the build is checked before a null result, and each
					// failure returns before AudioService is notified or a broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}

					// This passes the expanded playlist; the static field is replaced with it
					// just below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is updated before the broadcast goes out.
						Audio529373_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The status then moves from EXPANDED to SAVING and ends as SAVED or
					// ERROR_SAVING.
					if (bSave) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// With no current playlist, the error broadcast has neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds at this moment; if it is null, the result
				// is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach work
			// already running on the worker; stopSelf stops the service, which runs onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
