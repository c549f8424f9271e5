/*
 * Reaches PlayMusicDialog, itself an activity, as a user does: two generated songs are chosen for
 * Merge and one is tapped in the merge list. The dialog's MediaPlayer is then driven through
 * Robolectric's ShadowMediaPlayer and the Device clock. The test reads the dialog's mediaPlayer,
 * startTimeView and seekBar fields directly, so they must stay reachable from this package. One
 * player instance goes through play, pause, stop and restart, seek, end of song and close, in that
 * order.
 */
package com.android.mp3cutter.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.android.mp3cutter.activities.DoneActivityTest;
import com.android.mp3cutter.activities.MergeAudioActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicDialogTest {

    @Rule
    public final TestRule device = Device.rule();

    /**
     * A song tapped in the merge list plays in the play dialog: pause and play, the bar
     * seeks where it is let go, the end of the song shows play and a tap plays it again; left and
     * come back to, it is paused and plays on; Close stops and frees it and goes back to the list.
     */
    @Test
    public void playDialogPlaysPausesSeeksAndCloses() throws Exception {
        File source = Files.createTempDirectory("songs").toFile();
        Device.putMusic(Tones.make(new File(source, "one.mp3"), 6, "-metadata", "title=One"));
        Device.putMusic(Tones.make(new File(source, "two.mp3"), 2, "-metadata", "title=Two"));
        Device.launch();
        Device.advance(5100);
        Device.tap("Merge");
        Device.tap("Merge");
        Device.tap("one.mp3");
        Device.tap("two.mp3");
        // The button label counts the songs picked, here two.
        Device.tap("Merge (2)");
        Activity merge = Device.activity();
        assertSame(MergeAudioActivity.class, merge.getClass());
        Device.tap("one.mp3");

        PlayMusicDialog dialog = (PlayMusicDialog) Device.activity();
        // The 6-second song gives the end time 00:00:06, and playback starts without a tap.
        assertEquals(Arrays.asList("One", "00:00:00", "00:00:06", "Close"), Device.texts());
        MediaPlayer player = dialog.mediaPlayer;
        // The player fails on a call its state does not allow, as a phone's does.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(player.isPlaying());
        Device.advance(1000);
        assertEquals("00:00:01", dialog.startTimeView.getText().toString());
        int progress = dialog.seekBar.getProgress();
        // If the bar runs to 100, 1000 ms of a 6000 ms song gives about 16.7, so 16 to 18 allows
        // for timer ticks.
        assertTrue("progress " + progress, progress >= 16 && progress <= 18);

        Device.tap("Play or pause");
        assertFalse(player.isPlaying());
        Device.tap("Play or pause");
        assertTrue(player.isPlaying());

        // Left (the home key) and come back to.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(dialog);
        instrumentation.callActivityOnRestart(dialog);
        instrumentation.callActivityOnStart(dialog);
        // Coming back leaves the song paused rather than resuming it, and the button shows the
        // play drawable.
        assertFalse(player.isPlaying());
        ImageView button = dialog.findViewById(R.id.playButton);
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        Device.tap("Play or pause");
        assertTrue(player.isPlaying());

        // Let go in the middle of the bar: about half of the song.
        DoneActivityTest.touchMiddle(dialog.findViewById(R.id.mSeekbar));
        int seek = player.getCurrentPosition();
        // For a 6000 ms song the tolerance is 6000 / 50 = 120 ms around 3000 ms.
        assertTrue("seek " + seek, Math.abs(seek - player.getDuration() / 2) <= player.getDuration() / 50);

        // Played to the end, a tap plays it again.
        Device.advance(4000);
        assertFalse(player.isPlaying());
        Device.tap("Play or pause");
        assertTrue(player.isPlaying());

        Device.tap("Close");
        assertTrue(dialog.isFinishing());
        // State END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(merge, Device.activity());
        // The progress task, which reads the player, has stopped with it.
        Device.advance(500);
    }
}
