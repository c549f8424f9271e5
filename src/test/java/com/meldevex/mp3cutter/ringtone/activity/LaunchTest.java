package com.meldevex.mp3cutter.ringtone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.meldevex.mp3cutter.ringtone.R;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public final TestRule device = Device.rule();

    /** The launcher opens the splash, which hands over to the home screen; no ad shows. */
    @Test
    public void launchGoesFromSplashToHome() {
        Activity splash = Device.launch();
        assertSame(SplashActivity.class, splash.getClass());
        assertTrue(Device.texts().contains("MP3 Cutter"));

        Device.advance(5100);
        Activity home = Device.activity();
        assertSame(MainActivity.class, home.getClass());
        assertTrue(splash.isFinishing());
        assertTrue(Device.texts().containsAll(Arrays.asList("Cut", "Convert", "Merge", "My Studio")));
        // No ad ever loads: the gift button stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.gif_button_view).getVisibility());

        // The home entries open the bannered screens, whose banner stays empty (first tap asks).
        Device.tap("Convert");
        Device.tap("Convert");
        Activity convert = Device.activity();
        assertSame(ConvertActivity2.class, convert.getClass());
        assertTrue(new File(Device.storage(), "MP3 Cutter/Ringtone").isDirectory());
        assertEquals(0, ((ViewGroup) convert.findViewById(R.id.extension_container)).getChildCount());
    }

    /** Lets the device clock run up to {@code ms} after {@code start} (the splash's animations move it too). */
    private static void advanceTo(long start, long ms) {
        long left = start + ms - SystemClock.uptimeMillis();
        assertTrue(left > 0);
        Device.advance(left);
    }

    /**
     * The splash leaves after 2 s without a network, and opens nothing once left with back; with
     * a network, about half of the launches try an ad and wait 5 s for it; an ad that never loads
     * neither keeps the splash nor lets skip leave.
     */
    @Test
    public void splashWaitsTwoSecondsOrFiveForAnAd() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        long start = SystemClock.uptimeMillis();
        Activity splash = Device.launch();
        Device.back();
        advanceTo(start, 2100);
        assertTrue(splash.isDestroyed());
        assertNull(Device.activity());

        start = SystemClock.uptimeMillis();
        splash = Device.launch();
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.ads_container)).getChildCount());
        advanceTo(start, 1900);
        assertSame(splash, Device.activity());
        advanceTo(start, 2100);
        assertSame(MainActivity.class, Device.activity().getClass());

        shadowOf(cm).setActiveNetworkInfo(network);
        boolean withAd = false;
        boolean withoutAd = false;
        for (int i = 0; i < 20 && !(withAd && withoutAd); i++) {
            start = SystemClock.uptimeMillis();
            splash = Device.launch();
            boolean triesAd = ((ViewGroup) splash.findViewById(R.id.ads_container)).getChildCount() > 0;
            advanceTo(start, 2100);
            if (triesAd) {
                withAd = true;
                assertSame(splash, Device.activity());
                assertEquals(View.GONE, splash.findViewById(R.id.splash_ads_view).getVisibility());
                ((SplashActivity) splash).skipSplash();
                Device.idle();
                assertSame(splash, Device.activity());
                advanceTo(start, 4900);
                assertSame(splash, Device.activity());
                advanceTo(start, 5100);
            } else {
                withoutAd = true;
            }
            assertSame(MainActivity.class, Device.activity().getClass());
            assertTrue(splash.isFinishing());
        }
        assertTrue(withAd && withoutAd);
    }
}
