package com.drarevio.svip;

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
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for the ringtone type (1, 2 or 4, as in RingtoneManager),
 * registers the copy in the media store and makes it the default sound of that type. Answers with
 * the local broadcast RINGTONE_SET or ERROR, and tells the user with a toast, because the screen
 * ignores both.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.drarevio.svip.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.drarevio.svip.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.drarevio.svip.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        String action = "com.drarevio.svip.SetRingtoneService.ERROR";
        String message = getString(R.string.unable_to_set_default_sound, getString(typeName));
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, new File(item.uri).getName());
            // A bundled track is read from the playlist's asset folder, any other is fetched
            // from its address.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(column, true);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // The store keeps one row a path: a row from an earlier copy goes first.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.drarevio.svip.SetRingtoneService.RINGTONE_SET";
                message = getString(R.string.default_sound_set, item.title, getString(typeName));
            }
        } catch (IOException | RuntimeException e) {
            // Any failed step (copy, media store, settings) ends in the ERROR broadcast and toast.
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        final String text = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
