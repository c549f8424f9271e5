/*
 * Checks My Studio (StudioActivity2) end to end: audio files are generated with Tones.make inside
 * and outside the "MP3 Cutter" folder, the app is launched through Device, and listing, search,
 * play, set as ringtone and delete are checked against screen texts, the media store and the file
 * system. rows() counts the MediaStore rows for a path; it shows both that nothing is inserted
 * before write-settings is granted and that deleting removes the row. The second test starts the
 * activity directly from the application and then delivers an empty permission result.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;
import com.meldevex.mp3cutter.ringtone.activity.StudioActivity2;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {

    @Rule
    public final TestRule device = Device.rule();

    /** How many media store rows the file has. */
    private static int rows(File file) {
        // Looks up the row by its "_data" column holding the absolute path; try-with-resources
        // closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return c.getCount();
        }
    }

    /**
     * My Studio lists the audio files of the four MP3 Cutter folders (not other files),
     * searches them, plays one on the result screen, sets one as ringtone after the write-settings
     * round, and deletes one after its confirmation.
     */
    @Test
    public void studioListsSearchesPlaysSetsAndDeletes() throws Exception {
        File root = new File(Device.storage(), "MP3 Cutter");
        // The number becomes the listed duration: 2 gives "Time: 00:02" for Beta, 1 gives "00:01".
        File beta = Tones.make(new File(root, "Music/beta.mp3"), 2, "-metadata", "title=Beta");
        File alpha = Tones.make(new File(root, "Ringtone/alpha.mp3"), 1, "-metadata", "title=Alpha");
        Tones.make(new File(root, "Alarm/gamma.wav"), 1, "-metadata", "title=Gamma");
        // other.mp3 lies outside the MP3 Cutter folders and broken.mp3 is not audio, so neither
        // may appear in the list below.
        Tones.make(new File(Device.storage(), "Music/other.mp3"), 1, "-metadata", "title=Other");
        Files.write(new File(root, "Music/broken.mp3").toPath(), "not audio".getBytes());

        Device.launch();
        Device.advance(5100);
        Device.tap("My Studio");
        Device.tap("My Studio");
        Activity studio = Device.activity();
        assertSame(StudioActivity2.class, studio.getClass());
        // The letters come from Glide's threads.
        assertTrue(Device.waitFor(() -> Device.texts().containsAll(Arrays.asList("A", "B", "G")), 5000));
        // The list is sorted by title, each entry preceded by its first letter; the WAV file shows
        // 0.18 MB against 0.02 MB for an MP3 of the same length.
        assertEquals(Arrays.asList("My Studio", "A", "Alpha", "Size: 0.02 MB - Time: 00:01",
                "B", "Beta", "Size: 0.03 MB - Time: 00:02", "G", "Gamma", "Size: 0.18 MB - Time: 00:01"),
                Device.texts());

        Device.tap("Search");
        ((EditText) studio.findViewById(R.id.etSearch)).setText("ET");
        // "ET" matches Beta only, so the search ignores case; the screen title is hidden while
        // searching.
        Device.idle();
        List<String> found = Device.texts();
        assertTrue(found.contains("Beta"));
        assertFalse(found.contains("Alpha") || found.contains("Gamma") || found.contains("My Studio"));
        // Back first leaves search mode, staying in the same activity with the full list restored.
        Device.tap("Back");
        assertSame(studio, Device.activity());
        assertTrue(Device.texts().containsAll(Arrays.asList("My Studio", "Alpha", "Beta", "Gamma")));

        Device.tap("Beta");
        Device.tap("Play");
        assertSame(ResultActivity.class, Device.activity().getClass());
        // The result screen shows the file name, not the title.
        assertTrue(Device.texts().contains("beta.mp3"));
        Device.back();
        assertSame(studio, Device.activity());

        // The first tap opens the write-settings screen; once allowed, the second one sets it.
        Device.tap("Alpha");
        Device.tap("Set as ringtone");
        // The first request recorded as leaving the app is the write-settings screen, and no media
        // row has been made yet.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Device.outside().get(0).getAction());
        assertEquals(0, rows(alpha));
        Device.tap("Set as ringtone");
        String ringtone = Settings.System.getString(studio.getContentResolver(), Settings.System.RINGTONE);
        assertNotNull(ringtone);
        // The system ringtone setting holds a content URI to the inserted row, which is checked
        // for path, ringtone and alarm flags, and title.
        try (Cursor c = studio.getContentResolver().query(Uri.parse(ringtone),
                new String[]{"_data", "is_ringtone", "is_alarm", "title"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(alpha.getAbsolutePath(), c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(0, c.getInt(2));
            assertEquals("Alpha", c.getString(3));
        }
        // Nothing is left on top of the studio after setting the ringtone.
        assertSame(studio, Device.front());

        // Cancel keeps the file; OK deletes the file, its row and its line.
        Device.tap("Alpha");
        Device.tap("Delete");
        // Only the confirmation dialog's texts are visible, so it is in front of the list.
        assertEquals(Arrays.asList("Delete this file?", "Cancel", "OK"), Device.texts());
        Device.tap("Cancel");
        assertTrue(alpha.exists());
        Device.tap("Alpha");
        Device.tap("Delete");
        Device.tap("OK");
        assertFalse(alpha.exists());
        assertEquals(0, rows(alpha));
        // Only the confirmed file is deleted; the other files stay.
        assertTrue(beta.exists());
        List<String> left = Device.texts();
        assertFalse(left.contains("Alpha"));
        assertTrue(left.containsAll(Arrays.asList("Beta", "Gamma")));
    }

    /**
     * My Studio as Android brings it back after storage was taken away: it asks, then lists the
     * files; an interrupted request (no answers) shows the warning.
     */
    @Test
    public void studioAsksForStorageThenLists() throws Exception {
        Tones.make(new File(Device.storage(), "MP3 Cutter/Music/beta.mp3"), 1, "-metadata", "title=Beta");
        Application app = RuntimeEnvironment.getApplication();
        // NEW_TASK is required to start an activity from the application context rather than an
        // activity.
        app.startActivity(new Intent(app, StudioActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        // The texts are passed as the failure message so a missing entry shows what was on screen.
        assertTrue(Device.texts().toString(), Device.texts().contains("Beta"));
        // Empty arrays are what Android delivers for an interrupted request, with no permission
        // granted or refused.
        Device.activity().onRequestPermissionsResult(1, new String[0], new int[0]);
        Device.idle();
        assertTrue(Device.texts().contains(app.getString(R.string.permission_warning)));
    }
}
