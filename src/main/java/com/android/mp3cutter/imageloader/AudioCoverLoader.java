/*
 * Model loader that accepts every AudioTrack and pairs it with an AudioCoverFetcher, using the
 * track itself as the cache key; width, height and options are ignored.
 */
package com.android.mp3cutter.imageloader;

import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

public class AudioCoverLoader implements ModelLoader<AudioTrack, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(AudioTrack model, int width, int height, Options options) {
        return new LoadData<>(model, new AudioCoverFetcher(model));
    }

    @Override
    public boolean handles(AudioTrack model) {
        return true;
    }

}
