/*
 * Robolectric tests that drive the home screen's navigation drawer through the Device helper.
 * Every entry is reached through drawer, which opens the drawer from the toolbar's menu icon, taps
 * the entry and checks that the drawer closed again. One test launches the app and follows
 * Settings. The other starts the home activity directly and walks the remaining entries, checking
 * the intents sent outside the app in the order they were sent, and ends with the two-press back
 * exit.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.android.mp3cutter.R;
import com.meldevex.mp3cutter.ringtone.activity.MainActivity;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    @Rule
    public final TestRule device = Device.rule();

    /**
     * Checks the drawer on the start edge. Both assertions in drawer use it, so a drawer attached
     * to the other edge would read as closed.
     */
    private static boolean drawerOpen(Activity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer with the toolbar's menu icon and taps an entry, which closes it. */
    static void drawer(String entry) {
        Activity home = Device.activity();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The menu icon is found by its navigation content description, the text a tap by label
        // can match, since it shows no title text of its own.
        Device.tap(toolbar.getNavigationContentDescription().toString());
        // Checking the open state before tapping the entry makes a failure point at the icon
        // rather than at the entry.
        assertTrue(drawerOpen(home));
        Device.tap(entry);
        assertFalse(drawerOpen(home));
    }

    /** From the launcher's home screen, the menu icon opens the drawer; Settings opens. */
    @Test
    public void drawerOpensSettings() {
        Device.launch();
        Device.advance(5100);
        // The drawer starts closed, so the open check inside drawer proves the icon opened it.
        assertFalse(drawerOpen(Device.activity()));
        drawer("Settings");
        // assertSame on the class requires exactly SettingsActivity in front, not a subclass.
        assertSame(SettingsActivity.class, Device.activity().getClass());
    }

    /** The drawer's other entries, and back twice to leave. */
    @Test
    public void drawerEntriesAndDoubleBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The application context has no task of its own, so NEW_TASK is needed to start an
        // activity from it.
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        Activity home = Device.activity();
        // The list is taken once and indexed after each entry, so the assertions below rely on it
        // growing in send order: Feedback at 0, Rate at 1, Share at 2.
        List<Intent> outside = Device.outside();

        drawer("Feedback");
        Intent chooser = outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real intent in EXTRA_INTENT, so the mail fields are read from the
        // inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/email", email.getType());
        // Only the number of addresses is checked, not the address itself.
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals("Feedback on MP3 Cutter", email.getStringExtra(Intent.EXTRA_SUBJECT));

        drawer("Rate");
        assertEquals(Intent.ACTION_VIEW, outside.get(1).getAction());
        assertEquals("market://details?id=com.meldevex.mp3cutter.ringtone", outside.get(1).getDataString());

        drawer("Share");
        Intent share = outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, outside.get(2).getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the shared text is checked: it must finish with the application id,
        // whatever link text precedes it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.meldevex.mp3cutter.ringtone"));

        // The offer wall stand-in has no offers: nothing opens, the home screen stays.
        drawer("App Store");
        // The size is still 3 after App Store, which proves that entry sent nothing outside.
        assertEquals(3, outside.size());
        assertSame(home, Device.activity());

        drawer("About");
        assertTrue(Device.texts().get(0).startsWith("MP3 Cutter 1.0"));
        drawer("Privacy Policy");
        assertTrue(Device.texts().contains("Privacy Policy"));
        assertTrue(Device.texts().get(1).startsWith("MP3 Cutter reads the audio files"));
        drawer("Home");
        // assertEquals on the whole list checks both the order of the four home entries and that
        // no About or policy text is left.
        assertEquals(List.of("Cut", "Convert", "Merge", "My Studio"), Device.texts());

        // Back once only warns; the warning lapses after 2 s; back twice in a row leaves.
        Device.back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertSame(home, Device.activity());
        // 2100 ms runs past the 2 s window, so the next press counts as a first press again and
        // only warns.
        Device.advance(2100);
        Device.back();
        assertSame(home, Device.activity());
        Device.back();
        // Either state is accepted, because how far the finish has gone depends on how far the
        // lifecycle was run.
        assertTrue(home.isFinishing() || home.isDestroyed());
    }
}
