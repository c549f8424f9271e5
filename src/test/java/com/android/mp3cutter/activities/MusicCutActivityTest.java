/*
 * Robolectric tests of the cut flow and of its song list, run through the Device helper, with MP3
 * tones made by Tones and put into Music. turn sets times by sending arrow key presses to a
 * NumberPicker in the dialog in front. The result is checked both as a file, by its length, and as
 * a media store row read through the content resolver. The list test starts the list screen
 * directly, with folder preferences set beforehand, and ends by replaying an empty permission
 * answer.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.mp3cutter.AppPreferences;
import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.meldevex.mp3cutter.ringtone.activity.ChooseAudioFileActivity2;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // A positive step count presses down and a negative one presses up, so -8 sends eight up
        // presses.
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            // Each step is a down and an up event, a whole key press, followed by a 400 ms advance
            // of the clock.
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
        // The full 10 s tone shows as 00:00:10.
        assertTrue(Device.texts().contains("00:00:10"));
        Device.tap("Start");
        // Two down presses move the start seconds from 0 to 2.
        turn(R.id.pickerS, 2);
        Device.tap("OK");
        Device.tap("End");
        // The end starts at 10 s. Eight up presses bring it to 2 s, equal to the start.
        turn(R.id.pickerS, -8);
        Device.tap("OK");
        Device.tap("Save as"); // an end not after the start is refused
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        // The cutter is still in front, so no save dialog opened after the refusal.
        assertTrue(Device.front() instanceof MusicCutActivity);
        Device.tap("End");
        // Four down presses take the end from 2 to 6 s, a 4 s cut.
        turn(R.id.pickerS, 4);
        Device.tap("OK");
        assertTrue(Device.texts().toString(), Device.texts().containsAll(List.of("00:00:02", "00:00:06")));

        Device.tap("Save as");
        ((EditText) ((Dialog) Device.front()).findViewById(R.id.filename)).setText("Clip");
        Device.tap("Alarm");
        Device.tap("OK");
        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 10000));

        // Alarm picks the type folder, and .mp3 is added to the typed name.
        File out = new File(Device.storage(), "MP3 Cutter/Alarm/Clip.mp3");
        // The tolerance is 1152 samples at 44100 Hz, about 26 ms, the length of one MPEG-1 Layer
        // III frame.
        assertEquals(4.0, Tones.duration(out), 1152 / 44100.0);
        // The row is found by its _data path. try-with-resources closes the cursor even when an
        // assertion fails.
        try (Cursor c = Device.activity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_alarm", "is_ringtone", "is_music", "is_notification"},
                "_data=?", new String[]{out.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            // The four flags are joined as digits, so 1, 0, 0, 0 gives "1000": only is_alarm is
            // set.
            assertEquals("alarm, ringtone, music, notification", "1000",
                    "" + c.getInt(0) + c.getInt(1) + c.getInt(2) + c.getInt(3));
        }
        // The result screen names the saved file.
        assertTrue(Device.texts().toString(), Device.texts().contains("Clip.mp3"));
    }

    /**
     * The song list as Android brings it back after storage was taken away: it asks for storage;
     * the SD card switch left on without a card keeps it to the default folder; a search stays
     * when coming back from the cutter, and a tapped row is its song. An interrupted storage
     * request (no answers) shows the warning.
     */
    @Test
    public void listAsksKeepsToTheFolderAndKeepsASearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.putMusic(Tones.make(new File(tmp.getRoot(), "Alpha.mp3"), 3));
        Device.putMusic(Tones.make(new File(tmp.getRoot(), "Tone.mp3"), 10));
        // Other.mp3 is made under Download and announced to the media scanner, so it is in the
        // media store. The list must still leave it out, because the default folder is Music.
        File other = Tones.make(new File(Device.storage(), "Download/Other.mp3"), 1);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(other)));
        // The preferences are initialised before the two values are stored.
        AppPreferences.INSTANCE.init(app);
        AppPreferences.INSTANCE.putString("default_folder_pre", new File(Device.storage(), "Music").getPath());
        // The SD card switch is on while no card is present, the case the list has to handle by
        // keeping to the default folder.
        AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);
        app.startActivity(new Intent(app, ChooseAudioFileActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        // The permission is granted by the time the list shows, which follows from the ask
        // described above.
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        List<String> texts = Device.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha.mp3", "Tone.mp3")) && !texts.contains("Other.mp3"));

        Device.tap("Search");
        ((EditText) Device.activity().findViewById(R.id.etSearch)).setText("Tone");
        Device.idle();
        Device.tap("Tone.mp3");
        // Back from the cutter has to keep the search, so Alpha.mp3 stays filtered out.
        Device.back();
        assertFalse(Device.texts().contains("Alpha.mp3"));
        Device.tap("Tone.mp3");
        // The tapped row opens the 10 s Tone.mp3, not another song.
        assertTrue(Device.texts().contains("00:00:10"));
        Device.back();
        // Empty permission and result arrays are how Android reports an interrupted request.
        Device.activity().onRequestPermissionsResult(1, new String[0], new int[0]);
        Device.idle();
        assertTrue(Device.texts().contains(app.getString(R.string.permission_warning)));
    }
}
