package device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Device stand-in (test side): the phone's media scanner and what its media framework reads from
 * a file, which Robolectric leaves out. Debian's {@code ffprobe}, run as a process, reads each
 * file; the result goes to Robolectric's MediaMetadataRetriever (title, artist, album, year,
 * duration, MIME type, bitrate, and the embedded picture that ffmpeg writes out; a file that is
 * not audio makes it throw, as on a phone), to its MediaPlayer (duration), and on a scan to the
 * media store row of the file.
 */
final class MediaScanner {

    /** What ffprobe read from one file; null fields were not there. */
    static final class Probe {
        String title, artist, album, year, mime;
        long durationMs;
        long bitrate;
        byte[] picture;
    }

    /** Probe results by path, size and time, so a file is read once until it changes. */
    private static final Map<String, Probe> probes = new HashMap<>();
    /** Files already handed to MediaMetadataRetriever and MediaPlayer in this run. */
    private static final Set<String> registered = new HashSet<>();

    private MediaScanner() {
    }

    static void reset() {
        registered.clear();
        ShadowMediaPlayer.setMediaInfoProvider(MediaScanner::mediaInfo);
    }

    private static String key(File file) {
        return file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
    }

    /** Runs ffprobe; null when the file is missing or holds no audio. */
    static Probe probe(File file) {
        if (!file.isFile()) {
            return null;
        }
        String key = key(file);
        if (probes.containsKey(key)) {
            return probes.get(key);
        }
        Map<String, String> out = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error",
                    "-show_entries", "format=duration,bit_rate,format_name:format_tags:stream=codec_type:stream_disposition=attached_pic",
                    "-of", "default=noprint_wrappers=1", file.getAbsolutePath())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        String name = line.substring(0, eq).toLowerCase(Locale.ROOT);
                        String value = line.substring(eq + 1);
                        if (name.equals("codec_type") && value.equals("audio")) {
                            out.put("audio", "yes");
                        } else if (name.equals("disposition:attached_pic") && value.equals("1")) {
                            out.put("picture", "yes");
                        } else if (!out.containsKey(name)) {
                            out.put(name, value);
                        }
                    }
                }
            }
            process.waitFor();
        } catch (IOException e) {
            throw new IllegalStateException("the device needs Debian's ffprobe on the PATH", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Probe probe = null;
        if (out.containsKey("audio")) {
            probe = new Probe();
            probe.title = out.get("tag:title");
            probe.artist = out.get("tag:artist");
            probe.album = out.get("tag:album");
            String date = out.get("tag:date");
            probe.year = date == null || date.length() < 4 ? null : date.substring(0, 4);
            probe.durationMs = Math.round(number(out.get("duration")) * 1000);
            probe.bitrate = (long) number(out.get("bit_rate"));
            probe.mime = mimeOf(file.getName(), out.get("format_name"));
            if (out.containsKey("picture")) {
                probe.picture = picture(file);
            }
        }
        probes.put(key, probe);
        return probe;
    }

    /** The attached picture's bytes, as ffmpeg writes them out. */
    private static byte[] picture(File file) {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(),
                    "-an", "-c:v", "copy", "-frames:v", "1", "-f", "image2pipe", "-").start();
            byte[] picture = process.getInputStream().readAllBytes();
            return process.waitFor() == 0 && picture.length > 0 ? picture : null;
        } catch (IOException e) {
            throw new IllegalStateException("the device needs Debian's ffmpeg on the PATH", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The MIME type a phone gives a file, from ffprobe's format name or else the extension. */
    static String mimeOf(String name, String formatName) {
        // Names outside this short list, such as a MIDI file's extension, give null here, while a
        // phone's media framework names many more audio types.
        String f = formatName != null ? formatName : name.substring(name.lastIndexOf('.') + 1);
        f = f.toLowerCase(Locale.ROOT);
        if (f.startsWith("mp3")) return "audio/mpeg";
        if (f.contains("m4a") || f.contains("mp4")) return "audio/mp4";
        if (f.startsWith("wav")) return "audio/x-wav";
        if (f.startsWith("flac")) return "audio/flac";
        if (f.startsWith("aac")) return "audio/aac";
        if (f.startsWith("ogg")) return "audio/ogg";
        if (f.startsWith("amr")) return "audio/amr";
        return null;
    }

    /**
     * Lets MediaMetadataRetriever and MediaPlayer read the file, as a phone's would. Returns what
     * was read, null when the file is not audio.
     */
    static Probe register(File file) {
        Probe probe = probe(file);
        String key = key(file);
        if (registered.add(key) && file.isFile()) {
            String path = file.getAbsolutePath();
            // What was known of an earlier content of this path goes (a file is rewritten while
            // ffmpeg writes it).
            DataSource source = DataSource.toDataSource(path);
            ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaMetadataRetriever.class, "metadata").remove(source);
            ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaMetadataRetriever.class, "exceptions").remove(source);
            MediaRetriever.pictures.remove(source);
            if (probe == null) {
                ShadowMediaMetadataRetriever.addException(source,
                        new IllegalArgumentException("setDataSource failed: status = 0x80000000"));
            } else {
                put(path, MediaMetadataRetriever.METADATA_KEY_TITLE, probe.title);
                put(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, probe.artist);
                put(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, probe.album);
                put(path, MediaMetadataRetriever.METADATA_KEY_YEAR, probe.year);
                put(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(probe.durationMs));
                put(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, probe.mime);
                put(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(probe.bitrate));
                put(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                if (probe.picture != null) {
                    MediaRetriever.pictures.put(source, probe.picture);
                }
            }
        }
        return probe;
    }

    private static void put(String path, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value);
        }
    }

    /** Registers every file under the folder that is new or changed since it was last seen. */
    static void sync(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                sync(file);
            } else if (!registered.contains(key(file))) {
                register(file);
            }
        }
    }

    /** MediaPlayer's view of a data source: its duration, or null (it then refuses the source). */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        if (s.startsWith("file:")) {
            s = Uri.parse(s).getPath();
        } else if (s.startsWith("content:")) {
            s = dataOf(Uri.parse(s));
        }
        Probe probe = s == null ? null : register(new File(s));
        return probe == null ? null : new ShadowMediaPlayer.MediaInfo((int) probe.durationMs, 0);
    }

    private static String dataOf(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{"_data"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The scan of one file, as for a MEDIA_SCANNER_SCAN_FILE broadcast: a file that is gone loses
     * its row; an audio file gets its row (kept and refreshed when the app made one), with the
     * kind flags of a phone's scanner (from the folder names ringtones, notifications, alarms,
     * podcasts; music otherwise).
     */
    static void scan(File file) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        String[] args = {path};
        if (!file.isFile()) {
            resolver.delete(table, "_data=?", args);
            return;
        }
        Probe probe = register(file);
        // A file with no audio stream gets no row at all, while a phone's scanner also enters
        // image and video files in the media store.
        if (probe == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", probe.durationMs);
        values.put("mime_type", probe.mime);
        if (resolver.update(table, values, "_data=?", args) > 0) {
            return;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        boolean ringtone = lower.contains("/ringtones/");
        boolean notification = lower.contains("/notifications/");
        boolean alarm = lower.contains("/alarms/");
        boolean podcast = lower.contains("/podcasts/");
        values.put("_data", path);
        if (probe.title != null) {
            values.put("title", probe.title);
        }
        if (probe.artist != null) {
            values.put("artist", probe.artist);
        }
        if (probe.album != null) {
            values.put("album", probe.album);
        }
        if (probe.year != null) {
            values.put("year", Integer.parseInt(probe.year.replaceAll("\\D", "0")));
        }
        values.put("is_ringtone", ringtone);
        values.put("is_notification", notification);
        values.put("is_alarm", alarm);
        values.put("is_podcast", podcast);
        values.put("is_music", lower.contains("/music/") || !(ringtone || notification || alarm || podcast));
        resolver.insert(table, values);
    }
}
