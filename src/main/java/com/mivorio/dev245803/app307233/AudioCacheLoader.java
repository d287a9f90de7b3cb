/*
 * Runs each load on the IntentService worker thread. A missing file gives a fresh empty map, and a
 * present one is parsed with AudioCacheMap.readFrom. The outcome is broadcast with the file name,
 * so a receiver can match it to its request. A parse failure of either caught kind leaves the map
 * null and so gives the ERROR action.
 */
package com.mivorio.dev245803.app307233;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from the named file in the app's private storage (written by
 * AudioCacheSaver), one request after another. It broadcasts LOADED with the map, or ERROR, with
 * that file name. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's files directory, the same place
        // AudioCacheSaver writes.
        File file = getFileStreamPath(filename);
        AudioCacheMap cache = null;
        if (!file.exists()) {
            cache = new AudioCacheMap();
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                // unreadable: answered with ERROR
            }
        }
        Intent reply = new Intent("com.mivorio.dev245803.app307233.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the broadcast to this app's own receivers, since it carries the cache contents.
        reply.setPackage(getPackageName());
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (cache != null) {
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(reply);
    }
}
