/*
 * Runs on an IntentService worker thread, one request at a time. It reads the FILENAME extra,
 * loads that private file with AudioCacheMap.read(), and broadcasts the outcome in the default
 * category. It is the read half of the format that AudioCacheSaver writes.
 */
package com.sylarel.lasersounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache in FILENAME of the app's files and broadcasts LOADED with it in AUDIO_CACHE, or
 * ERROR for a file that holds no cache. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.lasersounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.lasersounds.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent("com.sylarel.lasersounds.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            // Checked first, so a first launch before any save yields LOADED with an empty map
            // rather than ERROR.
            if (getFileStreamPath(fileName).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    // Closed in the finally, so the file is released even when read() throws on a
                    // truncated or foreign file.
                    in.close();
                }
            }
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (IOException e) {
            // Only the action changes. No cache is attached because the putExtra above is skipped
            // once read() throws.
            broadcast.setAction("com.sylarel.lasersounds.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back on both outcomes so a receiver can tell which request this
        // answers.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
