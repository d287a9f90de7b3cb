/*
 * Handles each save on the IntentService worker thread. The map from the intent is written to a
 * temporary file next to the target and then renamed over it. Only a successful rename counts as
 * saved. The reply carries only the file name and the SAVED or ERROR outcome, and goes to this
 * app's package alone.
 */
package com.mivorio.dev245803.app307233;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map to the named file in the app's private storage, one request after
 * another, and broadcasts SAVED or ERROR with that file name. AudioCacheLoader reads the file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // Written beside the file, then moved over it, so a failed save leaves the old file whole
        File temp = getFileStreamPath(filename + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                cache.writeTo(out);
            }
            // renameTo reports failure by returning false rather than by throwing, so its result
            // is what decides between SAVED and ERROR.
            saved = temp.renameTo(getFileStreamPath(filename));
        } catch (IOException e) {
            // answered with ERROR
        }
        Intent reply = new Intent("com.mivorio.dev245803.app307233.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
