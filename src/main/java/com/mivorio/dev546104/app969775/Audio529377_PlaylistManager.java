/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load job reads a playlist
 * file and checks its age. An expand job builds a new playlist from the current one plus four
 * string-array resources. A save job writes a playlist to a file. Each step stores its
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so the static
 * status queries can check progress from any ContextWrapper. Results go out as local broadcasts,
 * and the load and expand broadcasts also replace the static currentPlaylist that later expand and
 * save jobs read.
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

public class Audio529377_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action starts with this prefix, and getPrefix exposes it so receivers can
     * build or match the same action names.
     */
    private static final String PREFIX_STR =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager.";
    public static final String BROADCAST_ERROR =
            PREFIX_STR + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX_STR + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX_STR + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX_STR + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX_STR + "broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;
    public static String getPrefix() { return PREFIX_STR; }

    /**
     * Status lives under one key in a private preferences file, so it outlasts this service
     * instance and can be read without holding a reference to it.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev546104.app969775.Audio529377.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * store and expander point at the job in progress so onStartCommand and onDestroy, which run
     * on the main thread, can cancel it; volatile makes their writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset here, so for the rest of this instance's life later
     * load and expand jobs report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives single intents and service instances within the process; it
     * is set by the load and expand broadcasts and by setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio529377_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf converts the stored
     * constant name back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio529377_PlaylistManager() {
        super("Audio529377_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is; a load intent without this extra falls back to 86400000 ms, which is one
     * day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(Audio529377_PlaylistManager.ACTION_LOAD, null, context, Audio529377_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save job reuses store, so the loader is only marked cancelled when the status is not
        // SAVING; its state field is set directly rather than through a method.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            // Cancel the loading/parsing of the playlist source.
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expansion of the playlist.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the stored status is left unchanged.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename is reported as ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation outranks the result: the cancel flag or a cancelled loader or builder
            // reports CANCELLED_LOADING even when a playlist came back.
            if (cancelled
                    || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                // A null playlist covers stale, missing, unreadable and failed files; the
                // broadcast carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion reads the shared current playlist, so a load or a setCurrentPlaylist call
            // must come first in this process.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist destPlaylist = null;
            String callerId = sourcePlaylist.id;
            // Each array id falls back to 0 when the extra is missing, and 0 is not a resource id
            // that getStringArray can resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, so saveIt depends only on the boolean extra,
            // and savePlaylist then rejects the null name with ERROR_SAVING.
            boolean saveIt = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder is stored in the field before the arrays are read, so a cancel
                    // intent can reach it while tracks are being added.
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        // Only the description, image, author and info are copied from the source;
                        // the tracks come from the four resource arrays.
                        builder.description = sourcePlaylist.description;
                        builder.imageUrl = sourcePlaylist.imageUrl;
                        builder.author = sourcePlaylist.author;
                        builder.info = sourcePlaylist.info;
                        destPlaylist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancelled builder outranks a built playlist; callerId keeps the source id so
            // listeners can tie the error to the playlist they asked to expand.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, callerId);
            } else if (destPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears about the result before listeners do, and
                // broadcastPlaylistExpanded also makes destPlaylist the current playlist before
                // the optional save writes it.
                AudioService.onPlaylistExpanded(destPlaylist);
                broadcastPlaylistExpanded(destPlaylist);
                if (saveIt) {
                    savePlaylist(destPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, callerId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
            // name ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, so a cancel reaches a job already
        // running in onHandleIntent instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured against when the load
                // began, not when it finished.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed load returns null without setting a status, which leaves
                // LOADING in place.
                if (!store.isCancelled() && !store.hasFailed()) {

                    // For example, with a limit of 86400000 ms a file stamped 25 hours ago has an
                    // age of 90000000 ms and is STALE; a timestamp in the future (age below 0)
                    // also counts as stale.
                    long age = currentTime - store.timestamp;

                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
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
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The expand path calls this directly, so the status is set to SAVING here as well as in
        // onHandleIntent.
        setStatus(PlaylistStatus.SAVING);
        // store is replaced by a loader that wraps the playlist, which is why onDestroy does not
        // cancel the loader while the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String pid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Each error broadcast carries the current status name so receivers can tell which stage
        // failed; filename and playlist id are added only when known.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so receivers and later expand or
        // save jobs see the newly loaded playlist.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Writes both the field, read by onDestroy and the broadcasts, and the preferences, read by
     * the static queries; commit persists the value synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(PREFS_PLAYLIST_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
