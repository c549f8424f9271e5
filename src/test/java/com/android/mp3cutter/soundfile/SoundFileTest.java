package com.android.mp3cutter.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.mp3cutter.Tones;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Frames read from MP3, WAV, M4A and AMR files and written back: the cutter's source of truth. */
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

    private static List<Sample> samples(File mp4) throws IOException {
        return MovieCreator.build(mp4.getPath()).getTracks().get(0).getSamples();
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
    public void m4aSamplesGoUnchangedIntoANewMp4() throws Exception {
        File m4a = Tones.make(file("e.m4a"), 3, "-ar", "22050", "-c:a", "aac");
        assertNull(SoundFile.create(m4a.getPath(), fraction -> false));
        SoundFile sound = SoundFile.create(m4a.getPath(), GO_ON);
        assertEquals(22050, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());
        assertEquals(66, samples(allFrames(m4a, "all.m4a")).size());

        File part = file("part.m4a");
        sound.writeFile(part, 10, 20);
        assertEquals(20 * 1024 / 22050.0, Tones.duration(part), 1e-3);
        List<Sample> in = samples(m4a);
        List<Sample> out = samples(part);
        assertEquals(20, out.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(in.get(10 + i).asByteBuffer(), out.get(i).asByteBuffer());
        }
    }

    @Test
    public void amrFramesOfEachModeAreCopiedAfterTheHeader() throws Exception {
        // 50 rounds of frames of mode 7 (32 bytes), 0 (13), SID (6), NO_DATA (1); one cut short
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes());
        int[] modes = {7, 0, 8, 15};
        int[] sizes = {32, 13, 6, 1};
        for (int i = 0; i < 200; i++) {
            byte[] frame = new byte[sizes[i % 4]];
            frame[0] = (byte) (modes[i % 4] << 3 | 4);
            Arrays.fill(frame, 1, frame.length, (byte) i);
            amr.write(frame);
        }
        amr.write(new byte[]{0x3C, 1, 2});
        byte[] all = amr.toByteArray();
        File source = file("f.amr");
        Files.write(source.toPath(), all);
        assertNull(SoundFile.create(source.getPath(), fraction -> false));
        SoundFile sound = SoundFile.create(source.getPath(), GO_ON);
        assertEquals(8000, sound.getSampleRate());
        assertEquals(160, sound.getSamplesPerFrame());
        assertArrayEquals(Arrays.copyOf(all, all.length - 3), bytes(allFrames(source, "all.amr")));

        // Frames 10 to 29 start at 6 + 2 * 52 + 32 + 13 and fill 5 rounds
        File part = file("part.amr");
        sound.writeFile(part, 10, 20);
        byte[] out = bytes(part);
        assertArrayEquals(Arrays.copyOfRange(all, 155, 155 + 5 * 52), Arrays.copyOfRange(out, 6, out.length));
    }

    @Test
    public void unreadableFilesThrowAndOthersGiveNull() throws Exception {
        byte[] garbage = new byte[100000];
        new java.util.Random(1).nextBytes(garbage);
        for (String name : new String[]{"bad.mp3", "bad.wav", "bad.m4a", "bad.amr"}) {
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
