/*
 * Base for background loaders: a subclass's doInBackground fills url and handled and returns the
 * details, and onPostExecute passes all three to the listener on the main thread.
 */
package com.lannetra.AWholeNewWorld;

import android.os.AsyncTask;

/**
 * Loads a track's details off the main thread and hands them to its listener on the main thread.
 * A cancelled task calls no listener.
 */
abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    interface Listener {
        /**
         * The url is the live stream's or remote file's address (null for an asset); handled is
         * false when a stream's server gave no 7.html page, and metadata is then empty.
         */
        void onLoaded(String url, TrackMetadata metadata, boolean handled);
    }

    private final Listener listener;
    String url;
    /**
     * Starts true; a subclass sets it to false only when the server's answer cannot be used.
     */
    boolean handled = true;

    LoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onLoaded(url, metadata, handled);
    }
}
