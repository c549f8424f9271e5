/*
 * Tests SortDialog twice: through the studio screen with generated files, checking the order shown
 * after each pick and which radio is marked, and directly with made-up AudioTrack values, pinning
 * each key's ascending order and the key string passed to the sort listener. shown() keeps only
 * the three titles from the screen texts, so letter headers and size lines don't count. picked()
 * tells a marked radio by the drawable its ImageView was created from.
 */
package com.android.mp3cutter.dialogs;

import static com.android.mp3cutter.MediaUtilsTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.android.mp3cutter.model.AudioTrack;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortDialogTest {

    private static final List<String> NAMES = Arrays.asList("Alto", "Bass", "Cello");

    @Rule
    public final TestRule device = Device.rule();

    /** The song names the list shows, top down. */
    private static List<String> shown() {
        List<String> names = new ArrayList<>(Device.texts());
        names.retainAll(NAMES);
        return names;
    }

    private static boolean picked(Dialog dialog, int radio) {
        ImageView view = dialog.findViewById(radio);
        // Only R.mipmap.radio_pick counts as marked; any other drawable means not picked.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.mipmap.radio_pick;
    }

    private static void sortBy(String choice) {
        Device.tap("Sort");
        // The texts are exactly the title and four choices, so the dialog is the only thing in
        // front.
        assertEquals(Arrays.asList("Sort by", "Name", "Date", "Size", "Type"), Device.texts());
        Device.tap(choice);
    }

    /**
     * The sort dialog on the studio list orders it by size, by type (extension) and by
     * name, marks the order in use, and closes on a pick.
     */
    @Test
    public void sortDialogOrdersTheList() throws Exception {
        File root = new File(Device.storage(), "MP3 Cutter");
        Tones.make(new File(root, "Music/alto.wav"), 1, "-metadata", "title=Alto");
        Tones.make(new File(root, "Music/bass.mp3"), 1, "-metadata", "title=Bass");
        // Size order comes out Bass, Cello, Alto: the 1-second WAV is larger than the 4-second
        // M4A; type order is by extension text, .m4a, .mp3, .wav.
        Tones.make(new File(root, "Ringtone/cello.m4a"), 4, "-metadata", "title=Cello");
        Device.launch();
        Device.advance(5100);
        Device.tap("My Studio");
        Device.tap("My Studio");
        Activity studio = Device.activity();
        assertEquals(NAMES, shown());

        sortBy("Size");
        // A pick closes the dialog, leaving the studio in front.
        assertSame(studio, Device.front());
        assertEquals(Arrays.asList("Bass", "Cello", "Alto"), shown());
        Device.tap("Sort");
        Dialog dialog = (Dialog) Device.front();
        assertTrue(picked(dialog, R.id.rbSize));
        assertFalse(picked(dialog, R.id.rbName));
        Device.tap("Type");
        assertEquals(Arrays.asList("Cello", "Bass", "Alto"), shown());
        sortBy("Name");
        assertEquals(NAMES, shown());
    }

    /**
     * The key in use is marked; each choice hands its key and a sorted copy, ascending: names
     * case-insensitively, a track without title by its file name; dates (in ms, a month apart)
     * and sizes beyond int; types as text. The caller's list keeps its order.
     */
    @Test
    public void choicesGiveKeysAndAscendingOrders() {
        // Going by the expected orders, the third argument is the date and the fourth the size:
        // dates 0 < 1,000 < 2,600,000,000 order beta, charlie, alpha.
        AudioTrack beta = track("beta", "b.mp3", 0, 5_000_000_000L, ".wav");
        // 2,600,000,000 exceeds the int maximum 2,147,483,647, as do the sizes 3e9 and 5e9, so
        // these orders hold only if longs are compared without narrowing.
        AudioTrack alpha = track("", "Alpha.mp3", 2_600_000_000L, 20, ".mp3");
        AudioTrack charlie = track("Charlie", "c.flac", 1_000, 3_000_000_000L, ".flac");
        ArrayList<AudioTrack> list = new ArrayList<>(Arrays.asList(beta, alpha, charlie));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        String[] keys = {"sort_name", "sort_date", "sort_size", "sort_type"};
        int[] layouts = {R.id.layoutName, R.id.layoutDate, R.id.layoutSize, R.id.layoutType};
        // Name order puts alpha first because its empty title falls back to "Alpha.mp3", ahead of
        // "beta" and "Charlie" ignoring case.
        List<List<AudioTrack>> expected = Arrays.asList(
                Arrays.asList(alpha, beta, charlie), Arrays.asList(beta, charlie, alpha),
                Arrays.asList(alpha, charlie, beta), Arrays.asList(charlie, alpha, beta));
        for (int i = 0; i < keys.length; i++) {
            // Every dialog is opened with "sort_type", so the Type radio is marked whichever
            // choice the round then clicks.
            SortDialog dialog = new SortDialog(activity, list, "sort_type");
            List<Object> got = new ArrayList<>();
            dialog.setSortListener((sorted, key) -> {
                got.add(sorted);
                got.add(key);
            });
            dialog.show();
            assertTrue(picked(dialog, R.id.rbType));
            assertFalse(picked(dialog, R.id.rbName));
            dialog.findViewById(layouts[i]).performClick();
            // The key is the failure message, so a wrong order names the choice that produced it.
            assertEquals(keys[i], expected.get(i), got.get(0));
            assertEquals(keys[i], got.get(1));
            assertFalse(dialog.isShowing());
        }
        // The dialog sorted a copy; the caller's list keeps beta, alpha, charlie.
        assertEquals(Arrays.asList(beta, alpha, charlie), list);
    }
}
