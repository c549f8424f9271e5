/*
 * Makes and measures short test audio by running the ffmpeg and ffprobe command-line tools, which
 * must be on the PATH: make writes a file and returns it, and duration reads a file's length back.
 */
package com.android.mp3cutter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test audio, made with Debian's ffmpeg: a sine tone of a given length, in the format of the
 * file's extension, with any further ffmpeg output options (e.g. "-ar", "22050", "-b:a", "64k").
 */
public final class Tones {

    private Tones() {
    }

    public static File make(File file, double seconds, String... options) throws IOException, InterruptedException {
        // Parent folders are created first, so a nested path such as Music/sub/c.mp3 can be
        // written.
        file.getParentFile().mkdirs();
        // A 440 Hz sine at 44100 Hz, made stereo, is the source; -y overwrites any existing file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds, "-ac", "2"));
        // Extra options come after "-ac 2", so a later "-ac 1" (as in the merge test) replaces it.
        command.addAll(Arrays.asList(options));
        command.add(file.getAbsolutePath());
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Any non-zero exit code becomes an IOException naming the file.
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed for " + file);
        }
        return file;
    }

    /** The duration ffprobe reads from the file, in seconds. */
    public static double duration(File file) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()).redirectErrorStream(true).start();
        // nk=1 prints the bare number; text that is not a number makes parseDouble throw.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return Double.parseDouble(out);
    }
}
