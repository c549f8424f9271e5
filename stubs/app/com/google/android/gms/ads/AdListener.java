/*
 * Stand-in for the AdListener of the Google Mobile Ads SDK (play-services ads), which no registry
 * here serves. Callers override the events they need; the others do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
