package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote to the app's private file FILENAME, publishes it
 * with AudioCacheService.putCacheMap, then replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String reply = "LOADED";
        if (!file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, read(file));
            } catch (IOException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        Intent replyIntent = new Intent("com.mivorio.dev546104.app969775.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
        replyIntent.putExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    /**
     * Reads the format of AudioCacheSaver.write. A download that was running when the map was saved
     * is no longer running, so its entry comes back QUEUED; an unknown state comes back NONE.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != AudioCacheSaver.VERSION)
                throw new IOException("Unknown cache file version: " + file);
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String state = in.readUTF();
                for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                    if (s.name().equals(state))
                        item.state = s == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : s;
                }
                item.locked = in.readBoolean();
                item.progress = in.readInt();
                map.putItem(key, item);
            }
        }
        return map;
    }
}
