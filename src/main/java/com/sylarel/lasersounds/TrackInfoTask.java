package com.sylarel.lasersounds;

import android.os.AsyncTask;

/**
 * Finds what there is to know of a track in the background and hands it to the callback.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface Callback {
        void onComplete(ShoutcastInfo streamInfo);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo streamInfo) {
        callback.onComplete(streamInfo);
    }
}
