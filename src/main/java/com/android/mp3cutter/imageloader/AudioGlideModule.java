/*
 * App-wide Glide module that registers the AudioTrack-to-InputStream loader factory, so Glide
 * loads of an AudioTrack model fetch its embedded cover art; applyOptions keeps Glide's defaults.
 */
package com.android.mp3cutter.imageloader;

import android.content.Context;

import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

public final class AudioGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
    }

    /**
     * Register an {@link AudioCoverLoader} to model loader
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds the factory after loaders already registered for these types rather than
        // ahead of them.
        registry.append(AudioTrack.class, InputStream.class, new AudioModelLoaderFactory());
    }
}
