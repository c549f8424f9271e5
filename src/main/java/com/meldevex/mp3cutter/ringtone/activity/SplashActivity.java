/*
 * Splash screen that animates the brand views in and, on about half of launches with a network,
 * tries to load a native ad. With no ad, MainActivity opens after 2 s. When an ad is tried, the
 * fallback wait is 5 s, and it does not fire if the ad has loaded. A loaded ad fades in and starts
 * a 5 s countdown on the skip ring. The skip button only works once that countdown ends. The
 * launched flag keeps the timers and callbacks from opening the main screen twice, or after the
 * activity is gone.
 */
package com.meldevex.mp3cutter.ringtone.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.meldevex.mp3cutter.ringtone.R;
import com.meldevex.mp3cutter.ringtone.a.AdManager;
import com.meldevex.mp3cutter.ringtone.a.a.SplashNativeAdView;
import com.meldevex.mp3cutter.ringtone.view.CircleProgressBar;
import com.meldevex.mp3cutter.ringtone.view.interpolator.CubicBezierInterpolator;
import com.google.android.gms.ads.AdListener;

import java.util.Random;

public class SplashActivity extends AppCompatActivity {
    private SplashNativeAdView adView;
    /**
     * Set by the ad callbacks; the fallback runnable reads it to decide whether to leave the
     * screen.
     */
    private boolean adLoaded;

    private View splashIcon, splashName, splashSlogan, splashLawOne;
    private View skipOutline;
    private CircleProgressBar skipProgressBar;
    private View splashAdsView;
    private FrameLayout adsContainer;

    private CountDownTimer countDownTimer;
    private boolean timeUp = false;
    /**
     * Set once MainActivity is opened or the activity is destroyed. It guards every path that
     * would open it or show the ad.
     */
    private boolean launched;

    private void animateViews(View[] views) {
        for (int i = 0; i < views.length; i++) {
            final View view = views[i];
            view.setVisibility(View.VISIBLE);
            AnimationSet animationSet = createAnimationSet();
            // Staggers starts by 60 ms per index, so the fourth view begins at 180 ms.
            animationSet.setStartOffset(i * 60);
            view.startAnimation(animationSet);
        }
    }

    private void bindViews() {
        splashIcon = findViewById(R.id.splash_icon);
        splashName = findViewById(R.id.splash_name);
        splashSlogan = findViewById(R.id.splash_slogan);
        splashLawOne = findViewById(R.id.splash_law_one);

        skipOutline = findViewById(R.id.skip_outline);
        skipOutline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipSplash();
            }
        });
        skipProgressBar = (CircleProgressBar) findViewById(R.id.skip_progress_bar);
        skipProgressBar.setMax(5000);

        splashAdsView = findViewById(R.id.splash_ads_view);
        adsContainer = (FrameLayout) findViewById(R.id.ads_container);
    }

    private AnimationSet createAnimationSet() {
        AnimationSet animationSet = new AnimationSet(getApplicationContext(), null);

        // Slides each view up from one parent height below its place while fading it in over 1500
        // ms. Fill-after keeps the end state.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(1500);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1500);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setInterpolator(new CubicBezierInterpolator(0, 1, 0, 1));
        animationSet.setFillAfter(true);

        return animationSet;
    }

    private void loadAd() {
        adView = new SplashNativeAdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoaded = false;
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;
                // An ad that loads after the main screen has opened is not shown.
                if (!launched) {
                    fadeInAdsView();
                }
            }
        });

        adsContainer.addView(adView);
    }

    private void fadeInAdsView() {
        splashAdsView.setVisibility(View.VISIBLE);
        splashAdsView.setAlpha(0f);
        splashAdsView.animate()
                .setDuration(600)
                .alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startCountdown();
                    }
                });
    }

    private void startCountdown() {
        // Ticks every 100 ms across 5000 ms, matching the progress bar max set in bindViews.
        countDownTimer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adds 100 so the bar runs one tick ahead; with 4900 ms left the progress is 200.
                float progress = 5000 - millisUntilFinished + 100;
                skipProgressBar.setProgressWithAnimation(progress);
            }

            @Override
            public void onFinish() {
                skipProgressBar.setProgressWithAnimation(5000);
                timeUp = true;
            }
        };
        countDownTimer.start();
    }

    /**
     * A fresh coin flip on each launch. A false flip or no active network both skip the ad.
     */
    private boolean shouldShowAd() {
        Random random = new Random();
        boolean b = random.nextBoolean();
        return b && isNetworkAvailable();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    /**
     * Ignored until the countdown has finished. If no ad loaded, the countdown never starts and
     * the button does nothing.
     */
    public void skipSplash() {
        if (timeUp && !launched) {
            openMainActivity();
        }
    }

    public void openMainActivity() {
        // Set before starting the activity so pending callbacks see it at once.
        launched = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        // Zero animations suppress the screen transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdManager.getInstance().createHomeNativeView(this);

        setContentView(R.layout.activity_splash);

        bindViews();

        animateViews(new View[]{splashIcon, splashName, splashSlogan, splashLawOne});
        final boolean showAd = shouldShowAd();
        if (showAd) {
            loadAd();
        }

        // The longer wait gives the ad time to load before the fallback fires.
        long delay;
        if (showAd) {
            delay = 5000;
        } else {
            delay = 2000;
        }
        // Go on to the main screen unless an ad has loaded and is being shown
        splashIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the ad has loaded, leaving depends on the user tapping skip after the
                // countdown.
                if (!launched && !adLoaded) {
                    openMainActivity();
                }
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onDestroy();

        // The delayed runnable is never removed, so this flag is what stops it, and a late ad
        // load, once the screen is gone.
        launched = true;
    }
}
