/*
 * Drives the Settings screen through the Device harness: each test launches the app, opens
 * Settings from the home drawer and checks both the widgets and the AppPreferences keys
 * "language_pre", "default_folder_pre" and "sdcard_pre". openSettings and tapRow are the helpers
 * every test builds on, and chooseLanguage combines tapRow with the spinner's popup list. The
 * third test writes the preferences before launch, so AppPreferences.init must run before its
 * puts.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.mp3cutter.AppPreferences;
import com.android.mp3cutter.R;
import com.android.picker.Picker.activities.PickerActivity;
import com.meldevex.mp3cutter.ringtone.activity.MainActivity;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final TestRule device = Device.rule();

    /** Launches the app and opens Settings from the drawer (its entry named in the given language). */
    private static Activity openSettings(String settings) {
        Device.launch();
        Device.advance(5100);
        // The entry is found by its shown label, which is why a test that stores "vi" first must
        // pass the Vietnamese label "Cài đặt".
        HomeDrawerTest.drawer(settings);
        Activity activity = Device.activity();
        // Checking the class right away makes a wrong drawer entry fail here, before any later
        // lookup on the wrong screen.
        assertSame(SettingsActivity.class, activity.getClass());
        return activity;
    }

    /** Taps a row of a list (Device.tap clicks views, a list's rows take item clicks). */
    private static void tapRow(ListView list, String label) {
        // Only the rows laid out as children are scanned, so a row scrolled out of view ends in
        // the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row is assumed to be a TextView; a row of another type throws
            // ClassCastException instead of being skipped.
            if (((TextView) row).getText().toString().equals(label)) {
                // The child index i is not the adapter position once the list has scrolled, so the
                // position is mapped back from the view.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                // Lets the work posted by the item click run before the caller asserts.
                Device.idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the language row and picks an entry of its drop-down list. */
    private static void chooseLanguage(String label) {
        Device.tap("Language");
        // The spinner shows its entries in a popup window outside the activity's views, so the
        // list is taken from Robolectric's latest ListPopupWindow.
        tapRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), label);
    }

    /** Language: after choosing Tiếng Việt, back on the home screen its texts follow. */
    @Test
    public void vietnameseChangesTheHomeScreen() {
        openSettings("Settings");
        chooseLanguage("Tiếng Việt");
        // The default "en" is returned when nothing was stored, so this only passes if the choice
        // was written.
        assertEquals("vi", AppPreferences.INSTANCE.getString("language_pre", "en"));
        // Back must land on MainActivity, and its texts are already in Vietnamese without a
        // restart.
        Device.back();
        assertSame(MainActivity.class, Device.activity().getClass());
        assertEquals(List.of("Cắt", "Chuyển đổi", "Ghép", "Thư viện của tôi"), Device.texts());
    }

    /** Default folder: the picker in folder mode sets it, and it is kept. */
    @Test
    public void defaultFolderFromThePicker() {
        Activity settings = openSettings("Settings");
        String root = Device.storage().getAbsolutePath();
        // With nothing stored, the folder field shows the storage root.
        assertTrue(Device.texts().contains(root));
        Device.tap("Default folder");
        assertSame(PickerActivity.class, Device.activity().getClass());
        // The picker's "Music/" row sits in a ListView, so it is tapped as an item click through
        // its parent.
        tapRow((ListView) Device.view("Music/").getParent(), "Music/");
        Device.tap("Select this folder");
        // Selecting the folder closes the picker and returns to the same Settings instance, not a
        // new one.
        assertSame(settings, Device.activity());
        String music = new File(Device.storage(), "Music").getAbsolutePath();
        assertEquals(music, ((TextView) settings.findViewById(R.id.etFolder)).getText().toString());
        // The default root differs from music, so the assert proves the path was written.
        assertEquals(music, AppPreferences.INSTANCE.getString("default_folder_pre", root));
    }

    /**
     * Stored settings as Settings and the home screen read them; without an SD card the switch is
     * off, disabled and hidden, and a stored "on" is dropped; reset brings back English and the
     * storage root, and the home screen follows.
     */
    @Test
    public void storedValuesSdCardAndReset() {
        String root = Device.storage().getAbsolutePath();
        String music = new File(Device.storage(), "Music").getAbsolutePath();
        // The preferences are written before the app starts, so they must be initialised against
        // the application first.
        AppPreferences.INSTANCE.init(RuntimeEnvironment.getApplication());
        AppPreferences.INSTANCE.putString("language_pre", "vi");
        AppPreferences.INSTANCE.putString("default_folder_pre", music);
        AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);

        Activity settings = openSettings("Cài đặt");
        Spinner language = settings.findViewById(R.id.tvLanguage);
        TextView folder = settings.findViewById(R.id.etFolder);
        CheckBox sdCard = settings.findViewById(R.id.cbSDCard);
        // Position 1 is Tiếng Việt and 0 is English, as the reset below shows.
        assertEquals(1, language.getSelectedItemPosition());
        assertEquals(music, folder.getText().toString());
        assertFalse(sdCard.isChecked());
        assertFalse(sdCard.isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.useSDCard).getVisibility());
        // Reading with the default true means only a stored false passes, so the stored "on" was
        // overwritten, not just hidden.
        assertFalse(AppPreferences.INSTANCE.getBoolean("sdcard_pre", true));

        // tvDefault is the reset control; it rewrites both the widgets and the stored values.
        Device.tap(settings.findViewById(R.id.tvDefault));
        assertEquals(0, language.getSelectedItemPosition());
        assertEquals(root, folder.getText().toString());
        assertEquals("en", AppPreferences.INSTANCE.getString("language_pre", "vi"));
        // Each read passes the old value as its default, so every assert proves a new write rather
        // than a missing key.
        assertEquals(root, AppPreferences.INSTANCE.getString("default_folder_pre", music));
        assertFalse(AppPreferences.INSTANCE.getBoolean("sdcard_pre", true));

        Device.back();
        // Home texts return to English after the reset, with no language chosen by hand.
        assertEquals(List.of("Cut", "Convert", "Merge", "My Studio"), Device.texts());
    }
}
