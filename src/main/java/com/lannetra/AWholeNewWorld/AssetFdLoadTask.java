/*
 * Reads tags from one asset descriptor with MediaMetadataRetriever on the LoadTask's background
 * thread; only the first descriptor passed to execute is used.
 */
package com.lannetra.AWholeNewWorld;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's artist, album and year from the asset file, which it then closes. */
class AssetFdLoadTask extends LoadTask<AssetFileDescriptor> {

    AssetFdLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamInfoTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
