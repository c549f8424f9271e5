/*
 * Home screen built on HomeActivity that adds ad features. It supplies MainFragment as the home
 * content and decorates a navigation menu item. It opens a MobVista wall in place of the app store
 * and preloads it at start. It runs its own interstitial ad behind a pulsing gift button. The
 * button is shown only while an interstitial is loaded. Showing and closing the ad hides the
 * button and starts a reload.
 */
package com.meldevex.mp3cutter.ringtone.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.mp3cutter.activities.HomeActivity;
import com.meldevex.mp3cutter.ringtone.R;
import com.meldevex.mp3cutter.ringtone.a.AdManager;
import com.meldevex.mp3cutter.ringtone.config.AdConfig;
import com.meldevex.mp3cutter.ringtone.fragment.MainFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends HomeActivity {
    private InterstitialAd interstitialAd;

    private View gifButtonView;
    private View gifButtonImageView;
    private AnimatorSet animatorSet;

    /**
     * Puts a TextView showing only a right-hand drawable into the action view of the second menu
     * item (index 1) of the inherited navigationView.
     */
    private void setMenuActionView() {
        TextView textView = new TextView(this);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ads_append_text_black, 0);
        MenuItem menuItem = navigationView.getMenu().getItem(1);
        if (menuItem != null) {
            menuItem.setActionView(textView);
        }
    }

    /**
     * Must run before loadInterstitialAd, since it assigns gifButtonView, which that method hides.
     */
    private void startGifButtonAnimation() {
        gifButtonView = findViewById(R.id.gif_button_view);
        gifButtonImageView = findViewById(R.id.gif_button_image_view);

        gifButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the interstitial built in onCreate is checked here. A tap while no ad is
                // loaded does nothing.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });

        // Six keyframes spread evenly over 800 ms give 160 ms steps. That is two quick pulses in
        // the first 480 ms, then 320 ms at rest, repeated without end.
        ObjectAnimator animX = ObjectAnimator.ofFloat(gifButtonImageView, View.SCALE_X,
                1.15f, 1f, 1.15f, 1f, 1f, 1f);
        animX.setRepeatCount(ObjectAnimator.INFINITE);
        ObjectAnimator animY = ObjectAnimator.ofFloat(gifButtonImageView, View.SCALE_Y,
                1.15f, 1f, 1.15f, 1f, 1f, 1f);
        animY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animX, animY);
        animatorSet.setDuration(800);
        animatorSet.start();
    }

    /**
     * Hides the button first, so it can only appear again through onAdLoaded once the new request
     * has filled.
     */
    private void loadInterstitialAd() {
        gifButtonView.setVisibility(View.GONE);
        interstitialAd.loadAd(AdManager.buildAdRequest());
    }

    /**
     * Opens a MobVista wall styled with app colours in place of the store. Any exception from
     * building or starting it is printed, and the screen stays as it was.
     */
    @Override
    protected void openAppStore() {
        try {
            Map<String, Object> properties = MvWallHandler.getWallProperties("YOUR_MOBVISTA_UNIT_ID");
            properties.put("wall_status_color", R.color.colorPrimaryDark);
            properties.put("wall_navigation_color", R.color.colorPrimaryDark);
            properties.put("wall_title_background_color", R.color.color_white);
            properties.put("wall_title_logo_text", "Market");
            properties.put("wall_title_logo_text_color", R.color.colorPrimary);
            // Converts 26 dp to pixels for the current display; at density 2.0 this gives 52.
            properties.put("wall_title_logo_text_size", (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, getResources().getDisplayMetrics()));
            properties.put("wall_tab_background_id", R.color.color_white);
            properties.put("wall_tab_selected_text_color", "#ffff4f94");
            properties.put("wall_tab_unselected_text_color", "#7fff4f94");

            MvWallHandler handler = new MvWallHandler(properties, this);
            handler.startWall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Fragment createHomeFragment() {
        return new MainFragment();
    }

    /**
     * Preloads the same unit id that openAppStore shows, so the wall can be ready before the user
     * opens it.
     */
    public void preloadWall() {
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("layout_type", 3);
        map.put("unit_id", "YOUR_MOBVISTA_UNIT_ID");
        sdk.preload(map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This interstitial is the one AdManager prepares. It is separate from the interstitialAd
        // field that the gift button uses.
        AdManager.getInstance().prepareInterstitial(this);
        preloadWall();

        startGifButtonAnimation();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.getInstance().getAdUnitId(AdConfig.unitId));
        // Closing the ad loads the next one; loading makes the button visible again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                gifButtonView.setVisibility(View.VISIBLE);
            }
        });
        // First request; the button stays hidden until it fills.
        loadInterstitialAd();

        setMenuActionView();
    }

    @Override
    protected void onDestroy() {
        // The gift button's pulse repeats endlessly; it would hold the closed screen.
        animatorSet.cancel();
        super.onDestroy();
    }
}
