/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras and picks the public folder, label and MediaStore flag for the type. It
 * then copies the audio into a new MediaStore row and makes that row the default of the type.
 * reply sends a local broadcast named P plus RINGTONE_SET or ERROR, then posts a toast to the main
 * thread.
 */
package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound: copies its file into
 * the public Ringtones, Notifications or Alarms folder, enters it in MediaStore and makes it the
 * default of that type. Answers with a local broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the broadcast actions, so senders and receivers must
     * build names from the same string.
     */
    private static final String P = "com.mivorio.dev546104.app969775.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Any type other than notification or alarm keeps the ringtone folder, label and flag set
        // below.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String typeName = getString(R.string.ringtone);
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = getString(R.string.notification_sound);
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = getString(R.string.alarm_sound);
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        try {
            // With folder "tones" and uri "bell.mp3" this is "tones/bell.mp3". A null or empty
            // folder uses the uri alone.
            String fileName = ((folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri;
            // Slashes in the title become underscores, so the display name stays one path segment.
            // The extension is added only when the last dot follows the last slash: title "Bell"
            // with "tones/bell.mp3" gives "Bell.mp3", while "v1.0/bell" adds nothing.
            String name = item.title.replace('/', '_')
                    + (fileName.lastIndexOf('.') > fileName.lastIndexOf('/') ? fileName.substring(fileName.lastIndexOf('.')) : "");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            // From API 29 MediaStore places the file itself; before, the row names the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the DATA column names the target path itself, so its folder is created
                // first.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // The source is opened before the row is inserted, so a failed open adds no MediaStore
            // entry. A non-asset item is read from its own uri, without the folder.
            try (InputStream in = item.isAsset() ? getAssets().open(fileName) : new URL(item.uri).openStream()) {
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; )
                            out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // A partly written copy is removed, then the error goes on to the outer catch,
                    // which replies ERROR.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                // Reached only after a complete copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            reply("RINGTONE_SET", getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException e) {
            // Only an IOException leads to the ERROR reply.
            reply("ERROR", getString(R.string.unable_to_set, typeName));
        }
    }

    // The screens' receivers are empty, so the toast is what the user sees.
    private void reply(String action, final String message) {
        // The broadcast stays inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + action));
        // The toast is posted to the main looper, so it is created on the UI thread rather than on
        // this worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
