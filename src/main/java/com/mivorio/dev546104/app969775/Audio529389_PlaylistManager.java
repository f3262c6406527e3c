/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the instance field and in shared preferences. Other components can then poll it with readStatus
 * and its helpers without binding. A successful load or expand stores the result in the static
 * currentPlaylist just before broadcasting, and a save writes whichever playlist is current.
 * Cancel requests are caught in onStartCommand on the main thread and flag the running loader or
 * expander, because the queued copy of the intent would only run after the current job.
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

public class Audio529389_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the last status under the STATUS key; every instance shares it, and
	 * readStatus can read it while no service is running.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager";
	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.broadcast.ERROR";

	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each short-lived service instance; it is set just before the
	 * loaded or expanded broadcast goes out, so a receiver calling getCurrentPlaylist sees the new
	 * list.
	 */
	private static volatile Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio529389_PlaylistManager()
	{
		super("Audio529389_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
	 * accepted however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio529389_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ names use a
	 * shorter one and do not match it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app969775.Audio529389.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN if nothing was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		    s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks until the value is on disk; every setStatus call comes from
				// onHandleIntent, so this runs on the worker thread.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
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
		// The loader is left alone while status is SAVING, because savePlaylist reuses
		// playlistLoader for writing; only a load or pending load is marked CANCELLED here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that lands after
					// loading still reports CANCELLED_LOADING and the playlist is neither
					// broadcast nor made current, though loadPlaylist may already have set FRESH
					// and told AudioService.
					if ((cancelled) ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
						// failure without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a current playlist; without one it fails at once with
				// ERROR_EXPANDING and no id.
				final Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null)
				{
					final String playlistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can be true, and savePlaylist then
					// rejects the null path with ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
					else if (originalPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The builder gets the original id and title, and the remaining
							// metadata is copied before addTracks takes the four parallel resource
							// arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (this.playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = originalPlaylist.description;
								playlistExpander.info = originalPlaylist.info;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;

								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during addTracks or build is checked first, so
					// a built playlist is dropped if the expander was cancelled.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// AudioService is told about the expanded playlist. The broadcast below
						// then replaces the current playlist with the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
							broadcastPlaylistExpanded(newPlaylist);
						if (save)
						{
							// Saving runs in this same worker call after the expanded broadcast,
							// so SAVING and then SAVED or ERROR_SAVING replace EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startid)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// IntentService calls onStartCommand on the main thread and only queues the intent, so
			// handling cancel here reaches a job still running on the worker thread.
			if (intent != null && ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startid);
	}

	static void setCurrentPlaylist(Playlist newlist)
	{
		currentPlaylist = newlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return result;

		try
		{
			final long before = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			final boolean wasCancelled = this.playlistLoader.isCancelled();
			final boolean hasFailed = this.playlistLoader.hasFailed();
			// Returns null without setting a status, so a failed load leaves LOADING for the
			// caller to broadcast.
			if (wasCancelled || hasFailed)
			{
				return result;
			}
			// Age of the stored playlist when this load began. With maxAgeMillis 86400000 and a
			// timestamp 90000000 ms old, 90000000 exceeds the limit and the result is STALE; a
			// negative age, meaning a timestamp in the future, is STALE too.
			final long loadingMillis = before - this.playlistLoader.timestamp;
			if (maxAgeMillis > 0 &&
				(loadingMillis < 0 ||loadingMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			// FRESH is set and AudioService is told only when the file opened, was not cancelled
			// or failed, and was young enough.
			result = this.playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		// EXTRA_STATUS carries the status set just before, which lets receivers tell a
		// cancellation from a failure; filename and id are added only when known.
		Intent copyIntent = new Intent();
		copyIntent.setAction(BROADCAST_ERROR);
		copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		copyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			copyIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			copyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(copyIntent);
	}

	private void broadcastPlaylistLoaded(Playlist newPlaylist, String path)
	{
		if (newPlaylist == null)
			return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(newPlaylist);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist)
	{
		if (newPlaylist == null)
			return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(newPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,  path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change goes through here, so the field used in broadcasts and the stored
	 * preference hold the same value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatusPref(STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlist, String path)
	{
		boolean saved = false;
		// No playlist, or a null or empty path, skips writing and falls through to ERROR_SAVING.
		if (playlist != null && path != null && !"".equals(path))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces playlistLoader, so onDestroy and a cancel see this saving
			// loader rather than a finished load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					this.playlistLoader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
					saved = true;
				}
				catch(IOException e)
				{
					// The exception is only printed; saved stays false, so the code below reports
					// ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, (String)null);
		}
	}
}
