package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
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
    private static final String P = "com.mivorio.dev546104.app969775.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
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
            String fileName = ((folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, item.title.replace('/', '_') + fileName.substring(fileName.lastIndexOf('.')));
            try (InputStream in = item.isAsset() ? getAssets().open(fileName) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(flag, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply("RINGTONE_SET", getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException e) {
            reply("ERROR", getString(R.string.unable_to_set, typeName));
        }
    }

    // The screens' receivers are empty, so the toast is what the user sees.
    private void reply(String action, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + action));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
