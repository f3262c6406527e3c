package com.mivorio.dev546104.app969775;

/**
 * One entry of the download cache: its status, whether its downloaded file is kept, the file's
 * name inside the cache directory and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean locked;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
