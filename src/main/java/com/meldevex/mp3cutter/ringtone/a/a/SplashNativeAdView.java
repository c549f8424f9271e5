/*
 * Builds the AdView at construction but leaves it unloaded, so nothing is requested until the
 * splash screen supplies its listener.
 */
package com.meldevex.mp3cutter.ringtone.a.a;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.meldevex.mp3cutter.ringtone.a.AdManager;
import com.meldevex.mp3cutter.ringtone.config.AdConfig;

/**
 * The ad slot of the splash screen. setAdListener starts the load, and the listener hears how it
 * ended: onAdLoaded, or onAdFailedToLoad with the SDK's error code.
 */
public class SplashNativeAdView extends FrameLayout {
    private final AdView adView;

    public SplashNativeAdView(Context context) {
        super(context);
        adView = new AdView(context);
        adView.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.nativeUnitId));
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdListener(AdListener listener) {
        // The listener is attached before loadAd, so no result can arrive unheard, and each call
        // starts another load.
        adView.setAdListener(listener);
        adView.loadAd(AdManager.buildAdRequest());
    }
}
