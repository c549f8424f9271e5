package com.meldevex.mp3cutter.ringtone.a;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.meldevex.mp3cutter.ringtone.a.a.ResultNativeAdView;
import com.meldevex.mp3cutter.ringtone.config.AdConfig;

/**
 * The one place the screens get their ads from: the interstitial shown before the result screen,
 * the banners of the "...2" screens and the native view of the result screen. Nothing is shown
 * until the ads SDK reports a loaded ad; without one every screen goes on as if there were no ads.
 */
public class AdManager {
    private static AdManager instance;

    private Context appContext;
    private InterstitialAd interstitialAd;
    // The caller of showInterstitial, told once the ad it showed is closed.
    private AdListener closeListener;
    // Loaded ahead, so the result screen can show it at once.
    private ResultNativeAdView resultNativeView;

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest();
    }

    /**
     * Loads a banner for the container. It is added only once an ad has loaded, so the container
     * stays empty otherwise.
     */
    public void showBanner(Activity activity, final LinearLayout container) {
        if (container == null) {
            return;
        }
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.bannerUnitId));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getParent() == null) {
                    container.addView(adView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
        adView.loadAd(buildAdRequest());
    }

    /**
     * Starts loading the interstitial, once per process. After each close the next one is
     * loaded.
     */
    public void prepareInterstitial(Activity activity) {
        appContext = activity.getApplicationContext();
        if (interstitialAd != null) {
            return;
        }
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.unitId));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdListener listener = closeListener;
                closeListener = null;
                interstitialAd.loadAd(buildAdRequest());
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        interstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Shows the interstitial and calls listener.onAdClosed when the user closes it. When no ad is
     * loaded, onAdClosed is called at once, so the caller always goes on.
     */
    public void showInterstitial(AdListener listener) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            closeListener = listener;
            interstitialAd.show();
        } else {
            listener.onAdClosed();
        }
    }

    private void loadResultNativeView() {
        resultNativeView = new ResultNativeAdView(appContext);
        resultNativeView.load();
    }

    /**
     * Called at launch: starts loading the native view early, so it may be ready by the time a
     * result screen opens.
     */
    public void createHomeNativeView(Activity activity) {
        appContext = activity.getApplicationContext();
        if (resultNativeView == null) {
            loadResultNativeView();
        }
    }

    /**
     * The loaded native view for the result screen's card, or null when no ad has loaded or the
     * view is still shown by another result screen.
     */
    public ResultNativeAdView takeResultNativeView() {
        if (resultNativeView != null && resultNativeView.isLoaded() && resultNativeView.getParent() == null) {
            return resultNativeView;
        }
        return null;
    }

    /**
     * Called when a result screen goes away, after it has removed the view from its card: drops
     * the shown ad and loads the next one. A view still in another card is kept.
     */
    public void releaseResultNativeView() {
        if (appContext == null || (resultNativeView != null && resultNativeView.getParent() != null)) {
            return;
        }
        loadResultNativeView();
    }
}
