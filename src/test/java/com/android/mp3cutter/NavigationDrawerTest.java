/*
 * Checks the drawer screen's toolbar toggle, its menu entries and the back key. setUp starts
 * NavigationDrawer straight from the application, waits, and keeps the front activity and its
 * DrawerLayout in fields for both tests. Toggle and entries are found by their visible text or
 * content description through Device.tap and Device.view.
 */
package com.android.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import device.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {
    private Activity screen;
    private DrawerLayout drawer;

    /** Nothing in the app starts this screen: it is started directly. */
    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        app.startActivity(new Intent(app, NavigationDrawer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        screen = Device.activity();
        // assertSame on the class, so a subclass or another screen in front fails the setup.
        assertSame(NavigationDrawer.class, screen.getClass());
        drawer = screen.findViewById(R.id.drawer_layout);
    }

    /** The toolbar icon opens the drawer (and turns to "close"); an entry closes it. */
    @Test
    public void menuIconOpensDrawerAndAnEntryClosesIt() {
        Device.tap("Open navigation drawer");
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, the toggle's description reads "Close navigation drawer".
        Device.view("Close navigation drawer");
        Device.tap("Share");
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The tapped entry stays checked in the NavigationView menu.
        assertTrue(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_share).isChecked());
        assertSame(screen, Device.activity());
        // Share starts nothing outside the app, and the same screen stays in front.
        assertEquals(0, Device.outside().size());
        Device.view("Open navigation drawer");
    }

    /** Back closes an open drawer first, and leaves the screen only once it is closed. */
    @Test
    public void backClosesTheDrawerThenLeaves() {
        Device.tap("Open navigation drawer");
        // The first back only closes the drawer; the screen must not be finishing yet.
        Device.back();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(screen.isFinishing());
        Device.back();
        // Either state counts, depending on how far the activity's teardown has gone.
        assertTrue(screen.isFinishing() || screen.isDestroyed());
    }
}
