/*
 * Glide data fetcher that reads the cover art embedded in an audio file, opening the file by using
 * the track's unique key as a path. loadData either hands Glide the picture bytes as a stream or
 * reports a failure; cleanup and cancel do nothing.
 */
package com.android.mp3cutter.imageloader;

import android.media.MediaMetadataRetriever;

import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioCoverFetcher implements DataFetcher<InputStream> {

    private final AudioTrack audioFile;

    public AudioCoverFetcher(AudioTrack audioFile) {
        this.audioFile = audioFile;

    }

    @Override
    public void cleanup() {
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An exception from setDataSource leaves loadData without calling the callback, after
            // the finally block runs.
            retriever.setDataSource(audioFile.getUniqueKey());
            byte[] data = retriever.getEmbeddedPicture();
            if (data != null) {
                callback.onDataReady(new ByteArrayInputStream(data));
            } else {
                callback.onLoadFailed(new IllegalArgumentException("No found"));
            }
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource or
            // getEmbeddedPicture throws.
            // On newer platforms release() is declared to throw IOException.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() { }

    /**
     * Returns a class of InputStream
     */
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
