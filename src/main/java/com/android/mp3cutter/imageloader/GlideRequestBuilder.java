/*
 * RequestBuilder subclass whose overrides call the base method and cast the result back, so
 * chained calls such as load, apply and listener keep the GlideRequestBuilder type. GlideRequests
 * creates it through as(), and the base methods return this builder or a clone of it, which keeps
 * each cast valid.
 */
package com.android.mp3cutter.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances are created by GlideRequests in this package.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * @see RequestBuilder#clone()
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // super.clone keeps the runtime class, which is why the cast to this subclass holds.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * @see RequestBuilder#apply(RequestOptions)
     */
    @Override
    public GlideRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }


    /**
     * @see RequestBuilder#listener(RequestListener)
     */
    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    /*
     * @see RequestBuilder#load(Object)
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }
}
