/*
 * Returns Glide's request manager for a context, cast to GlideRequests so callers get the typed
 * builders.
 */
package com.android.mp3cutter.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static GlideRequests getGlideRequests(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
