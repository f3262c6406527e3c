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
 * Background worker for loading, expanding and saving playlists. IntentService handles one intent
 * at a time on a worker thread. Progress is kept in the status field and in SharedPreferences, so
 * the static helpers can query it without a service instance. Results go out as local broadcasts.
 */
public class Audio529364_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app969775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app969775.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app969775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager";
    /**
     * Static so the playlist outlives each service instance. It is replaced before the matching
     * broadcast is sent.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status;

    public Audio529364_PlaylistManager() {
        super("Audio529364_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action and broadcast names begin with this prefix; extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app969775.Audio529364.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the built playlist or null. A stale copy sets STALE, a missing file NOT_FOUND and
     * other I/O errors ERROR_LOADING. If the loader was cancelled or failed, null comes back
     * with the status unchanged.
     */
    private Playlist loadPlaylist(String str, long j) {
        PlaylistStatus playlistStatus;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, str);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Age of the saved copy. With j = 86400000 (24 h), a copy saved 2 h ago (j2 =
                    // 7200000) is used. A future timestamp gives a negative age and is STALE
                    // unless j <= 0.
                    long j2 = currentTimeMillis - this.playlistLoader.timestamp;
                    if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                        Playlist build = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(build);
                        return build;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                return null;
            } catch (FileNotFoundException unused) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(playlistStatus);
            return null;
        }
        return null;
    }

    /**
     * An absent key means UNKNOWN. The stored string goes through valueOf, so it must be an exact
     * PlaylistStatus name or an IllegalArgumentException is thrown.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * A null or empty filename, or an IOException, ends in ERROR_SAVING and an error broadcast
     * carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, (String) null);
    }

    /**
     * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Must run before any broadcast that carries the status, since broadcastError and the
     * NOT_LOADED broadcast read this.status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; only other loader work is.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent is acted on in onStartCommand and does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, (String) null);
                    return;
                }
                // Without the max-age extra the limit is 86400000 ms (24 h); createLoadIntent
                // passes 0 for no limit.
                Playlist loadPlaylist = loadPlaylist(stringExtra, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // A cancel request, or a cancelled loader, wins over any result,
                // and the loaded playlist is dropped.
                if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, (String) null);
                    return;
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, (String) null);
                    return;
                } else if (loadPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Published before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = loadPlaylist;
                    intent2.putExtra(EXTRA_FILENAME, stringExtra);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                    return;
                } else if (loadPlaylist == null) {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader failed.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                    return;
                } else {
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs currentPlaylist. Without it the result is ERROR_EXPANDING with
                // neither filename nor playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String str = playlist.id;
                    // Missing resource-id extras default to 0, which getStringArray cannot
                    // resolve, so callers must pass all four.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename. A null
                    // filename passes this check but then fails in savePlaylist with ERROR_SAVING.
                    boolean z = !"".equals(stringExtra2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist2 = null;
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                // The builder copies the current playlist's metadata before
                                // the resource arrays are added.
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.imageUrl = playlist.imageUrl;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.info = playlist.info;
                                playlist2 = this.playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during build discards
                    // playlist2.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, str);
                        return;
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist2;
                            intent3.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            this.broadcastManager.sendBroadcast(intent3);
                        }
                        if (z) {
                            savePlaylist(playlist2, stringExtra2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, str);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or filename gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * a running load or expansion without waiting behind it. stopSelf then ends the service, which
     * runs onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
