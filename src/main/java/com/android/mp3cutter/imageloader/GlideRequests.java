/*
 * RequestManager subclass whose typed methods return GlideRequestBuilder, so requests started from
 * it keep that builder type. as() builds each GlideRequestBuilder, and asBitmap, asDrawable and
 * load go through base methods that reach as(), which is what makes their casts hold.
 * setRequestOptions converts plain options into GlideRequestOptions.
 */
package com.android.mp3cutter.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide,
                         Lifecycle lifecycle,
                         RequestManagerTreeNode requestManagerTreeNode,
                         Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options already of the subclass pass through; others are merged into a new
        // GlideRequestOptions, e.g. plain options with centerCrop set arrive as
        // GlideRequestOptions with centerCrop.
        super.setRequestOptions(requestOptions instanceof GlideRequestOptions
                ? (GlideRequestOptions) requestOptions
                : new GlideRequestOptions().applyRequestOptions(requestOptions));
    }
}
