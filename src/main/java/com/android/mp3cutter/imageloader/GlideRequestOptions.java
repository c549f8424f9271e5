package com.android.mp3cutter.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.c.h;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Every method delegates to RequestOptions and casts the result back, so callers can chain calls
 * without casting. Each cast holds only while the result is a GlideRequestOptions.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions) l();
    }

    /**
     * Glide rejects multipliers outside 0 to 1 with an IllegalArgumentException.
     */
    public final GlideRequestOptions setSizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) sizeMultiplier(sizeMultiplier);
    }

    /**
     * Width and height are target sizes in pixels.
     */
    public final GlideRequestOptions setOverrideSize(int width, int height) {
        return (GlideRequestOptions) override(width, height);
    }

    public final GlideRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) diskCacheStrategy(diskCacheStrategy);
    }

    public final GlideRequestOptions setDownsampleStrategy(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) downsample(downsampleStrategy);
    }

    public final GlideRequestOptions setDecodeFormat(h decodeFormat) {
        return (GlideRequestOptions) b(decodeFormat);
    }

    /**
     * The generic T ties the value's type to the option's type when compiled.
     */
    public final <T> GlideRequestOptions setOption(Option<T> option, T value) {
        return (GlideRequestOptions) set(option, value);
    }

    public final GlideRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) b(transformation);
    }


    /**
     * Merges the given options into this one and returns the result typed as this class.
     */
    public final GlideRequestOptions applyRequestOptions(RequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions setResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public final GlideRequestOptions setSkipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) d(skipMemoryCache);
    }

    public final GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) priority(priority);
    }

    public final GlideRequestOptions setAnimated(boolean flag) {
        return (GlideRequestOptions) c(flag);
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) k();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) j();
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) i();
    }

    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) h();
    }

    public final GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) g();
    }

}
