/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A cancel intent is handled in
 * onStartCommand on the main thread instead, so it can flag the loader or builder that
 * onHandleIntent is using at that moment. Every status change goes to the volatile status field
 * and is also written to SharedPreferences under "STATUS", where the static helpers read it. The
 * static currentPlaylist is set after a successful load or expand, and later expand and save
 * intents read it.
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

public class Audio529396_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app969775.Audio529396.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app969775.PlaylistManager.extra.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Static, so it outlives a single service instance. A load or expand must have succeeded
     * before an expand or save can use it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Sent as the EXTRA_STATUS of error and not-loaded broadcasts, so setStatus must run before
     * those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the work that is running on
     * the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and read by onHandleIntent; nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    private static final String PREFS_BASENAME = "com.mivorio.dev546104.app969775.Audio529396.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio529396_PlaylistManager() {
        super("Audio529396_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /** Use a local broadcast manager */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel takes effect even while onHandleIntent is
        // busy with an earlier intent. super.onStartCommand still queues the cancel intent, and
        // onHandleIntent ignores it.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                final PlaylistLoader l = loader;
                if(l != null) {
                    l.state = PlaylistLoader.LoadState.CANCELLED;
                }
                final PlaylistBuilder eb = expander;
                if(eb != null) {
                    eb.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while the playlist is being saved.
        if(status != PlaylistStatus.SAVING) {
            final PlaylistLoader l = loader;
            if(l != null && (l.isPending() || l.isRunning())) {
                l.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        final PlaylistBuilder b = expander;
        if(b != null && (b.isPending() || b.isRunning())) {
            b.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours. createLoadIntent passes 0, and a
                // value of 0 or less turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename still gets an error broadcast, but broadcastError then leaves
                // out the filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation can come from the flag, the loader state or the builder, and it is
                // reported as an error rather than a not-loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader reports failure without throwing, it is still
                // LOADING.
                if(playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if(playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored only on success, so a failed load keeps the
                        // previous playlist available to EXPAND.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = currentPlaylist;
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now, because currentPlaylist may be replaced later in this
                // branch.
                final String playlistId = pl.id;
                Playlist expanded = null;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                boolean saveAfterExpanding;
                final String playlistFilename;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // All four array ids must be given. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, such as the default
                // 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty name turns saving off here. A null name reaches savePlaylist,
                // which rejects it with ERROR_SAVING.
                if("".equals(playlistFilename)) {
                    saveAfterExpanding = false;
                }
                final Resources res;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        // The builder copies the title, author, info, description and image URL
                        // from the current playlist, then adds tracks from the four parallel
                        // arrays. It is stored in the field before building so that a cancel can
                        // stop it part way.
                        expander = new PlaylistBuilder(pl.id, pl.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = pl.author;
                            expander.info = pl.info;
                            expander.description = pl.description;
                            expander.imageUrl = pl.imageUrl;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked after build() returns, so a cancel during the build is reported
                // as CANCELLED_EXPANDING with the id captured earlier.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out and before it replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if(saveAfterExpanding) {
                        // The save runs on this same worker thread, and the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist from the last successful load or expand. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Do nothing. The onStartCommand method will set the cancel flag.
            }
        }
    }

    /**
     * Returns null when loading fails, is cancelled or is stale, and leaves the reason in status.
     * Only a fresh playlist is returned and announced to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if(loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            final long created = loader.timestamp;
            final long age = now - created;
            // With a maximum age of 86400000, a playlist written 90000000 ms ago has an age above
            // the limit and is STALE. A timestamp in the future makes the age negative and also
            // counts as stale.
            if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with an error broadcast. Otherwise it
     * writes through a new PlaylistLoader and broadcasts SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy does not cancel the loader while the status is
        // SAVING.
        loader = new PlaylistLoader(playlist);
        if(loader == null) {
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

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind apart by this status name, since every failure uses the
        // same action.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_BASENAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;

        if(prefs != null) {
            editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so getStatus called from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio529396_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the staleness check, so a saved playlist of any age is
        // accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN if nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs;
        final String status;
        final PlaylistStatus resultStatus;

        resultStatus = defaultStatus;
        prefs = cw.getSharedPreferences(PREFS_BASENAME, Context.MODE_PRIVATE);
        if(prefs == null) {
            return resultStatus;
        }
        if(!prefs.contains("STATUS")) {
            return resultStatus;
        }
        status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status);
    }

    /**
     * These checks read the stored status, not the service field, so they work from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
