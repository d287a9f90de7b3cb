/*
 * Copies a downloadable track into the device's shared audio and makes it the default ringtone,
 * notification sound or alarm sound. The IntentService handles requests one after another on its
 * worker thread. onHandleIntent reads the item, folder and type extras; copy inserts a media row
 * and streams the bytes into it; the row's URI then becomes the default for the type. Every
 * request ends in a broadcast: RINGTONE_SET with the type, or ERROR with the exception's message,
 * which can be null.
 */
package com.mivorio.dev245803.app307233;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track that is not a live stream as the ringtone, notification sound or alarm sound: it
 * copies the track (an asset in the screen's folder, or a remote file) into the shared audio of
 * that kind, makes it the default sound of the kind, and broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * build the names the same way.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app307233.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // A stream has no end to copy, so a stream or a missing item becomes an IOException
            // and is reported through the same ERROR broadcast.
            if ((item == null) || item.getSourceType().isStream()) {
                throw new IOException("Not a track that can be copied");
            }
            Uri sound = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent(PREFIX + "ERROR")
                    .putExtra("com.mivorio.dev245803.app307233.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Adds the track to the shared audio as a sound of the type and returns its media URI. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String uri = item.getUri();
        // The file name is everything after the last slash, so "sounds/bell.ogg" gives "bell.ogg";
        // a URI with no slash is used whole.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        // The MIME type comes from the URL's extension, and audio/mpeg is stored when the
        // extension is unknown.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
        String directory;
        String kind;
        // Any type other than notification or alarm is filed as a ringtone.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(kind, true);
        // From Android Q the media store places the file by its relative path. Before that, the
        // row names an absolute path in the public directory, which is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        // Assets are named relative to the screen's folder, as for their track info.
        InputStream in = item.isAsset()
                ? getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri)
                : new URL(uri).openStream();
        try {
            ContentResolver resolver = getContentResolver();
            // The row is inserted only after the source has opened, so a source that cannot be
            // opened leaves no row behind; the outer finally closes the source in every case.
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no " + name);
            }
            try {
                OutputStream out = resolver.openOutputStream(sound);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed copy deletes the half-written row before the error is passed on, so no
                // empty sound stays in the shared audio.
                resolver.delete(sound, null, null);
                throw e;
            }
            return sound;
        } finally {
            in.close();
        }
    }
}
