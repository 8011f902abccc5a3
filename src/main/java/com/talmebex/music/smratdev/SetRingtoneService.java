/*
 * Handles one request at a time on the IntentService worker thread: it copies the sound, registers
 * it with the media store, sets it as default, and then sends one local broadcast with
 * CATEGORY_DEFAULT. Any exception along the way, including a request without an audio item, ends
 * in the ERROR broadcast instead.
 */
package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a playlist item's sound (an asset in the playlist folder, or a remote file) to the shared
 * folder of its type, adds it to the media store and makes it the default ringtone, notification
 * or alarm sound. Broadcasts RINGTONE_SET (extra RINGTONE_URI) or ERROR (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action below starts with this class-named prefix.
     */
    private static final String PREFIX = "com.talmebex.music.smratdev.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Without the extra the sound becomes the ringtone; any type other than notification
            // or alarm is copied to the ringtones folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy is named after the uri's last path segment, so "a/b/bell.mp3" becomes
            // "bell.mp3", and an earlier copy with that name is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            // Remote items are read from their URL; local ones are read from assets under the
            // folder extra joined to the item uri by a slash.
            InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                    : getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            String path = file.getAbsolutePath();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mime != null) ? mime : "audio/*");
            // The flag that matches type is set, and IS_MUSIC is false; a type outside these three
            // sets no flag.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // An earlier copy of the same file is replaced rather than listed twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // When insert gives no content uri, the file uri of the copy is used as the default.
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri);
        } catch (Exception e) {
            // e.toString() keeps the exception class name alongside its message.
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
