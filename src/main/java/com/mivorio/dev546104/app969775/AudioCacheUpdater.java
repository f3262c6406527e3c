package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one (SET_DOWNLOADED): in that
 * file's map (the published one, else the saved file) the entry KEY becomes DOWNLOADED and kept,
 * with PATH's file name, and the file is saved. Replies SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.PATH");
        String reply = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent replyIntent = new Intent("com.mivorio.dev546104.app969775.AudioCacheUpdater.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
