package com.mivorio.dev546104.app969775;

import android.os.Environment;

/**
 * The download cache's settings, read without a Context. The app has no preference for them, so
 * downloads are kept and queued entries are downloaded; storage is the external storage the cache
 * directory lives on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** The external storage that holds the cache directory is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept (entries stay locked). */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Entries left QUEUED are downloaded by the screens' sync task. */
    public static boolean isQueueEnabled() {
        return true;
    }
}
