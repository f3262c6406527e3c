/*
 * Runs a service that holds one in-memory audio cache map, the current one, named by a cache file
 * name, and drives helper services around it. FileDownloader fetches audio into the map's cache
 * directory, AudioCacheSaver and AudioCacheLoader write and read named cache files, and
 * AudioCacheUpdater records downloads that finish for a cache file other than the current one.
 * Requests come in through the public methods or through onStartCommand actions. The helpers
 * answer with local broadcasts, which four inner receivers apply to the map and re-send under this
 * service's own AudioCache actions. A static registry keyed by file name hands maps to the saver
 * and is where loaded maps are looked up. Unsaved changes are tracked by comparing two timestamps,
 * and a count of running downloads decides when the service saves and leaves the foreground.
 */
package com.mivorio.dev546104.app969775;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoader by delegating each item operation to the current map. Every public
 * accessor checks cacheMap for null, because onDestroy clears it, and falls back to an empty
 * default.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Shared by every instance and by the saver and loader, so it is a ConcurrentHashMap. It is
     * created lazily by putCacheMap, which ignores empty names. Until then getCacheMap returns
     * null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * An empty value means the cache has no name yet. In that state saveIfChanged cannot save,
     * because startSaver ignores empty names, and setCurrentFile merges the unnamed map into the
     * first named one.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight, or empty. startLoader will not start a second load for the same
     * name until a loader result clears this.
     */
    private String loadingFileName;
    /**
     * Holds a name to load once the current save reports back. Each saver result starts it, and
     * startLoader clears it when it loads that same name.
     */
    private String queuedFileName = "";
    /**
     * Obtained in onCreate. Every status and result broadcast in this service goes through it, so
     * only receivers inside this process see them.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field stays null until onCreate registers the receiver and goes back to null
     * when onDestroy unregisters it, so neither method registers twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set to saveStartTime when a save is confirmed. Changes stamped after that start time still
     * count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after each load or merge. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight, or empty. startSaver drops a repeat request for the same name,
     * and the saver receiver only accepts results whose name matches this one.
     */
    private String savingFileName;
    /**
     * Taken when the saver is started, not when it finishes, so a change made during the save
     * keeps hasUnsavedChanges true.
     */
    private long saveStartTime;
    /**
     * Raised by one for each download request and lowered when a tracked download ends. It is
     * clamped at zero; reaching zero triggers a save of pending changes and drops the foreground
     * notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second listener. It receives each status change after the STATUS_CHANGE broadcast
     * has gone out. Null means no forwarding.
     */
    private CacheLoader.StatusListener listener;
    /**
     * URIs whose download this service started or saw begin. The set is created on first add and
     * reset to null whenever its last entry is removed, so every reader must allow for null.
     */
    private Set<String> pendingUrls;

    /**
     * Given to every map the service adopts, so that file deletions done by the map itself turn
     * into a DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created with the default size as a field initializer. switchToFile and the merge-and-delete
     * path replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to each adopted map. Every status change goes through here, which is what marks the
     * cache as changed for saveIfChanged.
     */
    private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // The timestamp is set before anything is broadcast, so a receiver that reacts by
            // saving already sees the change as unsaved.
            lastChangeTime = System.currentTimeMillis();
            String stateName = state.name();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.STATUS", stateName);
            statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Size passed to the constructor of every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Called once per download request. startForeground with the same notification id replaces the
     * notification that is already shown, so only the counter grows with each call.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry. For example,
     * putCacheMap("mix", null) unregisters "mix" and leaves the other entries alone.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (audioCacheMaps != null) {
                if (audioCacheMap != null) {
                    audioCacheMaps.put(fileName, audioCacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created yet, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap audioCacheMap = null;

        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null) {
                audioCacheMap = audioCacheMaps.get(fileName);
            }
        }

        return audioCacheMap;
    }

    /**
     * Writes the boolean key "notfound_" plus the name into the "AudioCacheService" preferences,
     * for example "notfound_mix" for "mix". apply() writes in the background, but a later read in
     * this process already sees the value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String filenameKey = "notfound_" + fileName;
                    editor.putBoolean(filenameKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same "notfound_" key that markNotFound writes. It returns false for an empty name
     * and for names that were never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String filenameKey = "notfound_" + fileName;
                notFound = prefs.getBoolean(filenameKey, false);
            }
        }
        return notFound;
    }

    /**
     * Registers the map under the name before starting the saver, so the saver finds the map in
     * the registry by the FILENAME extra. The saver is launched with startForegroundService
     * because of Android's limits on starting background services.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMap != null) {
                // Repeat calls for the name already being saved are dropped until a saver result
                // clears savingFileName. A save for a different name replaces the tracked name and
                // start time.
                if (!fileName.equals(savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, audioCacheMap);
                    saverIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * A request for the name already loading is ignored. Clearing a matching queuedFileName keeps
     * the saver receiver from starting the same load again later.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * If no map is registered for the name, an empty placeholder map becomes current (with
     * shouldMerge the current map serves as the placeholder) and the loader is started; the loaded
     * map is adopted later through the LOADED broadcast. Otherwise
     * the registered map becomes current, and with shouldMerge the entries of the map being
     * replaced are merged into it first.
     */
    private void switchToFile(String fileName, boolean shouldMerge) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);

        if (newCacheMap == null) {
            if (!shouldMerge || cacheMap == null)
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The listener is attached again even when the current map is reused as the
            // placeholder, so the placeholder's changes keep being stamped and broadcast.
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // The registered map takes this service's listeners before it becomes current, so its
            // later deletions and status changes are broadcast like those of any other map.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;

            if (shouldMerge) {
                if (cacheMap != null) {
                    if (newCacheMap != cacheMap) {
                        // Entries flow from the outgoing map into the registered one. The
                        // registered map survives, and the outgoing map is only dropped as the
                        // current map.
                        newCacheMap.mergeFrom(cacheMap);
                    }
                }
            }

            cacheMap = newCacheMap;
        }
        // Set in both branches. A LOADED broadcast for this name therefore passes the
        // currentFileName check in the loader receiver.
        currentFileName = fileName;
    }

    /**
     * Starts the saver only when a change was stamped after the start of the last confirmed save.
     * Example: lastChangeTime 5000 and lastSaveTime 4000 start a save; if both are 4000, nothing
     * happens.
     */
    private void saveIfChanged() {
        boolean unsavedChanges = hasUnsavedChanges();

        if (unsavedChanges) {
            // This local is not used by the code that follows.
            long currentTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent when a request finds the file already on disk, so listeners get its path without a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Saves the current map under its name no matter whether it has changed. With an empty name,
     * startSaver does nothing.
     */
    private void saveCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * Strictly greater. A change stamped in the same millisecond that the last confirmed save
     * started counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Also used by the updater receiver, so listeners get the same DOWNLOADED broadcast whether
     * the finished download belonged to the current cache or to another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The FROM_URI extra carries the item key, and TO_PATH carries the path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.DELETED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Built once and reused. Content text and progress set by one caller stay on the shared
     * builder until another call overwrites them. The "audio_cache" channel it names is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Does nothing once onDestroy has cleared the map, as do the other delegating setters.
     */
    public final void setStatusProgress(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, state);
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    /**
     * The locked flag is passed through as the map's cached flag.
     */
    public final void setLocked(String key, boolean locked) {
        if (cacheMap != null)
            cacheMap.setCached(key, locked);
    }

    /**
     * Only asks FileDownloader to cancel while the item is QUEUED or DOWNLOADING. The item's
     * status changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    CacheItem.CacheState state = cacheMap.getStatus(key);

                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.mivorio.dev546104.app969775.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.TIMESTAMP", System.currentTimeMillis());
                        // The downloader echoes back the cache file name, which lets the receiver
                        // tell whether a result belongs to the current cache.
                        intent.putExtra("com.mivorio.dev546104.app969775.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no map. Callers that build a File from the result then get a
     * relative path.
     */
    public final String getCacheDirectory() {
        String cacheDirectory;

        if (cacheMap == null) {
            cacheDirectory = "";
        } else {
            cacheDirectory = cacheMap.getCacheDirectory();
        }

        return cacheDirectory;
    }

    /**
     * Falls back to CacheItem.empty() so callers never get null from this method when there is no
     * map.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem cacheItem;
        if (cacheMap == null) {
            cacheItem = CacheItem.empty();
        } else {
            cacheItem = cacheMap.getItem(key);
        }
        return cacheItem;
    }

    public final boolean hasItem(String key) {
        boolean hasItem;
        if (cacheMap == null) {
            hasItem = false;
        } else {
            hasItem = cacheMap.contains(key);
        }
        return hasItem;
    }

    /**
     * True only when the map marks the item as cached. Whether the file is still on disk is not
     * checked here.
     */
    public final boolean hasCachedFile(String key) {
        boolean hasCachedFile;
        if (cacheMap == null) {
            hasCachedFile = false;
        } else {
            hasCachedFile = cacheMap.isCached(key);
        }
        return hasCachedFile;
    }

    /**
     * Returns "" when there is no map; otherwise it returns whatever path the map has stored for
     * the key.
     */
    public final String getCachedPath(String key) {
        String cachedPath;

        if (cacheMap == null) {
            cachedPath = "";
        } else {
            cachedPath = cacheMap.getPath(key);
        }

        return cachedPath;
    }

    public final String getItemName(String uri) {
        String itemName = "";
        if (cacheMap != null) {
            itemName = cacheMap.getItemName(uri);
        }
        return itemName;
    }

    /**
     * Whatever name is given, the current map is what gets saved. A SAVE_CACHE request with
     * another name therefore writes the current entries under that name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * False when the set is null or the URI is null, so callers need no null checks of their own.
     */
    final boolean isPending(String uri) {
        boolean isPending = false;
        if (pendingUrls != null) {
            if (uri != null) {
                isPending = pendingUrls.contains(uri);
            }
        }
        return isPending;
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast can safely add a URI again after
     * requestDownload has added it.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(uri);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that are not
     * tied to an item.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILE", "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Tells listeners that the named file's entries are now part of the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.LOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * fileName must not be null. Selecting the current name again does nothing. When there is no
     * map, the code goes straight to switchToFile with no save and no merge.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                // An unnamed cache is merged into the newly selected one
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // The current map is saved under its old name before switchToFile replaces
                // cacheMap and currentFileName; done afterwards, the save would go to the wrong
                // file.
                saveCurrent();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Same as requestDownload without replacing a cached file and without autoplay.
     */
    public final boolean download(String uri) {
        return requestDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached on disk, or
     * when a download was started. Returns false when there is no map, the URI is empty, or
     * storage is unavailable.
     */
    public final boolean requestDownload(String uri, boolean replace, boolean autoPlay,
                                         PendingIntent autoPlayIntent) {
        // A second request for a URI that is still downloading starts nothing and is reported as
        // handled.
        if (isPending(uri))
            return true;

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // With replace set, this check is skipped and the file is fetched again. If the
                // map calls the file cached but it is gone from disk, the code falls through and
                // downloads it again.
                if (!replace && cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }

                if (CacheSettings.isStorageAvailable()) {
                    // Marked QUEUED before the downloader starts. The status listener therefore
                    // stamps a change and broadcasts the queued state at once.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                    {
                        // The result of mkdirs is not checked. A directory that cannot be created
                        // shows up later as a downloader error.
                        File dir = new File(cacheMap.getCacheDirectory());
                        dir.mkdirs();
                    }

                    // The file name must be stored in the map before getPath is called, because
                    // TO_PATH is built from it.
                    String fileName = cacheMap.generateFileName(uri);
                    cacheMap.setFileName(uri, fileName);

                    Intent downloaderIntent;
                    downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", cacheMap.getPath(uri));
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", autoPlay);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoPlayIntent != null) {
                        downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // The downloader is always told not to overwrite. The replace flag only
                    // affects the cached-file check above.
                    downloaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.OVERWRITE", false);

                    // An HTML response is rejected as not being audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.mivorio.dev546104.app969775.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Each request raises activeDownloads by one here. The matching decrease comes
                    // from the downloader's DOWNLOADED, CANCELLED or ERROR broadcast, or from the
                    // updater's result.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloaderIntent);
                    // Added after the start, so a repeat request returns at the isPending check
                    // while this download runs.
                    addPendingUrl(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads another cache file so that FileDownloaderReceiver's sibling, the loader receiver, can
     * fold the current entries into it and then delete it. Names already marked not found and the
     * current name are skipped, so a file handled once is not loaded again.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Returns true once a cached item is found, even before the background delete finishes. The
     * outcome is reported by a DELETED or ERROR broadcast. A file already missing from disk only
     * clears the item's flags, and no broadcast is sent.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    if (CacheSettings.isStorageAvailable()) {
                        if (cacheMap.isCached(key)) {
                            final String path = cacheMap.getPath(key);

                            if (path != null) {
                                if (path.length() > 0) {
                                    if (new File(path).exists()) {
                                        FileDeleteTask fileDeleteTask;
                                        fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                                if (success) {
                                                    cacheMap.setCached(key, false);
                                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                                    broadcastDeleted(key, path);
                                                } else {
                                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                        fileDeleteTask.execute(path);
                                    } else {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    }
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each bind returns a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a map exists, and registers the four result
     * receivers. Results from the helper services only arrive after this has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Android O and later need a channel before a notification can be posted. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has normally created a map already. This only replaces a missing
        // map or the AudioCacheMap.EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the name lets startSaver accept a save for any file from the start.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason, so startLoader accepts any name at first.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    /**
     * Receivers are unregistered first, so no further results touch this instance. The result of
     * the save started by saveIfChanged therefore never reaches this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving has to come before the map is detached and cleared, because the saver takes the
        // map from this call.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the accessors return their empty defaults instead of touching a stale map.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action, so the intent and its action must be non-null. START and
     * SET_ITEM do nothing. START_NOT_STICKY keeps the system from restarting the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.START")) {
        } else {
            if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                // A missing FILENAME falls back to the current name. If both are empty, startSaver
                // ignores the request.
                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null) {
                        if (currentFileName.length() > 0) {
                            fileName = currentFileName;
                        }
                    }
                }

                // With ONLY_IF_CHANGED set, nothing is saved when no change is newer than the last
                // confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(fileName);
                }
            } else if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.LOAD_CACHE")) {
                // Uses the same fallback to the current name. startLoader ignores the request when
                // the name is still empty.
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null) {
                        if (currentFileName.length() > 0) {
                            fileName = currentFileName;
                        }
                    }
                }
                startLoader(fileName);
            } else if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");
                boolean replace = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.OVERWRITE", false);
                boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT");
                // The extras map onto requestDownload's parameters, and its boolean result is
                // discarded.
                requestDownload(uri, replace, playWhenReady, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev546104.app969775.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");
                deleteCachedFile(uri);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Applies FileDownloader broadcasts to the current map. An event counts when it names the
     * current cache file or when the current map already holds the URI. Events that match neither
     * are dropped, except DOWNLOADED, which is also sent to AudioCacheUpdater for the cache file
     * it names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.AUDIO_CACHE_FILENAME");
            // A null cache name in the broadcast never matches, so such events depend only on the
            // map containing the URI.
            boolean isCurrentCache = audioCacheFilename != null
                    && audioCacheFilename.equals(currentFileName);

            if ("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // A download the downloader started on its own is tracked from here on, so
                        // its later end lowers activeDownloads.
                        addPendingUrl(uri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isCurrentCache || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.TO_PATH");
                        // Marking the item cached before setting its status means listeners that
                        // see DOWNLOADED can already read it as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URI is removed from pendingUrls, because after the
                        // removal isPending would return false and the count would not drop.
                        boolean decrementDownloads = isCurrentCache || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, toPath);

                        // Example: two downloads make activeDownloads 2. The first DOWNLOADED
                        // lowers it to 1. The second lowers it to 0, which starts a save and
                        // removes the notification.
                        if (decrementDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file
                    if (!isCurrentCache) {
                        // All downloader extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, and then the cache name, key and path are set
                        // explicitly for the updater.
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updateIntent;
                                    updateIntent = new Intent("com.mivorio.dev546104.app969775.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }

                                    updateIntent.putExtra("com.mivorio.dev546104.app969775.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updateIntent.putExtra("com.mivorio.dev546104.app969775.extra.KEY", uri);
                                    updateIntent.putExtra("com.mivorio.dev546104.app969775.extra.PATH", toPath);
                                    // Started as a foreground service for the same reason as the
                                    // saver.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else {
                // Updates the shared notification with the file name and byte progress. Example:
                // "/sdcard/cache/track.mp3" shows "track.mp3"; a path with no separator is shown
                // whole.
                if ("com.mivorio.dev546104.app969775.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");

                    if (uri != null && uri.length() > 0) {
                        if (isCurrentCache || cacheMap.contains(uri)) {
                            long downloadedBytes = intent.getLongExtra("com.mivorio.dev546104.app969775.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app969775.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.TO_PATH");
                            String displayName = "";
                            if (path != null) {
                                int slashPos = path.lastIndexOf('/');
                                if (slashPos < 0)
                                    slashPos = path.lastIndexOf('\\');
                                if (slashPos >= 0) {
                                    displayName = path.substring(slashPos + 1);
                                } else {
                                    displayName = path;
                                }
                            }
                            // The long byte counts are cast to int, which wraps for sizes above
                            // Integer.MAX_VALUE bytes. A total of 0 gives a progress bar with zero
                            // as its maximum.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                    .build();
                            // Posting under the foreground notification's id replaces that
                            // notification rather than adding a second one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    if ("com.mivorio.dev546104.app969775.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");

                        if (uri != null && uri.length() > 0) {
                            if (isCurrentCache || cacheMap.contains(uri)) {
                                // The status becomes CANCELLED even for a URI that is not pending.
                                // Only pending or current-cache downloads lower the counter.
                                cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                                if (isCurrentCache || isPending(uri)) {
                                    if (pendingUrls != null) {
                                        pendingUrls.remove(uri);
                                        if (pendingUrls.isEmpty())
                                            pendingUrls = null;
                                    }

                                    --activeDownloads;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        // Marks the item ERROR and forwards the downloader's message. Without a
                        // message, it sends the generic error broadcast with an empty FILE extra.
                        if ("com.mivorio.dev546104.app969775.FileDownloader.broadcast.ERROR".equals(action)) {
                            String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");

                            if (uri != null && uri.length() > 0) {
                                if (isCurrentCache || cacheMap.contains(uri)) {
                                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                                    String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE");

                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                        broadcastIntent.putExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE", errorMessage);
                                        broadcastIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILE", uri);
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                    } else {
                                        broadcastError();
                                    }

                                    // As for DOWNLOADED and CANCELLED, only downloads this service
                                    // counts lower activeDownloads.
                                    if (isCurrentCache || isPending(uri)) {
                                        if (pendingUrls != null) {
                                            pendingUrls.remove(uri);
                                            if (pendingUrls.isEmpty())
                                                pendingUrls = null;
                                        }

                                        --activeDownloads;
                                        if (activeDownloads <= 0) {
                                            activeDownloads = 0;
                                            saveIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results only for the save in flight. Each of SAVED, CANCELLED and
     * ERROR clears savingFileName and starts any queued load. Only SAVED moves lastSaveTime
     * forward, so after a failure the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Confirms the save as of when it started; changes made since then still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev546104.app969775.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null) {
                        if (queuedFileName.length() > 0) {
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else {
                // A cancelled save is reported under the file's name and leaves hasUnsavedChanges
                // as it was.
                if ("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                    if (fileName != null && fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";

                        if (queuedFileName != null) {
                            if (queuedFileName.length() > 0) {
                                startLoader(queuedFileName);
                                queuedFileName = "";
                            }
                        }
                    }
                } else {
                    // A failed save sends the generic error broadcast. The next saveIfChanged
                    // tries again because lastSaveTime did not move.
                    if ("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                        if (fileName != null && fileName.equals(savingFileName)) {
                            broadcastError();
                            savingFileName = "";

                            if (queuedFileName != null) {
                                if (queuedFileName.length() > 0) {
                                    startLoader(queuedFileName);
                                    queuedFileName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Only keys still in pendingUrls lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.PATH");

                    // Autoplay happens here, not in FileDownloaderReceiver, when the download
                    // belonged to another cache file; the copied extras supply the flag and
                    // intent.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev546104.app969775.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        String toPath = path;
                        // Listeners get DOWNLOADED whether or not the key was pending. Only the
                        // pending case also touches the counter.
                        broadcastDownloaded(key, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        String toPath = path;
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else {
                // CANCELLED and ERROR from the updater only release the pending entry and the
                // counter. No broadcast is sent to listeners.
                if ("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.KEY");

                    if (key != null && key.length() > 0) {
                        if (isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.KEY");

                        if (key != null && key.length() > 0) {
                            if (isPending(key)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty())
                                        pendingUrls = null;
                                }

                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. A plain load is adopted only if its name is still current,
     * and a merge-and-delete load folds the current map into the loaded one. CANCELLED and errors
     * for plain loads clear loadingFileName only when the name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete path: the loaded map of the other file takes in the current
                    // entries, becomes current under the current name, and its own file is
                    // deleted.
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap newCacheMap = getCacheMap(fileName);

                                if (newCacheMap != null) {
                                    newCacheMap.deleteListener = deleteListener;
                                    newCacheMap.statusListener = statusListener;
                                    if (newCacheMap != cacheMap && cacheMap != null) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCacheMap;
                                    // Re-registered under the current name so that the next save
                                    // writes the merged entries there. With an unnamed current
                                    // cache, putCacheMap ignores this.
                                    putCacheMap(currentFileName, cacheMap);

                                    // The merged cache file is no longer needed
                                    {
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory, where the cache file lives. The
                                        // delete result is ignored.
                                        File path = getFileStreamPath(fileName);
                                        final String path2 = path.getAbsolutePath();

                                        if (path.exists()) {
                                            FileDeleteTask fileDeleteTask;
                                            fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                                @Override
                                                public final void onComplete(boolean success) {
                                                }
                                            });
                                            fileDeleteTask.execute(path2);
                                        }
                                    }

                                    // Marking the name stops mergeAndDelete from loading this file
                                    // again, and removing it from the registry drops the stale
                                    // map.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (audioCacheMaps != null)
                                        audioCacheMaps.remove(fileName);

                                    // Stamped so that saveIfChanged later writes the merged map
                                    // under the current name.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                    } else {
                        // A load for a name that is no longer current is ignored here, and
                        // loadingFileName is left as it is. With merge set, switchToFile folds the
                        // placeholder's entries, made while loading, into the loaded map.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");

                    // A cancel for a load no longer tracked is ignored.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                } else {
                    // A missing file in merge-and-delete mode is only marked, so it is not asked
                    // for again. A missing file for a plain load is reported as an error if that
                    // load is still tracked.
                    if ("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");
                        if (intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE", false)) {
                            markNotFound(AudioCacheService.this, fileName);
                        } else {

                            if (fileName != null && fileName.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    } else {
                        if ("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");
                            // Errors from merge-and-delete loads are dropped without a broadcast.
                            // The name is not marked, so mergeAndDelete can try it again.
                            if (!intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE", false)) {
                                if (fileName != null && fileName.equals(loadingFileName)) {
                                    broadcastError();
                                    loadingFileName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
