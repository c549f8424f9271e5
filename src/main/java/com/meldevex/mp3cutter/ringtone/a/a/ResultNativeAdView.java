/*
 * Wraps one AdView for the native unit in a frame whose visibility and loaded flag follow the
 * latest load result. AdManager checks the flag before handing the frame to a result screen. load
 * may be called again, and each outcome overwrites the flag and the visibility.
 */
package com.meldevex.mp3cutter.ringtone.a.a;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.meldevex.mp3cutter.ringtone.a.AdManager;
import com.meldevex.mp3cutter.ringtone.config.AdConfig;

/**
 * The ad shown in the result screen's card. AdManager loads it ahead and hands it out only once
 * an ad has loaded; until then it stays hidden.
 */
public class ResultNativeAdView extends FrameLayout {
    private final AdView adView;
    private boolean loaded;

    public ResultNativeAdView(Context context) {
        super(context);
        // Hidden from the start, so a card that shows the frame before onAdLoaded gets no empty
        // space.
        setVisibility(View.GONE);
        adView = new AdView(context);
        adView.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.nativeUnitId));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed later load clears the flag, so takeResultNativeView stops handing this
                // view out.
                loaded = false;
                setVisibility(View.GONE);
            }
        });
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void load() {
        adView.loadAd(AdManager.buildAdRequest());
    }

    public boolean isLoaded() {
        return loaded;
    }
}
