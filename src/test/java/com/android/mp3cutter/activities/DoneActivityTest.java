/*
 * Tests the result screen reached through DoneActivity.launch, which brings ResultActivity to the
 * front. The first test walks through playback, pause, seeking by bar and by buttons, setting an
 * alarm after the write-settings screen, sharing through a chooser, and Home. The second shows
 * that a file the player refuses can still be set as a notification sound. touchMiddle taps the
 * centre of a view with a down and an up event.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.meldevex.mp3cutter.ringtone.activity.MainActivity;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DoneActivityTest {

    @Rule
    public final TestRule device = Device.rule();

    /** A finger put down and lifted in the middle of a view (the play dialog's test too). */
    public static void touchMiddle(View view) {
        // Both events use the same time for the down and the event, so the touch lasts no time at
        // all; meta state 0 means no modifier keys.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Device.idle();
    }

    /**
     * The result screen (the implicit action leads to ResultActivity) plays the file, pauses
     * and plays it again, seeks with the bar and by 2 s, sets it as alarm after the write-settings
     * round, shares it through a chooser, and Home leaves it.
     */
    @Test
    public void resultScreenPlaysSeeksSetsSharesAndGoesHome() throws Exception {
        // A 10 s clip, so each second moves the percent bar by 10.
        File clip = Tones.make(new File(Device.storage(), "MP3 Cutter/Music/clip.mp3"), 10);
        Device.launch();
        Device.advance(5100);
        Activity home = Device.activity();
        assertSame(MainActivity.class, home.getClass());
        // Launched from the application context with a null second argument and the clip's
        // absolute path.
        DoneActivity.launch(home.getApplicationContext(), null, clip.getAbsolutePath());
        Device.idle();
        Activity result = Device.activity();
        assertSame(ResultActivity.class, result.getClass());
        // The screen's texts must appear exactly in this order.
        assertEquals(Arrays.asList("Result", "clip.mp3", "00:00:00", "00:00:10", "Set as…", "Share"),
                Device.texts());
        // The private field "player" is read by reflection to check playback directly.
        MediaPlayer player = ReflectionHelpers.getField(result, "player");
        assertTrue(player.isPlaying());
        Device.advance(1000);
        assertEquals("00:00:01", ((TextView) result.findViewById(R.id.startTime)).getText().toString());
        int progress = ((SeekBar) result.findViewById(R.id.mSeekbar)).getProgress();
        // After 1 s of a 10 s clip the bar must sit between 10 and 12 of 100.
        assertTrue("progress " + progress, progress >= 10 && progress <= 12);

        Device.tap("Play or pause");
        assertFalse(player.isPlaying());
        Device.tap("Play or pause");
        assertTrue(player.isPlaying());

        // The bar is in percent of the duration: its middle seeks to about half of the clip.
        touchMiddle(result.findViewById(R.id.mSeekbar));
        int seek = player.getCurrentPosition();
        int half = player.getDuration() / 2;
        // Accepts a seek within 2% of the duration of half, i.e. 200 ms for a 10 s clip.
        assertTrue("seek " + seek, Math.abs(seek - half) <= player.getDuration() / 50);
        Device.tap("Forward 2 s");
        // Forward adds exactly 2000 ms; two Back taps from seek + 2000 end at seek − 2000.
        assertEquals(seek + 2000, player.getCurrentPosition());
        Device.tap("Back 2 s");
        Device.tap("Back 2 s");
        assertEquals(seek - 2000, player.getCurrentPosition());

        Device.tap("Set as…");
        assertEquals(Arrays.asList("Set as ringtone", "Set as alarm", "Set as notification"),
                Device.texts());
        // The first tap opens the system's write-settings screen outside the app; the second tap,
        // back on the result screen, sets the alarm.
        Device.tap("Set as alarm");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, Device.outside().get(0).getAction());
        Device.tap("Set as alarm");
        assertSame(result, Device.front());
        // ALARM_ALERT holds a content URI whose media row points at the clip, is marked only as
        // alarm, and stores the player's duration.
        String alarm = Settings.System.getString(result.getContentResolver(), Settings.System.ALARM_ALERT);
        String[] columns = {"_data", "is_alarm", "is_ringtone", "is_music", "duration"};
        try (Cursor c = result.getContentResolver().query(Uri.parse(alarm), columns, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(clip.getAbsolutePath(), c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(0, c.getInt(2));
            assertEquals(0, c.getInt(3));
            assertEquals(player.getDuration(), c.getInt(4));
        }
        // Setting an alarm leaves the ringtone setting empty.
        assertNull(Settings.System.getString(result.getContentResolver(), Settings.System.RINGTONE));

        Device.tap("Share");
        Intent chooser = Device.outside().get(Device.outside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share audio file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Device.tap("Home");
        // Home returns to the same home instance and destroys the result screen.
        assertSame(home, Device.activity());
        assertTrue(result.isDestroyed());
    }

    /** A file that neither the player nor the retriever can read is still set as a tone. */
    @Test
    public void setsAToneFromAFileItCannotPlay() throws Exception {
        File bad = new File(Device.storage(), "MP3 Cutter/Music/bad.mp3");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), "not audio".getBytes());
        // As a phone's player does with it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("Prepare failed.: status=0x1"));
        DoneActivity.launch(RuntimeEnvironment.getApplication(), null, bad.getPath());
        Device.idle();
        Activity result = Device.activity();
        Device.tap("Set as…");
        // Tapped twice, as with the alarm: the first tap leads to the write-settings screen, the
        // second sets the tone.
        Device.tap("Set as notification");
        Device.tap("Set as notification");
        assertSame(result, Device.front());
        // A notification sound is stored even though the file cannot be played.
        assertNotNull(Settings.System.getString(result.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
