package com.ixlerel.dev500880.app740109;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track into a {@link TrackInfo} and closes its descriptor. The
 * result is null when the track cannot be read.
 */
public class AssetInfoTask extends BackgroundLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(OnTaskCompleted listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return InfoLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            InfoLoadTask.release(retriever);
            try {
                file.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
