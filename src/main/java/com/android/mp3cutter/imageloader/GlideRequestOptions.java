/*
 * RequestOptions subclass giving setter-style names to Glide options, each calling the matching
 * base method and casting the result back so chains stay typed. GlideRequests wraps any plain
 * RequestOptions it receives in this class, so the options it works with are of this type.
 */
package com.android.mp3cutter.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    public final GlideRequestOptions copyOptions() {
        // clone keeps the runtime class, so the copy is a GlideRequestOptions that can change
        // without affecting this one.
        return (GlideRequestOptions) clone();
    }

    public final GlideRequestOptions setSizeMultiplier(float sizeMultiplier) {
        // The multiplier scales the target size, e.g. 0.5 on a 200 by 100 target loads at 100 by
        // 50; the base method rejects values outside 0 to 1.
        return (GlideRequestOptions) sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions setOverrideSize(int width, int height) {
        // Fixes the load size in pixels instead of taking it from the target.
        return (GlideRequestOptions) override(width, height);
    }

    public final GlideRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) diskCacheStrategy(diskCacheStrategy);
    }

    public final GlideRequestOptions setDownsampleStrategy(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) downsample(downsampleStrategy);
    }

    public final GlideRequestOptions setDecodeFormat(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) format(decodeFormat);
    }

    public final <T> GlideRequestOptions setOption(Option<T> option, T value) {
        return (GlideRequestOptions) set(option, value);
    }

    public final GlideRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) transform(transformation);
    }


    public final GlideRequestOptions applyRequestOptions(RequestOptions options) {
        // Merges the given options into this one; GlideRequests uses it to convert plain options.
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions setResourceClass(Class<?> resourceClass) {
        // The class is passed to decode, which sets the resource class the load decodes to.
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public final GlideRequestOptions setSkipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) skipMemoryCache(skipMemoryCache);
    }

    public final GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) priority(priority);
    }

    public final GlideRequestOptions setAnimated(boolean flag) {
        // The flag is passed to useAnimationPool.
        return (GlideRequestOptions) useAnimationPool(flag);
    }

    public final GlideRequestOptions centerCrop() {
        // This and the overrides below only narrow the return type; the transforms are the base
        // ones.
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    public final GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

}
