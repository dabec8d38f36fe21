package com.sylarel.lasersounds;

/**
 * Track info of a remote file: a file has no stream status, so it ends with ShoutcastInfo.empty().
 */
public class StreamTask extends TrackInfoTask<String> {

    public StreamTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return ShoutcastInfo.empty();
    }
}
