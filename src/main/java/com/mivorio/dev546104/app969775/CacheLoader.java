package com.mivorio.dev546104.app969775;

/**
 * The download cache as its clients see it (AudioCacheService implements it); clients hear of
 * an entry's status changes through a StatusListener.
 */
public interface CacheLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
