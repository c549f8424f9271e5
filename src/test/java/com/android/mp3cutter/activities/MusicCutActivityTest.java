package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import device.Device;

/**
 * The cut job from the home screen: the song list, the cutter with start and end set in the time
 * picker, the save dialog, the file in its type folder with its media store row, the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicCutActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final TestRule device = Device.rule();

    /** Turns a wheel of the time picker in front by steps (down adds one), as its arrow keys do. */
    private static void turn(int pickerId, int steps) {
        NumberPicker picker = ((Dialog) Device.front()).findViewById(pickerId);
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            Device.advance(400);
        }
    }

    @Test
    public void cutsTwoToSixSecondsOfAnMp3IntoAnAlarm() throws Exception {
        Device.putMusic(Tones.make(new File(tmp.getRoot(), "Tone.mp3"), 10));
        Device.launch();
        Device.advance(5100);
        Device.tap("Cut"); // asks for storage
        Device.tap("Cut");
        assertTrue(Device.activity() instanceof ChooseFileActivity);

        Device.tap("Tone.mp3");
        assertTrue(Device.activity() instanceof MusicCutActivity);
        assertTrue(Device.texts().contains("00:00:10"));
        Device.tap("Start");
        turn(R.id.pickerS, 2);
        Device.tap("OK");
        Device.tap("End");
        turn(R.id.pickerS, -8);
        Device.tap("OK");
        Device.tap("Save as"); // an end not after the start is refused
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        assertTrue(Device.front() instanceof MusicCutActivity);
        Device.tap("End");
        turn(R.id.pickerS, 4);
        Device.tap("OK");
        assertTrue(Device.texts().toString(), Device.texts().containsAll(List.of("00:00:02", "00:00:06")));

        Device.tap("Save as");
        ((EditText) ((Dialog) Device.front()).findViewById(R.id.filename)).setText("Clip");
        Device.tap("Alarm");
        Device.tap("OK");
        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 10000));

        File out = new File(Device.storage(), "MP3 Cutter/Alarm/Clip.mp3");
        assertEquals(4.0, Tones.duration(out), 1152 / 44100.0);
        try (Cursor c = Device.activity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_alarm", "is_ringtone", "is_music", "is_notification"},
                "_data=?", new String[]{out.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("alarm, ringtone, music, notification", "1000",
                    "" + c.getInt(0) + c.getInt(1) + c.getInt(2) + c.getInt(3));
        }
        assertTrue(Device.texts().toString(), Device.texts().contains("Clip.mp3"));
    }
}
