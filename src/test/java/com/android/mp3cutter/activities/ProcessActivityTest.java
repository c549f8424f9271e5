/*
 * Robolectric tests of ProcessActivity's progress screen and of the ExecuteService job behind it.
 * start opens the screen with the given extras, send delivers a progress broadcast and runs the
 * main looper, and notification reads notification 1 from the shadow NotificationManager. The slow
 * jobs feed an MP3 to ffmpeg through a named pipe from a daemon thread, so that ffmpeg, a real
 * child process found through ProcessHandle, is still running while the test cancels the job or
 * sends it to the background. The feeder's cutOff flag then shows whether ffmpeg stopped reading
 * early. mkfifo and ffmpeg have to exist on the host.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {

    private Application app;
    private File temp;
    private File out;
    /** Set by the feeder: ffmpeg closed the pipe before all of the song was fed. */
    private volatile boolean cutOff;

    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Beside the storage, which the media scanner reads; shutdown removes both.
        temp = Device.storage().getParentFile();
        // The converted file's path, in the Music folder under storage. Its folder is created here
        // so the job has somewhere to write.
        out = new File(Device.storage(), "MP3 Cutter/Music/song.m4a");
        out.getParentFile().mkdirs();
    }

    private Activity start(Intent intent) {
        // setClass replaces any target, so callers pass only the extras.
        app.startActivity(intent.setClass(app, ProcessActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        return Device.activity();
    }

    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        Device.idle();
    }

    private Notification notification() {
        // Null when nothing is posted under id 1, which the cancel test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * A convert job reading a 3 s MP3 through a named pipe, fed slowly in a thread, so that the job
     * lasts about 5 s and can be cancelled or sent to the background meanwhile.
     */
    private Activity startSlowJob() throws Exception {
        // The 3 s tone is read fully into memory, so the feeder can hand it out in pieces.
        byte[] song = Files.readAllBytes(Tones.make(new File(temp, "song.mp3"), 3).toPath());
        File pipe = new File(temp, "pipe.mp3");
        // mkfifo must exit with 0, otherwise there is no pipe to feed.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so the feeder waits for
        // ffmpeg. It then writes 1000 bytes every 100 ms.
        Thread feeder = new Thread(() -> {
            try (OutputStream os = new FileOutputStream(pipe)) {
                for (int i = 0; i < song.length; i += 1000) {
                    os.write(song, i, Math.min(1000, song.length - i));
                    os.flush();
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                cutOff = true;
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and no cut-off is recorded.
                Thread.currentThread().interrupt();
            }
        });
        // As a daemon the feeder cannot keep the JVM alive if ffmpeg never opens the pipe.
        feeder.setDaemon(true);
        feeder.start();
        Activity process = start(new Intent().putExtra("action", "convert_audio")
                .putExtra("input_file", pipe.getPath()).putExtra("out_file", out.getPath()));
        // Starting the job has to start the service.
        assertNotNull(Device.service(ExecuteService.class));
        return process;
    }

    private static boolean ffmpegRuns() {
        // Searches every live descendant of the test JVM for a command ending in ffmpeg.
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().command().orElse("").endsWith("ffmpeg"));
    }

    @Test
    public void percentAndRingFollowTheBroadcastsAndFinishOpensTheResult() throws Exception {
        // The output file is made beforehand, since this test runs no job to create it.
        Tones.make(out, 1);
        ProcessActivity process = (ProcessActivity) start(new Intent().putExtra("action", "open_noti"));
        assertNull("open_noti starts no job", Device.service(ExecuteService.class));
        Object ring = process.findViewById(R.id.circlePb);

        // duration 4 sets the ring's maximum to 4.
        send(new Intent("start_progress").putExtra("duration", 4).putExtra("outpath", out.getPath()));
        assertEquals(4f, (float) ReflectionHelpers.getField(ring, "maxProgress"), 0f);
        send(new Intent("update_progress").putExtra("current_progress", 1.0).putExtra("duration", 4));
        // 1.0 of 4 gives 25 %.
        assertTrue(Device.texts().toString(), Device.texts().contains("25 %"));
        send(new Intent("update_progress").putExtra("current_progress", 3.3).putExtra("duration", 4));
        // 3.3 of 4 is 82.5 %, which shows as 82 %.
        assertTrue(Device.texts().toString(), Device.texts().contains("82 %"));
        // The ring holds the raw 3.3, not the percentage.
        assertEquals(3.3f, (float) ReflectionHelpers.getField(ring, "progress"), 0.001f);

        send(new Intent("finish_progress").putExtra("outpath", out.getPath()));
        assertTrue(process.isFinishing() || process.isDestroyed());
        // The screen returns RESULT_OK with the output path before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(process).getResultCode());
        assertEquals(out.getPath(), shadowOf(process).getResultIntent().getStringExtra("outpath"));
        assertTrue(Device.activity() instanceof ResultActivity);
        assertEquals(out.getPath(), Device.activity().getIntent().getStringExtra("result_file"));
    }

    @Test
    public void cancelAsksThenStopsTheServiceAndFfmpeg() throws Exception {
        Activity process = startSlowJob();
        // The test waits until ffmpeg is really running before cancelling, so the check that it
        // stops means something.
        assertTrue(Device.waitFor(ProcessActivityTest::ffmpegRuns, 5000));
        assertNotNull(notification());

        Device.tap(app.getString(R.string.cancel));
        assertTrue(Device.texts().contains(app.getString(R.string.progress_activity_warning)));
        // The first tap only asks, so the job and its service go on.
        assertNotNull("only asks", Device.service(ExecuteService.class));
        // The nope answer confirms the cancel here: the service, the screen and the notification
        // all go away.
        Device.tap(app.getString(R.string.nope));

        assertNull(Device.service(ExecuteService.class));
        assertTrue(process.isFinishing() || process.isDestroyed());
        assertNull(notification());
        assertTrue("ffmpeg ended", Device.waitFor(() -> !ffmpegRuns(), 2000));
        // cutOff shows that ffmpeg closed the pipe before the song was fully fed, so the job was
        // stopped and did not simply finish.
        assertTrue("before the song was fed", Device.waitFor(() -> cutOff, 3000));
        assertFalse(Device.activity() instanceof ResultActivity);
    }

    @Test
    public void runInBackgroundThenTheNotificationBringsTheScreenBack() throws Exception {
        Activity process = startSlowJob();
        // The screen closes while the service keeps running the job.
        Device.tap(app.getString(R.string.run_background));
        assertTrue(process.isFinishing() || process.isDestroyed());
        ExecuteService service = Device.service(ExecuteService.class);
        assertNotNull("the job goes on", service);

        Notification notification = notification();
        assertNotNull(notification);
        // Sending the notification's content intent reopens ProcessActivity with the open_noti
        // action.
        notification.contentIntent.send();
        Device.idle();
        Activity back = Device.activity();
        assertTrue(back instanceof ProcessActivity);
        assertEquals("open_noti", back.getIntent().getStringExtra("action"));
        // assertSame on the service shows that reopening joined the running job rather than
        // starting a second one.
        assertSame("no second job", service, Device.service(ExecuteService.class));

        // Waits up to 15 s for the slowly fed job to finish and open the result.
        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 15000));
        assertEquals(out.getPath(), Device.activity().getIntent().getStringExtra("result_file"));
        assertEquals(3.0, Tones.duration(out), 0.15);
        // The feeder never saw a closed pipe, so ffmpeg read the whole song.
        assertFalse(cutOff);
    }
}
