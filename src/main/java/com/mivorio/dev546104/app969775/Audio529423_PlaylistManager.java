/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Loading reads a file through PlaylistLoader
 * and can reject it as stale by age. Expanding rebuilds the static current playlist with tracks
 * from four string-array resources through PlaylistBuilder, and can save the result afterwards.
 * Every step records a PlaylistStatus in a field and in private shared preferences, which the
 * static helpers read back so callers outside the service can check progress. Cancel requests are
 * caught in onStartCommand on the main thread and flag the loader or builder that the worker is
 * using.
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
 * <p/>
 */
public class Audio529423_PlaylistManager extends IntentService {

    /**
     * Replaced on every load or save and kept in a field so that onStartCommand and onDestroy,
     * which run on the main thread, can mark the loader in progress as cancelled; volatile so the
     * worker thread sees that change.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the expansion in progress, exposed to cancel requests from the main thread in
     * the same way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the latest status; setStatus also persists it so that the static queries
     * can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; EXPAND and SAVE work on it, and LOAD
     * and EXPAND replace it when they succeed.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * onHandleIntent routes on these action strings, except CANCEL, which onStartCommand acts on
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";


    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
     * one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager.broadcast.ERROR";

    /**
     * Names the shared preferences file that holds the status, and doubles as the action prefix
     * returned by getActionPrefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app969775.Audio529423.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    public Audio529423_PlaylistManager() {
        // The string names the worker thread that processes the queued intents.
        super("Audio529423_PlaylistManager");
    }


    /*
    Convenience method to create an intent to LOAD a playlist from a file
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit component intent, so it can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529423_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this helper accepts a file of any age; without the extra, onHandleIntent falls back to
        // one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /*
    Load a previously persisted playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Zero means "no limit" for maxAge in the check below.
        final long noMax = 0;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before reading, so the measured age does not include the
                // time spent loading.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled or failed load returns null and leaves the status as the caller set
                // it (LOADING); onHandleIntent then reports cancellation or broadcasts NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // don't need to do anything
                }
                else {
                    // an additional age check against what we require
                    long age = now - loader.timestamp;

                    // Example: now 10,000, timestamp 4,000, maxAge 5,000 gives age 6,000 > 5,000,
                    // so STALE; a timestamp later than now gives a negative age and is also STALE.
                    if (maxAge > noMax && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this fresh path builds a playlist, and AudioService hears of it
                        // before any broadcast is sent.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of NOT_LOADED can tell it apart
                // from read errors through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
    Get the current status as persisted in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                // The stored value is the enum name written by saveStatusPref.
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Convenience method to get the prefix for the actions used by this service
     */
    public static String getActionPrefix() {
        // The prefs name plus a dot matches the start of every action and broadcast string above,
        // but not the extra keys.
        return PREFS_NAME + ".";
    }

    /**
     * Override the current playlist held as a static.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or an empty or null file name is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. onDestroy does not cancel it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is set only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }

    }

    /**
     * Store the current status in memory and in persisted storage
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it, so the error broadcast carries
        // the new status.
        status = newStatus;
        saveStatusPref(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // broadcaster is assigned in onCreate, which runs before any intent is handled.
        broadcaster.sendBroadcast(intent);
    }


    private void saveStatusPref(String prefsName, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsName, newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after this one sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which error happened; every caller sets the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Get the playlist currently being used from the service
     *
     * @return null if it can't be found
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any context without a
        // service instance.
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


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving so that a save in progress can finish writing;
        // the builder is flagged whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // flag cancel
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // flag cancel
                expander.cancel();
            }
        }
        // Cancellation is flagged before the superclass shuts down the worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stays null unless a load or expansion produces a playlist.
        Playlist resultPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // One day (24*60*60*1000 = 86,400,000 ms), used only when the intent lacks the
                // max-age extra; createLoadIntent always sets 0.
                long maxAge = 24 * 60 * 60 * 1000;
                String fileName;

                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself, or leaves
                    // LOADING after a cancelled or failed load.
                    resultPlaylist = loadPlaylist(fileName, maxAge);

                    // if the loading or expansion were cancelled, report it as an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the result, so a cancelled request is
                        // reported as CANCELLED_LOADING rather than as NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (resultPlaylist != null) {
                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // EXTRA_STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING left over from a failed load.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other queries report the
                // work at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not swap the playlist mid-expansion.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // IDs of four parallel string-array resources holding the file names, titles,
                    // descriptions and track types of the new tracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name forces saveAfterExpanding to false; otherwise the extra
                    // decides.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    resultPlaylist = null;

                    // A cancel that arrived before this point ends the request before any builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }  else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder keeps the id and title of the current playlist, and
                            // the metadata copied below carries over too, so the expanded playlist
                            // replaces it under the same id.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // carry the playlist's metadata over to the expander
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.info = playlistToExpand.info;

                                // A null result is reported below as ERROR_EXPANDING.
                                resultPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // if the expansion was cancelled, report it and don't persist anything
                    if ((expander != null && expander.isCancelled()) ) {
                        // A builder cancelled during addTracks or build is reported as
                        // CANCELLED_EXPANDING, and nothing is broadcast as expanded or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast and
                            // before the static field changes.
                            AudioService.onPlaylistExpanded(resultPlaylist);

                            if (resultPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before receivers are told, so
                                // getCurrentPlaylist returns the expanded playlist.
                                currentPlaylist = resultPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so the status then moves on to SAVING and SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(resultPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the input
                // is invalid.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread before the intent is queued, so this
                // reaches work already running on the worker; the CANCEL intent later reaches
                // onHandleIntent, which does nothing with it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service; onDestroy then flags again any loader or
                // builder still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
