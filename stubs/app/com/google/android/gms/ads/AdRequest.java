/*
 * Stand-in for the AdRequest of the Google Mobile Ads SDK (play-services ads), which no registry
 * here serves. It carries nothing: every load made with it ends in ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /**
     * The request went through, but there was no ad to give.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Answers a load the way an ad server without ads does: later, on the main thread, with
     * onAdFailedToLoad(ERROR_CODE_NO_FILL). Nothing is ever loaded.
     */
    static void answerNoFill(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
