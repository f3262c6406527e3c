/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the shared playlist with tracks from string-array resources, and
 * SAVE writes the shared playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static is* helpers can report progress to other components.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE act on, so they depend on an earlier LOAD, EXPAND or
 * setSharedPlaylist call. A CANCEL intent is caught in onStartCommand on the main thread and flags
 * the loader and builder that the worker is using.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529369_PlaylistManager extends IntentService {
	/**
	 * Holds the current loader or saver. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Static so the playlist outlives this service instance, since an IntentService stops once its
	 * queue is empty. A successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
	 */
	private static volatile Playlist sharedPlaylist;
	private static final String PREFS_NAME = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager";
	private static final String PACKAGE_NAME = "com.mivorio.dev546104.app969775.Audio529369.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app969775.PlaylistManager.extra.";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * A CANCEL intent sets this flag, and LOAD checks it after loading while EXPAND checks it
	 * before building. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last status set on this instance, and error broadcasts carry its name. Other
	 * components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;


	public Audio529369_PlaylistManager() {
		super("Audio529369_PlaylistManager");
	}

	/**
	 * Static methods for constructing intents and retrieving information
	 */

	public static String getActionPrefix() {
		return PACKAGE_NAME;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PACKAGE_NAME + "action.LOAD", null, context, Audio529369_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, so an old file still loads as FRESH.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(STATUS_PREF)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Lifeycle methods
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * loader and builder while the worker is still busy with an earlier intent. The intent is
	 * still passed to super, and it later reaches onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation
		if(intent != null && (PACKAGE_NAME + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if(playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Called with no start id, stopSelf asks the service to stop even if other intents are
			// still queued.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// cancel a file write. Pending or running loads and builds are cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * Event handler invoked when message received
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PACKAGE_NAME + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without this extra, files older than 86400000 ms (24 hours) count as stale;
				// createLoadIntent sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					// Attempt to load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested before the result, so a load that finished but was
					// cancelled in the meantime reports CANCELLED_LOADING, and the playlist is not
					// shared.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// The load process was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null) {
						// Broadcast success and share the playlist
						if(loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast failure
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set: STALE for a file past its
						// age limit, NOT_FOUND or ERROR_LOADING from an exception, or still
						// LOADING when the loader reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((PACKAGE_NAME + "action.EXPAND").equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the shared playlist
				Playlist sharedPlaylist = getSharedPlaylist();
				// With no shared playlist, EXPAND reports ERROR_EXPANDING with neither a filename
				// nor an id.
				if(sharedPlaylist != null) {
					String sharedPlaylistid = sharedPlaylist.id;
					// Each extra is the id of a string-array resource, read below with
					// getStringArray, and the four arrays go to addTracks together.
					int filesArrayId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test, so with the flag set,
					// savePlaylist(newPlaylist, null) runs and reports ERROR_SAVING. Only an empty
					// string turns saving off.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					// Checked before any resources are read, so a cancel received earlier by this
					// instance stops the expansion without building.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						return;
					}
					else if(sharedPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The builder starts from the shared playlist's id and title, and its
							// description, image URL, author and info are copied over before the
							// resource tracks are added.
							playlistBuilder = new PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
							if(playlistBuilder != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								playlistBuilder.description = sharedPlaylist.description;
								playlistBuilder.imageUrl = sharedPlaylist.imageUrl;
								playlistBuilder.author = sharedPlaylist.author;
								playlistBuilder.info = sharedPlaylist.info;
								newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel sent from onStartCommand during the build is detected here and
					// takes precedence over a non-null result.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylistid);
					}
					else if(newPlaylist != null) {
						// AudioService gets the playlist before sharedPlaylist is replaced and the
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which is shared further down.
						AudioService.onPlaylistExpanded(newPlaylist);
						// Broadcast success and share the playlist
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the persisted status moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sharedPlaylistid);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((PACKAGE_NAME + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves the static sharedPlaylist; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if((PACKAGE_NAME + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist and sets FRESH only when the load was neither cancelled, failed nor
	 * stale. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String PlaylistXmlFileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Open a playlist to read
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before load, so the time spent reading does not add to the
				// file's age.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, PlaylistXmlFileName);
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Return null; the caller checks for cancellation
				}
				else {
					long age = timestamp - playlistFile.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms
					// earlier, the age exceeds the limit, so the result is STALE with no playlist.
					// A stamp later than now gives a negative age, which is also STALE, and a
					// maxAgeMillisecs of 0 skips the test.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					}
					else {
						playlist = playlistFile.createPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch comes before the one for IOException, its superclass, so a missing
				// file reports NOT_FOUND instead of ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException e) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus(newStatus);
			}
		}

		return playlist;
	}
	
	/**
	 * Reports SAVED through broadcastPlaylistSaved. It falls through to ERROR_SAVING when the
	 * playlist is null, the name is null or empty, or save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Open a playlist to write
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					boolean result = false;
					playlistFile.save(this, fileName);
					// This is reached only when save returned without throwing.
					result = true;
	
					if (result) {
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						return;
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy that readStatus
	 * serves stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatusPref(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name so receivers can tell cancellation from
	 * failure. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
