/*
 * Builds FileSaveDialog on a bare Robolectric activity, records each save callback as "name|type"
 * in saved, and checks that an empty name keeps the dialog open with a toast and a field error
 * while each radio choice reports its own type index. open() and click() idle the main looper so
 * the dialog's posted work has run before any assert.
 */
package com.android.mp3cutter.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.android.mp3cutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cut's save dialog: a name is required, and each type goes out as its index. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> saved = new ArrayList<>();

    private FileSaveDialog open() {
        FileSaveDialog dialog = new FileSaveDialog(activity, activity.getResources(), "Tone");
        // Joining name and type with "|" lets one string comparison check both callback arguments.
        dialog.setSaveListener((name, type) -> saved.add(name + "|" + type));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void click(FileSaveDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyNameIsRefusedAndTheDialogStays() {
        FileSaveDialog dialog = open();
        EditText name = dialog.findViewById(R.id.filename);
        name.setText("");
        click(dialog, R.id.okText);
        assertTrue(saved.isEmpty());
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());
        assertNotNull(name.getError());
    }

    @Test
    public void eachTypeGoesOutAsItsIndex() {
        // Untouched: the default name and Ringtone.
        FileSaveDialog dialog = open();
        click(dialog, R.id.okText);
        assertFalse(dialog.isShowing());
        // The proposed name is "Tone Cut " plus an 8-digit date and 6-digit time, and index 3 is
        // Ringtone, chosen when nothing is tapped.
        assertTrue(saved.get(0), saved.get(0).matches("Tone Cut \\d{8}_\\d{6}\\|3"));

        // Each radio, and Ringtone again after another.
        int[][] taps = {{R.id.rbMusic}, {R.id.rbAlarm}, {R.id.rbNotification}, {R.id.rbMusic, R.id.rbRingtone}};
        // Round i expects index i: Music 0, Alarm 1, Notification 2, and Music then Ringtone gives
        // 3, so the last radio tapped wins.
        for (int i = 0; i < taps.length; i++) {
            // Cleared each round so the single entry compared below comes from this round's
            // dialog.
            saved.clear();
            dialog = open();
            ((EditText) dialog.findViewById(R.id.filename)).setText("Clip");
            for (int radio : taps[i]) {
                click(dialog, radio);
            }
            click(dialog, R.id.okText);
            assertEquals(List.of("Clip|" + i), saved);
        }
    }
}
