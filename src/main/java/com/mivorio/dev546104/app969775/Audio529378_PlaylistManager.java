/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and run
 * one at a time on the worker thread, while cancel requests are caught earlier in onStartCommand
 * on the main thread. Each stage records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and the is... helpers, and
 * results go out as local broadcasts. The static currentPlaylist holds the last loaded or expanded
 * playlist, and expand and save act on it, so a load or setCurrentPlaylist must come first. Loader
 * and expander are kept in volatile fields so a cancel arriving on the main thread can stop them.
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

public class Audio529378_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio529378_PlaylistManager() {
        super("Audio529378_PlaylistManager");
    }

    /**
     * Creates an intent for action LOAD that loads the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns the age check off, because loadPlaylist only tests age when the
        // value is above 0; leaving the extra out would fall back to DEFAULT_MAX_AGE_MILLISECS
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished, was not cancelled and passed the age check;
     * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING,
     * or still LOADING when the loader was cancelled or failed without throwing).
     */
    private Playlist loadPlaylist(String strUrl, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel it while
        // it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load starts, so time spent loading does not count toward the file's
                // age.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, strUrl);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a maximum of 86400000 and a timestamp 90000000 ms before the
                    // start, the age is 90000000 and the file is STALE; a timestamp after the
                    // start gives a negative age and is also STALE.
                    final long fileAgeMillisecs = loadStartTime - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future.
                    if ((maxAgeMillisecs > 0) &&
                            ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is what sendErrorBroadcast and onDestroy read; the stored copy is what readStatus
     * sees from other contexts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences settings = null;
        settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the new status is readable once this returns on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING; a
     * successful save returns early, so the code after the if runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String strUrl) {
        if (playlist != null && strUrl != null && !"".equals(strUrl)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one wrapping this playlist, so onDestroy now sees the
            // save loader, which it leaves running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, strUrl);
                    setStatus(PlaylistStatus.SAVED);

                    sendSavedBroadcast(strUrl);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(strUrl, null);
    }

    private void sendSavedBroadcast(String strFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name tells receivers which stage failed; filename and id are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so the playlist outlives this service instance within the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not the field, so they work from any ContextWrapper even while
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The prefix shared by the ACTION_ and BROADCAST_ names; the EXTRA_ names do not start with
     * it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast manager is ready for every
        // send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final PlaylistStatus startStatus = PlaylistStatus.LOADING;
                // LOADING is stored first so isLoadingOrExpanding reports true during the whole
                // load.
                setStatus(startStatus);
                final String listUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) are rejected as
                // stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (listUrl == null || "".equals(listUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(listUrl, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(listUrl, maxAgeMillisecs);

                // A cancel can arrive from onStartCommand during the load, so the flag and both
                // workers are checked before any result is reported.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(listUrl, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, listUrl);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, so receivers can tell stale
                    // from not found from an error.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, listUrl);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the current playlist, so it fails at once with
                // ERROR_EXPANDING when nothing has been loaded or set.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;


                // A missing resource id arrives as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables saving; a null name passes this test, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean needToSave = !"".equals(expandedFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before building so a cancel sent earlier skips the resource work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel can reach it; the new playlist keeps the
                        // old id, title and metadata and gains the tracks from four parallel
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.description = oldPlaylist.description;
                            expander.info = oldPlaylist.info;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building takes priority over any built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the current one is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after AudioService has been told.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the expanded broadcast, so status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (needToSave) {
                        savePlaylist(newPlaylist, expandedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here too, because savePlaylist sets SAVING only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker is busy with the current intent;
            // a queued CANCEL would only run after that work ended.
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
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save run to its end.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The volatile fields are shared between the main thread and the worker thread.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Survives across service instances; read and written by the worker and by static callers.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; checked by load and expand.
     */
    private volatile boolean cancelled;
    /**
     * The most recently created loader, from either a load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Name of the preferences file holding the status.
     */
    private static final String PREF_NAME = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app969775.Audio529378.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
