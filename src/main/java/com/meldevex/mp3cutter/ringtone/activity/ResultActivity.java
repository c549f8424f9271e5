/*
 * Completion screen built on DoneActivity that shows a native ad taken from AdManager. The
 * parent's view setup runs either at once, when the intent carries a non-empty action extra, or
 * only after AdManager's interstitial is closed. On destroy the container is emptied and the
 * native view is handed back to AdManager.
 */
package com.meldevex.mp3cutter.ringtone.activity;

import android.support.v7.widget.CardView;
import android.text.TextUtils;

import com.android.mp3cutter.activities.DoneActivity;
import com.meldevex.mp3cutter.ringtone.R;
import com.meldevex.mp3cutter.ringtone.a.AdManager;
import com.meldevex.mp3cutter.ringtone.a.a.ResultNativeAdView;
import com.google.android.gms.ads.AdListener;

public class ResultActivity extends DoneActivity {
    private CardView adContainer;

    /**
     * Calls the parent's initViews here rather than in the override, so the parent views are built
     * only on this path. When no native view is available the container keeps its existing
     * children.
     */
    private void attachAdView() {
        super.initViews();

        adContainer = (CardView) findViewById(R.id.extension_container);
        if (adContainer != null) {
            ResultNativeAdView adView = AdManager.getInstance().takeResultNativeView();
            if (adView != null) {
                adContainer.removeAllViews();
                adContainer.addView(adView);
            }
        }
    }

    @Override
    protected void initViews() {
        // With a non-empty action extra the interstitial is skipped. Otherwise the views are set
        // up only from onAdClosed.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("action"))) {
            attachAdView();
        } else {
            AdManager.getInstance().showInterstitial(new AdListener() {
                @Override
                public void onAdClosed() {
                    attachAdView();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        // Runs even when no container was found, so the view AdManager holds is always released.
        AdManager.getInstance().releaseResultNativeView();
    }
}
