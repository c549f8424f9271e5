package com.android.mp3cutter.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.mp3cutter.Tones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Frames read from MP3 and WAV files and written back: the cutter's source of truth. */
@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final SoundFile.ProgressListener GO_ON = fraction -> true;

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static int indexOf(byte[] in, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (in[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Writes all of a file's frames (as create read them) to a new file. */
    private File allFrames(File source, String name) throws IOException {
        File all = file(name);
        SoundFile.create(source.getPath(), GO_ON).writeFile(all, 0, Integer.MAX_VALUE);
        return all;
    }

    @Test
    public void mpeg1FramesAreCutByIndexAndReadBack() throws Exception {
        File mp3 = Tones.make(file("a.mp3"), 2, "-b:a", "128k");
        SoundFile sound = SoundFile.create(mp3.getPath(), GO_ON);
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());

        File part = file("part.mp3");
        sound.writeFile(part, 10, 20);
        assertEquals(20 * 1152 / 44100.0, Tones.duration(part), 0.5 * 1152 / 44100);
        // Frames 10 to 29 of the audio, each 417 or 418 bytes at 128 kbps, byte for byte.
        byte[] all = bytes(allFrames(mp3, "all.mp3"));
        int at = indexOf(all, bytes(part));
        assertTrue("at " + at, at >= 10 * 417 && at <= 10 * 418);
        // The output reads back as exactly those frames.
        assertArrayEquals(bytes(part), bytes(allFrames(part, "again.mp3")));
    }

    @Test
    public void mpeg2FramesBehindAnId3TagHoldingFrameLikeBytes() throws Exception {
        File mp3 = Tones.make(file("b.mp3"), 2, "-ar", "22050", "-b:a", "32k");
        SoundFile sound = SoundFile.create(mp3.getPath(), GO_ON);
        assertEquals(22050, sound.getSampleRate());
        assertEquals(576, sound.getSamplesPerFrame());
        byte[] all = bytes(allFrames(mp3, "all.mp3"));

        // A tag whose body is real frames: they are the tag's, not audio.
        byte[] body = Arrays.copyOf(all, 1000);
        byte[] tagged = new byte[10 + body.length + all.length];
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7F)},
                0, tagged, 0, 10);
        System.arraycopy(body, 0, tagged, 10, body.length);
        System.arraycopy(all, 0, tagged, 10 + body.length, all.length);
        File taggedFile = file("tagged.mp3");
        Files.write(taggedFile.toPath(), tagged);
        assertArrayEquals(all, bytes(allFrames(taggedFile, "untagged.mp3")));
    }

    @Test
    public void wavFramesAreBlocksOf1024SamplesCopiedUnderANewHeader() throws Exception {
        // 3 s of 16-bit stereo: 132300 samples, 129 whole frames and one of 204 samples.
        File wav = Tones.make(file("c.wav"), 3);
        byte[] source = bytes(wav);
        int data = indexOf(source, "data".getBytes()) + 8;
        SoundFile sound = SoundFile.create(wav.getPath(), GO_ON);
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());

        File part = file("part.wav");
        sound.writeFile(part, 10, 20);
        byte[] out = bytes(part);
        assertEquals(44 + 20 * 4096, out.length);
        assertArrayEquals(Arrays.copyOfRange(source, data + 10 * 4096, data + 30 * 4096),
                Arrays.copyOfRange(out, 44, out.length));
        assertEquals(20 * 1024 / 44100.0, Tones.duration(part), 1e-4);
        assertArrayEquals(out, bytes(allFrames(part, "again.wav")));

        // Asked past the end: the short last frame, no more.
        File tail = file("tail.wav");
        sound.writeFile(tail, 129, 5);
        assertEquals(44 + 204 * 4, tail.length());
        assertEquals(204 / 44100.0, Tones.duration(tail), 1e-4);
    }

    @Test
    public void unreadableFilesThrowAndOthersGiveNull() throws Exception {
        byte[] garbage = new byte[100000];
        new java.util.Random(1).nextBytes(garbage);
        for (String name : new String[]{"bad.mp3", "bad.wav"}) {
            Files.write(file(name).toPath(), garbage);
            try {
                SoundFile.create(file(name).getPath(), GO_ON);
                fail(name + " read");
            } catch (IOException expected) {
                // not audio
            }
        }
        File eightBit = Tones.make(file("u8.wav"), 1, "-c:a", "pcm_u8");
        try {
            SoundFile.create(eightBit.getPath(), GO_ON);
            fail("8-bit WAV read");
        } catch (IOException expected) {
            // only 16-bit PCM
        }

        File mp3 = Tones.make(file("d.mp3"), 1);
        File ogg = file("d.ogg");
        Files.copy(mp3.toPath(), ogg.toPath());
        assertNull(SoundFile.create(ogg.getPath(), GO_ON));
        assertNull(SoundFile.create(mp3.getPath(), fraction -> false));
    }
}
