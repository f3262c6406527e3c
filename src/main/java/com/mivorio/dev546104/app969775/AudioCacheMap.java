package com.mivorio.dev546104.app969775;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's entries by track URI, least recently used first. Past maxEntries the
 * oldest entries that are not queued or downloading are dropped and their files deleted, which
 * deleteListener hears of. Every change to an entry is reported to statusListener. The methods are
 * synchronized: the map is used from the main thread, the screens' sync tasks and the services
 * that save it.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /** A placeholder for "no map"; never used live. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileDeleteListener deleteListener;
    public CacheLoader.StatusListener statusListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, FileDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Never null: an unknown key gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        edit(key).state = state;
        changed(key);
    }

    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
        changed(key);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = edit(key);
        item.progress = progress;
        item.state = state;
        changed(key);
    }

    /** Whether the entry's downloaded file is kept. */
    public synchronized boolean isCached(String key) {
        return getItem(key).locked;
    }

    public synchronized void setCached(String key, boolean cached) {
        edit(key).locked = cached;
        changed(key);
    }

    public synchronized void setFileName(String key, String fileName) {
        edit(key).fileName = fileName;
        changed(key);
    }

    /** The app's cache folder on external storage (see CacheSettings.isStorageAvailable). */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev546104.app969775/cache/audio").getAbsolutePath();
    }

    /** The same URI always gives the same name; the name keeps the URI's file extension. */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,8}"))
            extension = "";
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /** The entry's file in the cache folder, or "" when it has none. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    /** Copies every entry of other into this map; other's entry wins over this one's. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
            putItem(entry.getKey(), entry.getValue());
    }

    /** Copies of the entries, least recently used first. */
    public synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        return copy;
    }

    public synchronized void putItem(String key, CacheItem item) {
        items.put(key, copyOf(item));
        changed(key);
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.locked = item.locked;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING) {
                it.remove();
                File file = new File(getCacheDirectory(), item.fileName);
                if (item.fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, getItem(key).state);
    }
}
