/*
 * Closes an asset's file descriptor on TrackInfoTask's background thread and reports empty track
 * info, since a packaged file carries no stream metadata.
 */
package com.sylarel.lasersounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of an asset: a file has no stream status, so it ends with ShoutcastInfo.empty()
 * after closing the asset.
 */
public class AssetTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor passed is used, and a failed close is only logged.
            assets[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
