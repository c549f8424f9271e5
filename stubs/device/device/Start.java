package device;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Device stand-in (test side): the README's start command. Boots the device, copies the audio
 * files of an optional folder into its Music folder (scanned), launches the app the way a phone's
 * launcher does (the manifest's MAIN/LAUNCHER), lets the splash hand over, and prints the screen it
 * reaches: the front activity's class, its visible texts and a screenshot.
 * <p>Arguments: [music folder] ; system property {@code device.shot}: the screenshot's path.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].trim().isEmpty()) {
            System.setProperty("device.music", args[0].trim());
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run on the device, inside Robolectric (not a test: surefire skips nested classes). */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            Device.boot();
            try {
                String music = System.getProperty("device.music", "");
                File[] files = music.isEmpty() ? new File[0] : new File(music).listFiles();
                if (files == null) {
                    throw new IllegalArgumentException("not a folder: " + music);
                }
                Arrays.sort(files);
                int copied = 0;
                for (File file : files) {
                    if (file.isFile()) {
                        Device.putMusic(file);
                        copied++;
                    }
                }
                Activity launcher = Device.launch();
                // The splash hands over after 2 s, or after 5 s when it tried an ad.
                for (int ms = 0; ms < 10000 && Device.activity() == launcher; ms += 100) {
                    Device.advance(100);
                }
                File shot = new File(System.getProperty("device.shot", "start-screen.png")).getAbsoluteFile();
                Device.screenshot(shot);
                Activity front = Device.activity();
                StringBuilder out = new StringBuilder("\n");
                if (copied > 0) {
                    out.append("Music: ").append(copied).append(" file(s) copied to ")
                            .append(new File(Device.storage(), "Music")).append(" and scanned\n");
                }
                out.append("Screen: ").append(front == null ? "(none)" : front.getClass().getName()).append('\n');
                out.append("Texts:\n");
                for (String text : Device.texts()) {
                    out.append("  ").append(text.replace('\n', ' ')).append('\n');
                }
                out.append("Screenshot: ").append(shot).append('\n');
                System.out.print(out);
            } finally {
                Device.shutdown();
            }
        }
    }
}
