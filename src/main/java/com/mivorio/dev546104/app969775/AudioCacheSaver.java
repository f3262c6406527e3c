package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map published under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file of that name, then replies SAVED, CANCELLED (no map published) or ERROR with
 * FILENAME. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final int VERSION = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String reply = "SAVED";
        if (map == null) {
            reply = "CANCELLED";
        } else {
            try {
                write(map, getFileStreamPath(fileName));
            } catch (IOException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        Intent replyIntent = new Intent("com.mivorio.dev546104.app969775.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev546104.app969775.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }

    /** The notification the saver and the updater show while in the foreground. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes version, entry count, then per entry its key, file name, state name, lock and
     * progress. The map goes to a temporary file first, which then replaces the file, so a failed
     * write leaves the old file whole.
     */
    static void write(AudioCacheMap map, File file) throws IOException {
        File tempFile = File.createTempFile(file.getName(), null, file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
                Map<String, CacheItem> items = map.snapshot();
                out.writeInt(VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeUTF(entry.getValue().fileName);
                    out.writeUTF(entry.getValue().state.name());
                    out.writeBoolean(entry.getValue().locked);
                    out.writeInt(entry.getValue().progress);
                }
            }
            if (!tempFile.renameTo(file))
                throw new IOException("Unable to replace " + file);
        } finally {
            tempFile.delete();
        }
    }
}
