/*
 * A process-wide singleton that owns the single interstitial, builds a banner per call and keeps
 * one result-screen native view loaded ahead of need. prepareInterstitial or createHomeNativeView
 * must run first, since both store the application context that later loads use, and
 * releaseResultNativeView does nothing until one of them has. The interstitial's close handler
 * reloads the ad before passing the close on to the waiting caller. The native view cycles through
 * take, removal from its card and release, which loads its successor.
 */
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
 * The screens' ads: the interstitial before the result screen, the banners of the "...2" screens
 * and the result screen's native view. Without a loaded ad every screen goes on without one.
 */
public class AdManager {
    /**
     * Created on the first getInstance call, and the check-then-set has no lock.
     */
    private static AdManager instance;

    /**
     * The application context rather than the activity, so ad objects built from it are not bound
     * to the screen that passed it.
     */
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

    // The banner is added to the container once an ad has loaded.
    public void showBanner(Activity activity, final LinearLayout container) {
        if (container == null) {
            return;
        }
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.bannerUnitId));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Only the first load adds the view. A later refresh fires onAdLoaded again, and
                // adding a view that already has a parent would throw.
                if (adView.getParent() == null) {
                    container.addView(adView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
        adView.loadAd(buildAdRequest());
    }

    // Once per process; after each close the next one is loaded.
    public void prepareInterstitial(Activity activity) {
        // Set before the early return, so every call refreshes the context used by later native
        // loads.
        appContext = activity.getApplicationContext();
        if (interstitialAd != null) {
            return;
        }
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.unitId));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The field is cleared before the reload and the callback. A callback that calls
                // showInterstitial again then sets a new listener that this handler does not wipe
                // out.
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

    // listener.onAdClosed is called when the ad is closed, or at once when none is loaded.
    public void showInterstitial(AdListener listener) {
        // When nothing is loaded the listener is not kept, and onAdClosed runs before
        // showInterstitial returns.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            closeListener = listener;
            interstitialAd.show();
        } else {
            listener.onAdClosed();
        }
    }

    private void loadResultNativeView() {
        // Replaces the reference only. A view still attached to a card stays with that card.
        resultNativeView = new ResultNativeAdView(appContext);
        resultNativeView.load();
    }

    // At launch, so the native view may be ready when a result screen opens.
    public void createHomeNativeView(Activity activity) {
        appContext = activity.getApplicationContext();
        if (resultNativeView == null) {
            loadResultNativeView();
        }
    }

    // Null when no ad has loaded or another result screen still shows the view.
    public ResultNativeAdView takeResultNativeView() {
        // A null parent means no result screen holds the view. The same instance is handed out
        // again after removal, until release loads a new one.
        if (resultNativeView != null && resultNativeView.isLoaded() && resultNativeView.getParent() == null) {
            return resultNativeView;
        }
        return null;
    }

    // When a result screen has removed the view from its card: loads the next one.
    public void releaseResultNativeView() {
        // A view still attached somewhere is kept rather than replaced, so the screen showing it
        // is not left with an orphan.
        if (appContext == null || (resultNativeView != null && resultNativeView.getParent() != null)) {
            return;
        }
        loadResultNativeView();
    }
}
