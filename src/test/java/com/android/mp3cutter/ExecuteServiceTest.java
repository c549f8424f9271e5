/*
 * Runs the conversion service end to end on real ffmpeg output, then checks both the broadcasts it
 * sent and the file it wrote. setUp registers one receiver for the three progress actions, and it
 * fills the shared received and actions lists in the order the broadcasts arrive. run empties
 * those lists, builds a job intent, starts the service and blocks until the service has stopped
 * itself, so each test reads only its own job's broadcasts. probe and Tones.duration read the
 * output back through ffprobe, and the convert screen's test uses probe as well.
 */
package com.android.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.mp3cutter.model.TrackTag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {

    /**
     * Whole intents in arrival order, kept next to actions so that tests can read extras such as
     * duration or outpath by position.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only the action strings, at the same indices as received, for short order checks such as the
     * last entry.
     */
    private final List<String> actions = new ArrayList<>();
    private Application app;
    private File dir;

    @Rule
    public final TestRule device = Device.rule();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = new File(Device.storage(), "Music");
        // The filter covers exactly the three progress actions, so a broadcast with any other
        // action is never recorded.
        IntentFilter filter = new IntentFilter("start_progress");
        filter.addAction("update_progress");
        filter.addAction("finish_progress");
        // The receiver is registered on the application, so it keeps recording across every job
        // run within one test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** ffprobe's entries for a file: codec_name, sample_rate, format_name, bit_rate. */
    public static Map<String, String> probe(File file) throws Exception {
        // Only the first audio stream is selected, and default=nw=1 prints plain key=value lines
        // with no section wrappers, which the loop below splits.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "format=format_name,bit_rate:stream=codec_name,sample_rate", "-of", "default=nw=1",
                file.getPath()).redirectErrorStream(true).start();
        Map<String, String> entries = new HashMap<>();
        // stderr is merged into this stream, so error text can appear among the lines, but only
        // lines that contain '=' become entries.
        for (String line : new String(process.getInputStream().readAllBytes()).split("\n")) {
            // A limit of 2 keeps any further '=' inside the value, so the line
            // "format_name=mov,mp4" splits only at its first '='.
            String[] pair = line.split("=", 2);
            if (pair.length == 2) {
                // putIfAbsent keeps the first value when a key is printed more than once.
                entries.putIfAbsent(pair[0], pair[1].trim());
            }
        }
        // The whole output is read before the wait, so a full pipe cannot stall the process; the
        // exit code is not checked.
        process.waitFor();
        return entries;
    }

    /** Starts a convert (one input) or merge job as ProcessActivity does; waits until it stops itself. */
    private void run(File out, int kbps, File... inputs) {
        // Emptied before each job because the receiver from setUp keeps appending from one run to
        // the next.
        received.clear();
        actions.clear();
        // The requested bitrate travels inside a TrackTag extra; the TrackTag's other fields keep
        // their defaults.
        TrackTag option = new TrackTag();
        option.setBitrate(kbps);
        Intent intent = new Intent(app, ExecuteService.class).putExtra("out_file", out.getPath())
                .putExtra("output_option", option);
        // One input selects the convert action with a single path; two or more select the merge
        // action with an array of paths.
        if (inputs.length == 1) {
            intent.putExtra("action", "convert_audio").putExtra("input_file", inputs[0].getPath());
        } else {
            intent.putExtra("action", "merge_adio")
                    .putExtra("list_input_file", Arrays.stream(inputs).map(File::getPath).toArray(String[]::new));
        }
        app.startService(intent);
        // Polls for up to 20000 ms until no ExecuteService instance is left, i.e. the job has
        // ended; a timeout fails the test.
        Device.idle();
        assertTrue(Device.waitFor(() -> Device.service(ExecuteService.class) == null, 20000));
    }

    @Test
    public void eachFormatGetsItsEncoderContainerAndBitrate() throws Exception {
        // Every case converts the same 2 s MP3 source, so only the target extension and bitrate
        // change from run to run.
        File song = Tones.make(new File(dir, "song.mp3"), 2);
        // extension, kbps asked, codec, container, kbps found (0: not checked)
        Object[][] cases = {
                {"mp3", 16, "mp3", "mp3", 16},
                {"m4a", 64, "aac", "mov,mp4,m4a,3gp,3g2,mj2", 64},
                {"aac", 64, "aac", "aac", 64},
                {"wav", 64, "pcm_s16le", "wav", 1411},
                {"flac", 64, "flac", "flac", 0},
        };
        // Each case writes out.<extension>, so outputs of different formats never overwrite each
        // other.
        for (Object[] c : cases) {
            File out = new File(dir, "out." + c[0]);
            run(out, (Integer) c[1], song);
            assertEquals(c[0] + " ends with finish", "finish_progress", actions.get(actions.size() - 1));
            Map<String, String> info = probe(out);
            assertEquals(c[0] + " codec", c[2], info.get("codec_name"));
            assertEquals(c[0] + " container", c[3], info.get("format_name"));
            // 0 skips the bitrate check, as for flac; wav expects 1411 whatever is asked, the PCM
            // rate 44100 samples/s × 16 bits × 2 channels = 1,411,200 bit/s.
            int kbps = (Integer) c[4];
            if (kbps > 0) {
                // ffprobe reports bit/s, so dividing by 1000 gives kbps, accepted within 20%: 64
                // asked allows 51.2 to 76.8.
                assertEquals(c[0] + " bitrate", kbps, Double.parseDouble(info.get("bit_rate")) / 1000, kbps * 0.2);
            }
            assertEquals(c[0] + " duration", 2.0, Tones.duration(out), 0.1);
        }
    }

    @Test
    public void mergeReportsStartUpdatesAndFinishInOrder() throws Exception {
        File out = new File(dir, "all.mp3");
        // Three 1 s inputs in three formats, the second at 22050 Hz mono, so the merge must join
        // unlike sample rates and channel counts into one 3 s file.
        run(out, 128, Tones.make(new File(dir, "one.wav"), 1),
                Tones.make(new File(dir, "two.flac"), 1, "-ar", "22050", "-ac", "1"),
                Tones.make(new File(dir, "three.mp3"), 1));

        // The first broadcast must be start_progress, carrying the total length in whole seconds
        // and the output path.
        assertEquals("start_progress", actions.get(0));
        assertEquals(3, received.get(0).getIntExtra("duration", -1));
        assertEquals(out.getPath(), received.get(0).getStringExtra("outpath"));
        // Starts at -1 so that the first update always passes the check that progress never goes
        // down.
        double last = -1;
        // Every broadcast between the first and the last must be an update, with progress that
        // never decreases and never passes 3.
        for (Intent update : received.subList(1, received.size() - 1)) {
            assertEquals("update_progress", update.getAction());
            assertEquals(3, update.getIntExtra("duration", -1));
            double done = update.getDoubleExtra("current_progress", -1);
            assertTrue("progress goes up: " + last + " then " + done, done >= last);
            assertTrue("progress stops at the duration: " + done, done <= 3);
            last = done;
        }
        // The last update must reach about 3 s; with no updates at all, last stays -1 and this
        // fails.
        assertEquals(3.0, last, 0.1);
        assertEquals("finish_progress", actions.get(actions.size() - 1));
        assertEquals(out.getPath(), received.get(received.size() - 1).getStringExtra("outpath"));
        assertEquals(3.0, Tones.duration(out), 0.1);
    }

    @Test
    public void aFailingInputSendsNoFinishAndStopsTheService() throws Exception {
        File bad = new File(dir, "bad.mp3");
        // Plain text under an .mp3 name, so ffmpeg fails on reading the input.
        Files.write(bad.toPath(), "not audio".getBytes());
        run(new File(dir, "bad out.m4a"), 64, bad);

        // On failure the service sends no finish, stops itself, shows the failure toast and leaves
        // no notification under id 1.
        assertFalse(actions.contains("finish_progress"));
        assertNull(Device.service(ExecuteService.class));
        assertEquals(app.getString(R.string.alert_title_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }
}
