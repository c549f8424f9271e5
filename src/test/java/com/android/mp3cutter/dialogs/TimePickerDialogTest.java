/*
 * Drives TimePickerDialog's three NumberPicker wheels and three EditText fields and reads the
 * result through its time listener on OK, as "h:m:s". turn() sends a wheel one arrow-key step and
 * then pumps frames, because the picker moves to the next value through a scroll animation. type()
 * clears a field and appends the text, so the field sees an edit like typing. Each open() replaces
 * dialog, and ok() returns the last reported value.
 */
package com.android.mp3cutter.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.mp3cutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Hours 0-3, minutes and seconds 0-59: the carries of the wheels and the clamps of the fields. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private TimePickerDialog dialog;
    private String reported;

    private void open(int hour, int minute, int second) {
        dialog = new TimePickerDialog(activity, hour, minute, second);
        dialog.setTimeListener((h, m, s) -> reported = h + ":" + m + ":" + s);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One step of a wheel (down adds one, wrapping at the end), as its arrow key gives it. */
    private void turn(int pickerId, boolean down) {
        NumberPicker picker = dialog.findViewById(pickerId);
        int key = down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Thirty frames of 16 ms give about 480 ms of animation time, calling computeScroll each
        // frame to move the scroll along.
        for (int i = 0; i < 30; i++) {
            main.idleFor(Duration.ofMillis(16));
            picker.computeScroll(); // what each frame's drawing does
        }
    }

    private String ok() {
        dialog.findViewById(R.id.tvOK).performClick();
        return reported;
    }

    private void type(int fieldId, String text) {
        EditText field = dialog.findViewById(fieldId);
        field.requestFocus();
        // Clearing first and then appending makes the new text arrive as an edit of an empty field
        // rather than added to the old value.
        field.setText("");
        field.append(text);
    }

    private String field(int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private int picker(int id) {
        return ((NumberPicker) dialog.findViewById(id)).getValue();
    }

    @Test
    public void secondsAndMinutesWrapIntoTheNextUnitAndHoursWrapAfterThree() {
        open(1, 59, 59);
        // 1:59:59 plus one second carries through minutes into hours, giving 2:0:0, and both the
        // hour field and the hour wheel show 2.
        turn(R.id.pickerS, true);
        assertEquals("2:0:0", ok());
        assertEquals("2", field(R.id.etHour));
        assertEquals(2, picker(R.id.pickerH));

        open(3, 59, 59);
        // At 3:59:59 the carry passes the 3-hour maximum and wraps to 0:0:0.
        turn(R.id.pickerS, true);
        assertEquals("0:0:0", ok());

        open(0, 58, 59);
        turn(R.id.pickerS, true);
        assertEquals("0:59:0", ok());

        // The minute wheel's carry moves the hour from 3 to 0 and leaves the seconds at 10.
        open(3, 59, 10);
        turn(R.id.pickerM, true);
        assertEquals("0:0:10", ok());

        // The seconds wheel leaves the hour wheel where it was.
        open(0, 0, 0);
        turn(R.id.pickerS, true);
        turn(R.id.pickerS, true);
        assertEquals(0, picker(R.id.pickerH));
        turn(R.id.pickerH, true);
        assertEquals("1:0:2", ok());
    }

    @Test
    public void typedTimeIsReportedAndClamped() {
        open(0, 0, 0);
        type(R.id.etSecond, "5");
        type(R.id.etMinute, "4");
        type(R.id.etHour, "1");
        assertEquals("1:4:5", ok());

        open(0, 0, 0);
        // 75 is above the 3-hour maximum, so the field is rewritten to 3 and the wheel follows.
        type(R.id.etHour, "75");
        assertEquals("3", field(R.id.etHour));
        assertEquals(3, picker(R.id.pickerH));
        assertEquals("3:0:0", ok());

        open(0, 0, 0);
        // Seconds and minutes clamp at 59 in the same way, in both field and wheel.
        type(R.id.etSecond, "75");
        assertEquals("59", field(R.id.etSecond));
        assertEquals(59, picker(R.id.pickerS));
        type(R.id.etMinute, "80");
        assertEquals("59", field(R.id.etMinute));
        assertEquals(59, picker(R.id.pickerM));
    }
}
