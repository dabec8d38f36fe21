/*
 * Is the write half of the cache file. On an IntentService worker thread it serializes the
 * parcelled AudioCacheMap with write() into the private file. It then broadcasts the outcome in
 * the default category with the file name, so the sender can match it to its request.
 */
package com.sylarel.lasersounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to FILENAME in the app's files, and broadcasts SAVED or
 * ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.lasersounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.lasersounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.sylarel.lasersounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
