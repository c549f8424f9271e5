/*
 * Robolectric tests that place a generated WAV tone in the device's music storage and cut pieces
 * of it with AudioCutter. They check the saved path, the media store flags and the output length,
 * or the error dialog shown for a cut too short. cut blocks until the listener reports a path or a
 * dialog appears, so each test reads its result synchronously. saved collects every reported path
 * in order.
 */
package com.android.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import device.Device;

/** Where a cut goes (type folder, a free name), its media store flag, and a cut too small to keep. */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private AudioCutter cutter;
    private final List<String> saved = new ArrayList<>();

    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() throws Exception {
        File wav = Device.putMusic(Tones.make(new File(tmp.getRoot(), "Tone.wav"), 3));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cutter = new AudioCutter(activity, wav.getPath(), activity.getResources());
        // Every path the cutter reports is appended, so cut can recognise a new save by the list
        // growing.
        cutter.setListener(saved::add);
    }

    private String cut(int type, String name, double start, double end) {
        int before = saved.size();
        cutter.setOutputType(type);
        cutter.cutAndSave(name, start, end);
        Device.waitFor(() -> saved.size() > before || ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // Null when a dialog, not a save, ended the wait.
        return saved.size() > before ? saved.get(before) : null;
    }

    /** The media store flags of a path: ringtone, notification, alarm, music. */
    private String flags(String path) {
        // Finds the row by its _data path, and the assert fails with the path as its message when
        // no row exists.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "is_notification", "is_alarm", "is_music"}, "_data=?",
                new String[]{path}, null)) {
            assertTrue(path, c.moveToFirst());
            // Joined as digits, so a music file reads 0001 and a ringtone 1000.
            return "" + c.getInt(0) + c.getInt(1) + c.getInt(2) + c.getInt(3);
        }
    }

    @Test
    public void eachTypeHasItsFolderAndFlagAndATakenNameGetsANumber() throws Exception {
        String root = Device.storage() + "/MP3 Cutter/";
        String[] folders = {"Music", "Alarm", "Notification", "Ringtone"};
        String[] flags = {"0001", "0010", "0100", "1000"};
        // Types 0 to 3 go to Music, Alarm, Notification and Ringtone, and each sets exactly one
        // flag.
        for (int type = 0; type < 4; type++) {
            String path = cut(type, "Clip", 1.0, 2.0);
            assertEquals(root + folders[type] + "/Clip.wav", path);
            assertEquals(flags[type], flags(path));
        }
        // Clip.wav already exists in Ringtone, so the cutter appends 1 and then 2 rather than
        // overwriting.
        assertEquals(root + "Ringtone/Clip1.wav", cut(3, "Clip", 1.0, 2.0));
        assertEquals(root + "Ringtone/Clip2.wav", cut(3, "Clip", 1.0, 2.0));
        // 1 s is 43.07 frames of 1024 samples: frames 43 to 86.
        assertEquals(43 * 1024 / 44100.0, Tones.duration(new File(root + "Ringtone/Clip2.wav")), 1e-4);
    }

    @Test
    public void aCutOfNoWholeFrameIsDeletedAndReported() {
        // 1.0 s to 1.001 s spans about 44.1 samples at 44100 Hz, less than one 1024-sample frame,
        // so no whole frame is left to write.
        assertEquals(null, cut(0, "Tiny", 1.0, 1.001));
        assertFalse(new File(Device.storage(), "MP3 Cutter/Music/Tiny.wav").exists());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The result is too small to save", shadowOf(alert).getMessage().toString());
    }
}
