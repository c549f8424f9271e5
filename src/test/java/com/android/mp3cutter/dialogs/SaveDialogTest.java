/*
 * Checks SaveDialog as Convert opens it: the proposed name, how the chosen type, format and
 * bitrate build outputPath under "MP3 Cutter/<type folder>/" and the TrackTag passed to the save
 * listener, and refusal of an empty or already used name. open() rebuilds the dialog and clears
 * saved each round, so an earlier round's result cannot satisfy a later assert. setUp makes the
 * base folder; the dialog creates the type folders itself.
 */
package com.android.mp3cutter.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.mp3cutter.R;
import com.android.mp3cutter.activities.ConvertActivityTest;
import com.android.mp3cutter.model.TrackTag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class SaveDialogTest {

    private Activity activity;
    private SaveDialog dialog;
    private EditText name;
    private TrackTag saved;
    private String savedName;

    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() {
        new File(Device.storage(), "MP3 Cutter").mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the dialog as Convert does, and types the name unless it is null. */
    private void open(String typed) {
        saved = null;
        dialog = new SaveDialog(activity, "Song", "Convert");
        dialog.setSaveListener((tag, bareName) -> {
            saved = tag;
            savedName = bareName;
        });
        dialog.show();
        Device.idle();
        name = dialog.findViewById(R.id.tvName);
        if (typed != null) {
            name.setText(typed);
        }
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void typeFormatAndBitrateMakeThePathAndTheOption() {
        String root = Device.storage() + "/MP3 Cutter/";
        open(null);
        String proposed = name.getText().toString();
        // The proposal is the two names given to the dialog plus an 8-digit date and 6-digit time.
        assertTrue(proposed, proposed.matches("Song Convert \\d{8}_\\d{6}"));
        Device.tap(text(R.string.ok));
        // A fresh dialog starts at Ringtone, MP3 and 320k, giving ".../MP3
        // Cutter/Ringtone/<name>.mp3".
        assertEquals("Ringtone, MP3, 320k at first", root + "Ringtone/" + proposed + ".mp3", dialog.outputPath);
        assertEquals(320, saved.getBitrate());
        assertEquals(proposed, savedName);

        // type shown, its folder, format item, format shown, extension, bitrate item, bitrate shown
        Object[][] cases = {
                {R.string.music, "Music", R.id.mni_m4a, "M4A", ".m4a", R.id.mni_16, "16k"},
                {R.string.alarm, "Alarm", R.id.mni_aac, "AAC", ".aac", R.id.mni_64, "64k"},
                {R.string.notification, "Notification", R.id.mni_wav, "WAV", ".wav", R.id.mni_128, "128k"},
                {R.string.ringtone, "Ringtone", R.id.mni_flac, "FLAC", ".flac", R.id.mni_320, "320k"},
        };
        // Each new dialog shows MP3 and 320k again, so every round picks its format and bitrate
        // from those labels.
        for (Object[] c : cases) {
            open("song " + c[1]);
            Device.tap(text(R.string.music));
            Device.tap(text((Integer) c[0]));
            ConvertActivityTest.choose("MP3", (Integer) c[2]);
            ConvertActivityTest.choose("320k", (Integer) c[5]);
            // The chosen labels replace the defaults on screen before OK.
            assertTrue(Device.texts().contains(c[3]) && Device.texts().contains(c[6]));
            Device.tap(text(R.string.ok));
            // The path is root, type folder, typed name and extension, for example ".../MP3
            // Cutter/Music/song Music.m4a".
            assertEquals(root + c[1] + "/song " + c[1] + c[4], dialog.outputPath);
            assertTrue(new File(root + c[1]).isDirectory());
            assertEquals(c[4], saved.getExtension());
            // The bitrate is kept as a number, so "16k" is 16.
            assertEquals(c[6], saved.getBitrate() + "k");
            assertEquals("song " + c[1], saved.getName());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void anEmptyOrTakenNameIsRefused() throws Exception {
        open("");
        // The error appears as soon as the field is empty, before OK is tapped.
        assertEquals(text(R.string.null_warning), String.valueOf(name.getError()));
        Device.tap(text(R.string.ok));
        assertNull(saved);
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.null_warning), ShadowToast.getTextOfLatestToast());

        // With the default Ringtone and MP3, "taken" maps to exactly this path, so the file makes
        // the name collide.
        File taken = new File(Device.storage(), "MP3 Cutter/Ringtone/taken.mp3");
        taken.getParentFile().mkdirs();
        assertTrue(taken.createNewFile());
        open("taken");
        Device.tap(text(R.string.ok));
        assertNull(saved);
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.file_exist_warning), ShadowToast.getTextOfLatestToast());

        // The same name in another format is free.
        ConvertActivityTest.choose("MP3", R.id.mni_wav);
        Device.tap(text(R.string.ok));
        // Only the extension changed, so the collision check looks at the full path, not just the
        // name.
        assertEquals(taken.getParent() + "/taken.wav", dialog.outputPath);
        assertEquals("taken", savedName);
    }
}
