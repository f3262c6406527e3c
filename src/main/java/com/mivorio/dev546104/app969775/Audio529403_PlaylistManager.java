/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, driven
 * by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll it through readStatus and the isXxx
 * helpers. Results go out as local broadcasts that carry the status name, a filename and/or a
 * playlist id. The active playlist lives in a static field that the loaded and expanded broadcasts
 * update just before sending. CANCEL is acted on in onStartCommand, because onHandleIntent would
 * only reach it after the running request finishes.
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

public class Audio529403_PlaylistManager extends IntentService {
	/**
	 * Action strings share the prefix returned by getActionPrefix, so a receiver can match them
	 * and the broadcast strings below by prefix.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.CANCEL";
	private final static String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.action.SAVE";
	
	private final static String BROADCAST_LOADED = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_SAVED = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_NOTLOADED = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast strings, so getActionPrefix
	 * does not match them.
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLISTID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAXAGE = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILES_RES = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key inside the service's own SharedPreferences file, holding PlaylistStatus.name() of the
	 * latest status.
	 */
	private final static String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Set only by CANCEL and never cleared, so once set every later EXPAND handled by this service
	 * instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Written on the worker thread and read from onDestroy and the broadcast helpers, hence
	 * volatile; setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so getCurrentPlaylist works without a service instance; EXPAND and SAVE read their
	 * input playlist from here.
	 */
	private static volatile Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Audio529403_PlaylistManager() {
		super("Audio529403_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app969775.Audio529403.PlaylistManager.";
	}	
	
	/**
	 * maxAge 0 turns off the staleness test in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio529403_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAge = 0;
		intent.putExtra(EXTRA_MAXAGE, maxAge);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; the stored value is written by
	 * persistStatus, and valueOf parses it back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivorio.dev546104.app969775.Audio529403.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, since the SAVING check keeps a running save
		// from being marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents and handles them one at a time, so cancellation is
			// flagged here on the calling thread, where the worker's current loader or expander
			// can see it at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD action expects EXTRA_FILENAME and EXTRA_MAXAGE
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 hours) default applies only when the extra is missing;
				// createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAXAGE, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check comes before the null test, so a cancelled load reports an
					// error even if a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist leaves whatever status loadPlaylist set (STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader failed or was cancelled), and
					// broadcastNotLoaded sends that name.
					if (playlist != null)
					{
						// Broadcast that playlist was loaded OK. 
						broadcastLoaded(filename, playlist);
					} else {
						// Couldn't load the playlist for some reason
						broadcastNotLoaded(filename);
					}
				} else {
					// No filename provided. 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND action expects EXTRA_FILES_RES, EXTRA_TITLES_RES, EXTRA_DESCRIPTIONS_RES, and EXTRA_TRACK_TYPES_RES
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio529403_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so doSave then depends only on
					// EXTRA_SAVE; savePlaylist rejects the null later and reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel the
							// build while addTracks runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								// The four resource arrays are passed to addTracks together as
								// parallel columns of track data.
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);
								Playlist.PlaylistBuilder builder = expander;
								// Only the tracks are rebuilt; info, author, image and
								// description carry over from the source playlist.
								builder.info = playlist.info;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked after build because CANCEL can arrive on another thread while
					// addTracks is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpanded makes the expanded
						// playlist current, and only after that is it optionally saved.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE action expects EXTRA_FILENAME
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(Audio529403_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* this is handled in onStartCommand() */
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent reading the file is not counted
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
						// age is 90000000 > 86400000, so the result is STALE and null; a timestamp
						// after now gives a negative age and is also stale.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						} else {
							// Only this branch produces a non-null playlist; cancelled or failed
							// loads skip it and leave the status unchanged.
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field's loader with one wrapping the playlist, so cancellation and
			// onDestroy now act on the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so a receiver that calls getCurrentPlaylist sees the
			// new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLISTID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLISTID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOTLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send only after setStatus, since receivers learn the reason from this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLISTID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =  
				getSharedPreferences(
						"com.mivorio.dev546104.app969775.Audio529403.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
					edit.putString(key, status.name());
					// commit writes synchronously, so a readStatus call made after setStatus
					// returns sees the new value.
					edit.commit();
			}
		}
	}
}
