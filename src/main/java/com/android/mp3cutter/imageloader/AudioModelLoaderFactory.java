/*
 * Factory Glide calls to get the AudioTrack cover loader; each build returns a new
 * AudioCoverLoader, which holds no state, and teardown has nothing to release.
 */
package com.android.mp3cutter.imageloader;

import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class AudioModelLoaderFactory implements ModelLoaderFactory<AudioTrack, InputStream> {
    @Override
    public ModelLoader<AudioTrack, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new AudioCoverLoader();
    }

    @Override
    public void teardown() {
    }
}
