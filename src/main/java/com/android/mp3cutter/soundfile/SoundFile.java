/*
 * Indexes an audio file into frames without decoding it, then writes any run of those frames to a
 * new file of the same format. create picks a reader by extension. The MP3 and AMR readers record
 * each frame's offset and length through addFrame, WAV keeps only the data chunk's place and cuts
 * by arithmetic, and M4A counts the samples of its AAC track. Each reader goes through the
 * windowed Reader and fills sampleRate and samplesPerFrame, so create must succeed before
 * writeFile, which picks the writer from the same type after clamping the range.
 */
package com.android.mp3cutter.soundfile;

import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;

/**
 * An audio file read as a list of frames, which AudioCutter cuts by frame index.
 * <p>
 * MP3: every MPEG-1, MPEG-2 or MPEG-2.5 Layer III frame, found from the frame headers. A leading
 * ID3v2 tag is skipped, and a Xing, Info or VBRI header frame is not counted as audio. A frame
 * holds 1152 samples for MPEG-1 and 576 for MPEG-2 and 2.5.
 * <p>
 * WAV: 16-bit PCM, split into frames of SAMPLES_PER_WAV_FRAME samples per channel. The last frame
 * may be shorter.
 * <p>
 * M4A: the samples of the first AAC track of an MP4 file, 1024 PCM samples each; written as a new
 * MP4 holding that track alone.
 * <p>
 * AMR: the AMR-NB frames after the "#!AMR\n" header, 160 samples at 8000 Hz each.
 * <p>
 * Nothing is decoded: writeFile copies the chosen frames byte for byte.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Called as the file is read, with a value from 0 to 1. Returning false stops the read,
         * and create then gives null.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Chosen in create from the extension and read again by writeFile to pick the writer.
     */
    private static final int TYPE_MP3 = 1;
    private static final int TYPE_WAV = 2;
    private static final int TYPE_M4A = 3;
    private static final int TYPE_AMR = 4;

    // Samples per channel in one WAV frame, about 23 ms at 44100 Hz
    private static final int SAMPLES_PER_WAV_FRAME = 1024;

    // Layer III bitrates in kbps by bitrate index. Index 0 (free format) and 15 are not read.
    private static final int[] BITRATES_MPEG1 = {
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    /**
     * Also used for MPEG-2.5: frameLength takes the MPEG-1 table only when the version bits are
     * 11.
     */
    private static final int[] BITRATES_MPEG2 = {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    // Sample rates by sample rate index for MPEG-1. MPEG-2 halves them and MPEG-2.5 quarters them.
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    // Version bits of the frame header
    private static final int VERSION_25 = 0;
    private static final int VERSION_2 = 2;
    private static final int VERSION_1 = 3;

    // Header bits that stay the same through a stream: sync, version, layer and sample rate index
    private static final int STREAM_MASK = 0xFFFE0C00;

    // Progress is reported every this many bytes read.
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Checked byte by byte in readAmr and written again at the start of every AMR output.
     */
    private static final String AMR_MAGIC = "#!AMR\n";
    // Bytes of an AMR-NB frame, its first byte included, by frame type (bits 3-6 of that byte)
    private static final int[] AMR_FRAME_SIZES = {
            13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    /**
     * writeFile reopens this file, and the stored offsets point into it, so it must be unchanged
     * between create and writeFile.
     */
    private File inputFile;
    private int fileType;
    /**
     * In Hz.
     */
    private int sampleRate;
    /**
     * One frame lasts samplesPerFrame / sampleRate seconds, e.g. 1152 / 44100 ≈ 26.1 ms.
     */
    private int samplesPerFrame;

    // Where each frame starts in the source and how many bytes it has.
    private int numFrames;
    /**
     * Filled by addFrame for MP3 and AMR only; WAV and M4A leave both arrays null.
     */
    private long[] frameOffsets;
    private int[] frameLengths;

    // WAV only
    private int channels;
    /**
     * Stays 0 when readWav finds no data chunk; a real data offset is at least 20 (a chunk body
     * after the 12-byte RIFF header).
     */
    private long dataOffset;
    /**
     * In bytes, trimmed to whole sample frames.
     */
    private long dataLength;
    /**
     * Bytes per sample frame, held to 2 * channels by readWav, e.g. 4 for stereo.
     */
    private int blockAlign;

    /**
     * Instances come only from create.
     */
    private SoundFile() {
    }

    /**
     * Reads the frames of an MP3 (".mp3"), WAV (".wav"), AAC in MP4 (".m4a", ".mp4") or AMR-NB
     * (".amr") file. Any other extension gives null, and so does a read stopped by the listener. A
     * missing file, one not of its extension's type, or an MP3 without frames throws IOException; a
     * WAV, M4A or AMR file may give 0 frames.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        // The type rests on the name alone: "Song.MP3" reads as MP3, and "song.ogg" gives null
        // before the file is checked.
        String name = file.getName().toLowerCase();
        int type;
        if (name.endsWith(".mp3")) {
            type = TYPE_MP3;
        } else if (name.endsWith(".wav")) {
            type = TYPE_WAV;
        } else if (name.endsWith(".m4a") || name.endsWith(".mp4")) {
            type = TYPE_M4A;
        } else if (name.endsWith(".amr")) {
            type = TYPE_AMR;
        } else {
            return null;
        }
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        SoundFile soundFile = new SoundFile();
        soundFile.inputFile = file;
        soundFile.fileType = type;
        boolean finished;
        if (type == TYPE_MP3) {
            finished = soundFile.readMp3(listener);
        } else if (type == TYPE_WAV) {
            finished = soundFile.readWav(listener);
        } else if (type == TYPE_M4A) {
            finished = soundFile.readM4a(listener);
        } else {
            finished = soundFile.readAmr(listener);
        }
        // A reader returns false only when the listener asked it to stop.
        return finished ? soundFile : null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Writes numFrames frames from startFrame on to outputFile, in the source's format. A range
     * past the last frame stops there: AudioCutter's end time may lie after the end of the audio.
     */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // With 10 frames, start 8 and count 5 write frames 8 and 9; start 12 becomes 10 with count
        // 0, which writes an output with no frames.
        if (startFrame < 0) {
            startFrame = 0;
        }
        if (startFrame > this.numFrames) {
            startFrame = this.numFrames;
        }
        if (numFrames > this.numFrames - startFrame) {
            numFrames = this.numFrames - startFrame;
        }
        if (numFrames < 0) {
            numFrames = 0;
        }

        // The source is opened first, so the output file is only created once the source is open;
        // the M4A writer leaves this handle unused and opens its own.
        RandomAccessFile in = new RandomAccessFile(inputFile, "r");
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                if (fileType == TYPE_WAV) {
                    writeWav(in, out, startFrame, numFrames);
                } else if (fileType == TYPE_M4A) {
                    writeM4a(out, startFrame, numFrames);
                } else if (fileType == TYPE_AMR) {
                    writeAmr(in, out, startFrame, numFrames);
                } else {
                    writeMp3(in, out, startFrame, numFrames);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- MP3

    /**
     * Gives the frame length in bytes for a Layer III header, or 0 if the four bytes are not one.
     */
    private static int frameLength(int header) {
        // The top 11 bits must all be set (the frame sync).
        if ((header & 0xFFE00000) != 0xFFE00000) {
            return 0;
        }
        // Version in bits 19-20, layer in 17-18, bitrate index in 12-15, sample rate index in
        // 10-11, padding in bit 9.
        int version = (header >>> 19) & 3;
        int layer = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 15;
        int rateIndex = (header >>> 10) & 3;
        int padding = (header >>> 9) & 1;
        // Layer bits 01 are Layer III. Version 01 is reserved.
        if (version == 1 || layer != 1 || rateIndex == 3) {
            return 0;
        }
        int bitrate = version == VERSION_1 ? BITRATES_MPEG1[bitrateIndex] : BITRATES_MPEG2[bitrateIndex];
        // Index 0 (free format) and index 15 both hold 0 in the tables, so they end here.
        if (bitrate == 0) {
            return 0;
        }
        // 144 * bitrate / rate bytes for MPEG-1, half that for MPEG-2 and 2.5 (half the samples)
        int coefficient = version == VERSION_1 ? 144 : 72;
        // MPEG-1 at 128 kbps and 44100 Hz gives 144 * 128000 / 44100 = 417 (integer division), 418
        // with padding; MPEG-2 at 64 kbps and 22050 Hz gives 72 * 64000 / 22050 = 208.
        return coefficient * bitrate * 1000 / sampleRateOf(header) + padding;
    }

    private static int sampleRateOf(int header) {
        int version = (header >>> 19) & 3;
        // Index 0 gives 44100 for MPEG-1, 22050 for MPEG-2 and 11025 for MPEG-2.5.
        int rate = SAMPLE_RATES_MPEG1[(header >>> 10) & 3];
        if (version == VERSION_2) {
            return rate / 2;
        } else if (version == VERSION_25) {
            return rate / 4;
        }
        return rate;
    }

    private static boolean sameStream(int header, int other) {
        return (header & STREAM_MASK) == (other & STREAM_MASK);
    }

    /**
     * Bytes of side information after the four header bytes (and after the CRC, if any).
     */
    private static int sideInfoLength(int header) {
        // Channel mode is in bits 6-7; 3 means mono.
        boolean mono = ((header >>> 6) & 3) == 3;
        if (((header >>> 19) & 3) == VERSION_1) {
            return mono ? 17 : 32;
        }
        return mono ? 9 : 17;
    }

    /**
     * Tells whether the frame at offset is a Xing, Info or VBRI header frame (no audio).
     */
    private static boolean isInfoFrame(Reader reader, long offset, int header) throws IOException {
        // A protection bit of 0 means a 2-byte CRC follows the header.
        int crc = ((header >>> 16) & 1) == 0 ? 2 : 0;
        // For MPEG-1 stereo without CRC the tag sits at offset 4 + 32 = 36.
        int tag = reader.readInt(offset + 4 + crc + sideInfoLength(header));
        if (tag == 0x58696E67 || tag == 0x496E666F) {
            // "Xing" or "Info"
            return true;
        }
        // "VBRI" always sits 32 bytes after the header
        return reader.readInt(offset + 36) == 0x56425249;
    }

    /**
     * Gives the offset just past any ID3v2 tags at the start of the file.
     */
    private static long skipId3v2(Reader reader) throws IOException {
        long pos = 0;
        // readByte gives 0 past the end, so a file of only tags stops the loop there.
        while (reader.readByte(pos) == 'I' && reader.readByte(pos + 1) == 'D'
                && reader.readByte(pos + 2) == '3') {
            int flags = reader.readByte(pos + 5);
            // The size is synchsafe: four bytes of seven bits each.
            long size = 0;
            for (int i = 6; i < 10; i++) {
                size = (size << 7) | (reader.readByte(pos + i) & 0x7F);
            }
            // Size bytes 00 00 02 01 give 2 * 128 + 1 = 257, so the tag ends at 10 + 257 = 267;
            // flag 0x10 adds a 10-byte footer, and the loop then checks for another tag right
            // after.
            pos += 10 + size + ((flags & 0x10) != 0 ? 10 : 0);
        }
        return pos;
    }

    /**
     * Walks the file frame by frame, skipping bytes that start none. A frame found after such
     * bytes counts only if the next frame follows it (or the file ends); one cut short does not.
     */
    private boolean readMp3(ProgressListener listener) throws IOException {
        Reader reader = new Reader(inputFile);
        try {
            long fileSize = reader.length;
            long pos = skipId3v2(reader);
            // The first accepted frame's header; once locked, every later frame must match it
            // under STREAM_MASK.
            int streamHeader = 0;
            boolean locked = false;
            // True when pos is just past the last accepted frame, so the look-ahead below can be
            // skipped.
            boolean inSync = false;
            // The first report comes once 64 KiB have been passed, then one every 64 KiB after the
            // last.
            long nextReport = PROGRESS_STEP;
            // Start with room for 1024 frames; addFrame doubles the arrays.
            frameOffsets = new long[1024];
            frameLengths = new int[1024];

            while (pos + 4 <= fileSize) {
                if (pos >= nextReport) {
                    nextReport = pos + PROGRESS_STEP;
                    // pos 65536 of a 1 MiB file reports 0.0625.
                    if (listener != null && !listener.reportProgress((double) pos / fileSize)) {
                        return false;
                    }
                }
                int header = reader.readInt(pos);
                int length = frameLength(header);
                // Any position that starts no Layer III header, or one of another version, layer
                // or rate once locked, is passed one byte at a time and ends the sync.
                if (length == 0 || (locked && !sameStream(streamHeader, header))) {
                    pos++;
                    inSync = false;
                    continue;
                }
                if (pos + length > fileSize) {
                    // Either the last frame is cut short or these bytes are no frame at all.
                    pos++;
                    inSync = false;
                    continue;
                }
                // Out of sync, a frame counts only if a matching header follows it; a frame ending
                // within 4 bytes of the end has no room for one and is taken as it is.
                if (!inSync && pos + length + 4 <= fileSize) {
                    int next = reader.readInt(pos + length);
                    if (frameLength(next) == 0 || !sameStream(header, next)) {
                        pos++;
                        continue;
                    }
                }
                // The first accepted frame fixes the rate and frame size for the whole file, and
                // only that frame is tested for an Info tag.
                if (!locked) {
                    locked = true;
                    streamHeader = header;
                    sampleRate = sampleRateOf(header);
                    samplesPerFrame = ((header >>> 19) & 3) == VERSION_1 ? 1152 : 576;
                    // The info frame still advances pos and sets inSync, so the next frame needs
                    // no look-ahead.
                    if (isInfoFrame(reader, pos, header)) {
                        pos += length;
                        inSync = true;
                        continue;
                    }
                }
                addFrame(pos, length);
                pos += length;
                inSync = true;
            }
        } finally {
            reader.close();
        }
        // Thrown after the finally has closed the reader.
        if (numFrames == 0) {
            throw new IOException("No MPEG audio frames in " + inputFile.getName());
        }
        // The last report is 1.0; a false answer there also makes create give null.
        return listener == null || listener.reportProgress(1.0);
    }

    private void addFrame(long offset, int length) {
        // Capacity grows 1024, 2048, 4096 as frames are added.
        if (numFrames == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        numFrames++;
    }

    /**
     * Copies the frames, after a Xing header frame for players when their bitrates differ.
     */
    private void writeMp3(RandomAccessFile in, OutputStream out, int startFrame, int count)
            throws IOException {
        long total = 0;
        boolean variable = false;
        int firstHeader = 0;
        // A first pass reads every header to total the bytes and to see whether bits 12-15, the
        // bitrate index, change; frames at 128 and 192 kbps make the cut variable.
        for (int i = startFrame; i < startFrame + count; i++) {
            int header = readHeader(in, frameOffsets[i]);
            if (i == startFrame) {
                firstHeader = header;
            } else if (((header ^ firstHeader) & 0xF000) != 0) {
                variable = true;
            }
            total += frameLengths[i];
        }
        if (variable) {
            // The Xing frame goes before the audio only when needed; a constant-bitrate cut is
            // plain frames.
            out.write(buildXingFrame(firstHeader, startFrame, count, total));
        }

        byte[] buffer = new byte[64 * 1024];
        int i = startFrame;
        while (i < startFrame + count) {
            long offset = frameOffsets[i];
            long length = frameLengths[i];
            i++;
            // Frames that touch are copied in one run: frames at 100 (length 417) and 517 join,
            // while one starting at 1000 begins a new run, as after skipped bytes or the info
            // frame.
            while (i < startFrame + count && frameOffsets[i] == offset + length) {
                length += frameLengths[i];
                i++;
            }
            copy(in, out, offset, length, buffer);
        }
    }

    /**
     * Big-endian, as the frame header is stored.
     */
    private static int readHeader(RandomAccessFile in, long offset) throws IOException {
        in.seek(offset);
        return in.readInt();
    }

    /**
     * A silent frame of the stream's version, rate and channel mode holding the Xing tag: frames,
     * bytes (this frame included) and the byte position of each percent of the duration.
     */
    private byte[] buildXingFrame(int firstHeader, int startFrame, int count, long audioBytes) {
        // The built header has no CRC, so the tag follows the side information right away: 4 + 32
        // = 36 for MPEG-1 stereo.
        int tagOffset = 4 + sideInfoLength(firstHeader);
        // Tag id, flags, frame count and byte count of 4 bytes each plus a 100-byte table: 36 +
        // 116 = 152 for MPEG-1 stereo.
        int needed = tagOffset + 4 + 4 + 4 + 4 + 100;
        // No CRC, no padding, the lowest bitrate whose frame holds the tag
        int header = (firstHeader & 0xFFFE0CFF) | 0x00010000;
        int length = 0;
        // Indices are tried upward: for MPEG-1 at 44100 Hz, 32 kbps gives 104 and 40 kbps gives
        // 130 bytes, both under 152, so 48 kbps with 156 bytes is chosen.
        for (int index = 1; index < 15; index++) {
            length = frameLength(header | (index << 12));
            if (length >= needed) {
                header |= index << 12;
                break;
            }
        }
        // Every byte not set below stays zero, side information included, so the frame holds no
        // audio.
        byte[] frame = new byte[length];
        putInt(frame, 0, header);
        putInt(frame, tagOffset, 0x58696E67);
        // Flags: frames, bytes and table of contents are present
        putInt(frame, tagOffset + 4, 7);
        putInt(frame, tagOffset + 8, count);
        // The byte count covers this frame as well as the audio after it.
        long totalBytes = audioBytes + length;
        putInt(frame, tagOffset + 12, (int) totalBytes);
        long position = length;
        int frame0 = 0;
        // Entry p sums the lengths of the first p * count / 100 frames onto this frame's length
        // and scales by 256 / totalBytes; with 200 frames, entry 50 counts the first 100.
        for (int percent = 0; percent < 100; percent++) {
            int target = (int) ((long) percent * count / 100);
            while (frame0 < target) {
                position += frameLengths[startFrame + frame0];
                frame0++;
            }
            // Capped at 255 so the value fits one unsigned byte.
            frame[tagOffset + 16 + percent] = (byte) Math.min(255, position * 256 / totalBytes);
        }
        return frame;
    }

    /**
     * Big-endian, the opposite of putIntLE.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    // ---------------------------------------------------------------- WAV

    /**
     * Reads the RIFF chunks up to the data chunk. Only 16-bit PCM (plain or extensible) is read.
     */
    private boolean readWav(ProgressListener listener) throws IOException {
        Reader reader = new Reader(inputFile);
        try {
            long fileSize = reader.length;
            // Chunk ids are compared as big-endian ints of their four ASCII bytes.
            if (fileSize < 12 || reader.readInt(0) != 0x52494646 || reader.readInt(8) != 0x57415645) {
                // "RIFF" ... "WAVE"
                throw new IOException("Not a RIFF WAVE file: " + inputFile.getName());
            }
            boolean haveFormat = false;
            long pos = 12;
            while (pos + 8 <= fileSize) {
                int id = reader.readInt(pos);
                // Sizes are little-endian; the mask reads 0xFFFFFFFF as 4294967295, not -1.
                long size = reader.readIntLE(pos + 4) & 0xFFFFFFFFL;
                long body = pos + 8;
                if (id == 0x666D7420) {
                    // "fmt "
                    int format = reader.readShortLE(body);
                    channels = reader.readShortLE(body + 2);
                    sampleRate = reader.readIntLE(body + 4);
                    blockAlign = reader.readShortLE(body + 12);
                    int bits = reader.readShortLE(body + 14);
                    if (format == 0xFFFE && size >= 26) {
                        // WAVE_FORMAT_EXTENSIBLE: the format is the first two bytes of the GUID
                        format = reader.readShortLE(body + 24);
                    }
                    // Besides 16-bit PCM, the block align must be two bytes per channel, which
                    // writeWav relies on.
                    if (format != 1 || bits != 16 || channels < 1 || sampleRate <= 0
                            || blockAlign != 2 * channels) {
                        throw new IOException("Not 16-bit PCM: " + inputFile.getName());
                    }
                    haveFormat = true;
                } else if (id == 0x64617461) {
                    // "data": a streamed file may give 0 or 0xFFFFFFFF as the size
                    if (!haveFormat) {
                        throw new IOException("No fmt chunk before data: " + inputFile.getName());
                    }
                    dataOffset = body;
                    dataLength = size;
                    // A size of 0, or one running past the end, takes the rest of the file as
                    // data.
                    if (size == 0 || body + size > fileSize) {
                        dataLength = fileSize - body;
                    }
                    // With blockAlign 4, 10003 bytes become 10000, dropping a partial sample
                    // frame.
                    dataLength -= dataLength % blockAlign;
                    // Chunks after the data are never read.
                    break;
                }
                // Chunks are padded to an even size
                pos = body + size + (size & 1);
            }
            if (dataOffset == 0) {
                throw new IOException("No data chunk: " + inputFile.getName());
            }
        } finally {
            reader.close();
        }

        samplesPerFrame = SAMPLES_PER_WAV_FRAME;
        long frameBytes = (long) SAMPLES_PER_WAV_FRAME * blockAlign;
        // Rounded up: 10000 data bytes in 4096-byte frames (stereo) give 3 frames, the last
        // holding 1808 bytes.
        numFrames = (int) ((dataLength + frameBytes - 1) / frameBytes);
        return listener == null || listener.reportProgress(1.0);
    }

    private void writeWav(RandomAccessFile in, OutputStream out, int startFrame, int count)
            throws IOException {
        long frameBytes = (long) SAMPLES_PER_WAV_FRAME * blockAlign;
        // Frame 2 of a stereo file starts 8192 bytes into the data.
        long start = startFrame * frameBytes;
        // The last frame may be short
        long length = Math.max(0, Math.min(count * frameBytes, dataLength - start));

        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        // The RIFF size is the file size less 8: a 36-byte rest of the header plus the data.
        putIntLE(header, 4, (int) (36 + length));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // Always a plain 16-byte PCM fmt chunk, format 1, even when the source used the extensible
        // form.
        putIntLE(header, 16, 16);
        putShortLE(header, 20, 1);
        putShortLE(header, 22, channels);
        putIntLE(header, 24, sampleRate);
        // Byte rate = rate * block align, e.g. 44100 * 4 = 176400.
        putIntLE(header, 28, sampleRate * blockAlign);
        putShortLE(header, 32, blockAlign);
        putShortLE(header, 34, 16);
        putAscii(header, 36, "data");
        putIntLE(header, 40, (int) length);
        out.write(header);

        // Copied from the data chunk, so chunks before it in the source are not carried over.
        copy(in, out, dataOffset + start, length, new byte[64 * 1024]);
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Only the low byte of each character is kept, so the text must be ASCII.
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putIntLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    private static void putShortLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }

    // ---------------------------------------------------------------- M4A

    private boolean readM4a(ProgressListener listener) throws IOException {
        DataSource source = new FileDataSourceImpl(inputFile);
        try {
            // Opens nothing of its own: aacTrack parses from the source opened here, which the
            // finally closes.
            Track track = aacTrack(source);
            AudioSampleEntry entry = (AudioSampleEntry) track.getSampleDescriptionBox().getSampleEntry();
            sampleRate = (int) entry.getSampleRate();
            // Every AAC sample is one frame; the offset and length arrays stay null.
            numFrames = track.getSamples().size();
        } finally {
            source.close();
        }
        samplesPerFrame = 1024;
        return listener == null || listener.reportProgress(1.0);
    }

    /**
     * The first AAC track. A file must start with an "ftyp" box, else isoparser would take random
     * bytes for boxes; its runtime exceptions for a broken file become IOException.
     */
    private Track aacTrack(DataSource source) throws IOException {
        // The first box's size is in bytes 0-3 and its type in bytes 4-7.
        ByteBuffer head = ByteBuffer.allocate(8);
        source.read(head);
        if (head.getInt(4) != 0x66747970) {
            throw new IOException("Not an MP4 file: " + inputFile.getName());
        }
        // Rewinds so MovieCreator parses from the first box.
        source.position(0);
        try {
            for (Track track : MovieCreator.build(source).getTracks()) {
                AbstractSampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
                // The first audio entry of type "mp4a" wins; tracks after it are not looked at.
                if (entry instanceof AudioSampleEntry && "mp4a".equals(entry.getType())) {
                    return track;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Not an MP4 file: " + inputFile.getName(), e);
        }
        throw new IOException("No AAC track: " + inputFile.getName());
    }

    /**
     * A new MP4 holding the AAC track's samples and their sample description.
     */
    private void writeM4a(OutputStream out, int startFrame, int count) throws IOException {
        DataSource source = new FileDataSourceImpl(inputFile);
        try {
            Track track = aacTrack(source);
            Movie movie = new Movie();
            // Keeps the samples from startFrame to startFrame + count of the AAC track as the only
            // track of the new movie.
            movie.addTrack(new CroppedTrack(track, startFrame, startFrame + count));
            new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        } finally {
            source.close();
        }
    }

    // ---------------------------------------------------------------- AMR

    /**
     * A frame cut short by the end of the file is left out.
     */
    private boolean readAmr(ProgressListener listener) throws IOException {
        Reader reader = new Reader(inputFile);
        try {
            // readByte gives 0 past the end, so a file shorter than the magic fails here too.
            for (int i = 0; i < AMR_MAGIC.length(); i++) {
                if (reader.readByte(i) != AMR_MAGIC.charAt(i)) {
                    throw new IOException("Not an AMR-NB file: " + inputFile.getName());
                }
            }
            long pos = AMR_MAGIC.length();
            long nextReport = PROGRESS_STEP;
            frameOffsets = new long[1024];
            frameLengths = new int[1024];
            // The file length is read through the Reader, which fixed it when it opened the file.
            while (pos < reader.length) {
                if (pos >= nextReport) {
                    nextReport = pos + PROGRESS_STEP;
                    if (listener != null && !listener.reportProgress((double) pos / reader.length)) {
                        return false;
                    }
                }
                // A first byte of 0x3C gives type (0x3C >>> 3) & 15 = 7 and a 32-byte frame; types
                // 9 to 15 are the single header byte.
                int length = AMR_FRAME_SIZES[(reader.readByte(pos) >>> 3) & 15];
                // The first frame that runs past the end stops the scan.
                if (pos + length > reader.length) {
                    break;
                }
                addFrame(pos, length);
                pos += length;
            }
        } finally {
            reader.close();
        }
        // AMR-NB is fixed at 8000 Hz, so each 160-sample frame lasts 20 ms.
        sampleRate = 8000;
        samplesPerFrame = 160;
        return listener == null || listener.reportProgress(1.0);
    }

    private void writeAmr(RandomAccessFile in, OutputStream out, int startFrame, int count)
            throws IOException {
        out.write(AMR_MAGIC.getBytes("US-ASCII"));
        // The frames follow each other: one copy
        if (count > 0) {
            // readAmr stored the frames back to back, so the end of the last one closes the whole
            // run.
            int last = startFrame + count - 1;
            long start = frameOffsets[startFrame];
            long end = frameOffsets[last] + frameLengths[last];
            copy(in, out, start, end - start, new byte[64 * 1024]);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void copy(RandomAccessFile in, OutputStream out, long offset, long length,
                             byte[] buffer) throws IOException {
        // The buffer is supplied by the caller, so one writer reuses one buffer across runs.
        in.seek(offset);
        while (length > 0) {
            // Reads at most the buffer or what is left, whichever is smaller.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            // A source shorter than the recorded frames ends the copy with an error instead of
            // looping.
            if (read < 0) {
                throw new IOException("Unexpected end of file");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    /**
     * A file's bytes read through a window. Past the end of the file every byte reads as 0.
     */
    private static class Reader {
        private final RandomAccessFile file;
        /**
         * Fixed when the file is opened; readByte treats everything at or past it as 0.
         */
        final long length;
        private final byte[] window = new byte[64 * 1024];
        /**
         * -1 marks an empty window, so the first read always loads.
         */
        private long windowStart = -1;
        private int windowLength;

        Reader(File input) throws IOException {
            file = new RandomAccessFile(input, "r");
            length = file.length();
        }

        int readByte(long pos) throws IOException {
            if (pos < 0 || pos >= length) {
                return 0;
            }
            // A miss reloads the window starting at pos, so a forward scan reads each 64 KiB once,
            // while a step back before windowStart reloads.
            if (windowStart < 0 || pos < windowStart || pos >= windowStart + windowLength) {
                file.seek(pos);
                windowStart = pos;
                windowLength = 0;
                int read;
                // Fills the window until it is full or read returns -1 at the end of the file.
                while (windowLength < window.length
                        && (read = file.read(window, windowLength, window.length - windowLength)) > 0) {
                    windowLength += read;
                }
            }
            // The mask gives 0 to 255, never a negative byte.
            return window[(int) (pos - windowStart)] & 0xFF;
        }

        int readInt(long pos) throws IOException {
            // Big-endian; near the end missing bytes read as 0, so at length - 2 the two real
            // bytes land in the high half.
            return (readByte(pos) << 24) | (readByte(pos + 1) << 16) | (readByte(pos + 2) << 8)
                    | readByte(pos + 3);
        }

        int readIntLE(long pos) throws IOException {
            // Little-endian, as RIFF stores its numbers.
            return readByte(pos) | (readByte(pos + 1) << 8) | (readByte(pos + 2) << 16)
                    | (readByte(pos + 3) << 24);
        }

        int readShortLE(long pos) throws IOException {
            return readByte(pos) | (readByte(pos + 1) << 8);
        }

        void close() throws IOException {
            file.close();
        }
    }
}
