/*
 * Exercises MediaUtils: sorting a song list by a key, formatting decimals, and loading the song
 * list from the media store plus a folder listing. The sorting test builds tracks in memory with
 * the track helper; the load test writes real tone files, registering some through Device.putMusic
 * and others through scan. The load test then sets the default folder and SD card preferences
 * through AppPreferences, after init, and builds a new LoadSongsTask after each change to see its
 * effect. The last step removes the media provider to show what the folder listing alone returns.
 */
package com.android.mp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.mp3cutter.model.AudioTrack;

import device.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    /**
     * The application is taken when the test instance is constructed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule device = Device.rule();

    /** A track as the lists hold it: title, file name, date, size and type. */
    public static AudioTrack track(String title, String path, long date, long size, String type) {
        // uniqueKey is the file name under "/music/", so "z.mp3" gives "/music/z.mp3".
        AudioTrack track = new AudioTrack();
        track.setTitle(title);
        track.setDisplayName(path);
        track.setUniqueKey("/music/" + path);
        track.setDate(date);
        track.setSize(size);
        track.setType(type);
        return track;
    }

    /**
     * Each key sorts a copy ascending: names case-insensitively by title, by file name when a title
     * is missing; dates (in ms, a month apart) and sizes beyond int; types (MIME type or
     * extension) as text. An unknown key keeps the order; the caller's list is left as it was.
     */
    @Test
    public void sortSongsOrdersEachKeyAscending() {
        // Values are chosen so that each key gives a different order. Dates: b 0, c 1000, a
        // 2,600,000,000. Sizes: a 20, b 3e9 and c 5e9, both above Integer.MAX_VALUE
        // (2,147,483,647). Types: ".mp3" sorts before "audio/…" because '.' comes before 'a'.
        AudioTrack a = track("b", "z.mp3", 2_600_000_000L, 20, "audio/x-wav");
        AudioTrack b = track(null, "a.mp3", 0, 3_000_000_000L, "audio/mpeg");
        AudioTrack c = track("C", "y.mp3", 1_000, 5_000_000_000L, ".mp3");
        ArrayList<AudioTrack> songs = new ArrayList<>(Arrays.asList(c, a, b));
        MediaUtils utils = new MediaUtils(app);
        // b has no title, so it sorts by "a.mp3", which comes before "b" and before "C" when case
        // is ignored.
        assertEquals(Arrays.asList(b, a, c), utils.sortSongs(songs, "sort_name"));
        assertEquals(Arrays.asList(b, c, a), utils.sortSongs(songs, "sort_date"));
        assertEquals(Arrays.asList(a, b, c), utils.sortSongs(songs, "sort_size"));
        assertEquals(Arrays.asList(c, b, a), utils.sortSongs(songs, "sort_type"));
        // An unknown key returns the input order, c, a, b.
        assertEquals(Arrays.asList(c, a, b), utils.sortSongs(songs, "sort_other"));
        // The caller's list is unchanged after all five calls, so every sort worked on a copy.
        assertEquals(Arrays.asList(c, a, b), songs);
    }

    /** Rounds half up to the given places (the lists' sizes in MB); negative places are refused. */
    @Test
    public void formatDecimalRoundsToPlaces() {
        assertEquals("3.14", MediaUtils.formatDecimal(3.14159, 2));
        // 25,000 bytes is 0.025 MB; rounding half up to two places gives 0.03.
        assertEquals("0.03", MediaUtils.formatDecimal(25_000 / 1e6, 2));
        // 1.5 rounded to no places becomes 2, and it is still shown with one decimal, "2.0";
        // likewise 0.004 gives "0.0", while 12.5 with three places keeps no trailing zeros.
        assertEquals("2.0", MediaUtils.formatDecimal(1.5, 0));
        assertEquals("12.5", MediaUtils.formatDecimal(12.5, 3));
        assertEquals("0.0", MediaUtils.formatDecimal(0.004, 2));
        assertThrows(IllegalArgumentException.class, () -> MediaUtils.formatDecimal(1, -1));
    }

    /**
     * The file is announced with the media scanner's scan-file broadcast, followed by
     * Device.idle().
     */
    private void scan(File file) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Device.idle();
    }

    /**
     * Reduces tracks to their titles, in list order, for short comparisons.
     */
    private static List<String> titles(List<AudioTrack> tracks) {
        return tracks.stream().map(AudioTrack::getTitle).collect(Collectors.toList());
    }

    /**
     * The song lists read the media store's music rows (not ringtones, not other formats) under the
     * default folder, plus the files of "Zing MP3" when that folder is the storage root, sorted by
     * title whatever the case; each track carries path, file name, duration, size and type. The SD
     * card switch left on without a card keeps to the default folder; without a media store (a
     * null cursor) the "Zing MP3" files are still listed.
     */
    @Test
    public void loadSongsReadsMusicRowsOfTheDefaultFolder() throws Exception {
        File storage = Device.storage();
        // A temporary folder outside storage holds the files that Device.putMusic registers.
        File tones = Files.createTempDirectory("tones").toFile();
        File bravo = Device.putMusic(Tones.make(new File(tones, "b.mp3"), 1, "-metadata", "title=Bravo"));
        Device.putMusic(Tones.make(new File(tones, "a.mp3"), 1, "-metadata", "title=alpha"));
        Device.putMusic(Tones.make(new File(tones, "d.ogg"), 1, "-metadata", "title=Delta"));
        // Echo lies under Ringtones and Charlie under Music/sub; both are scanned, while Zed is
        // only written and never scanned.
        scan(Tones.make(new File(storage, "Ringtones/e.mp3"), 1, "-metadata", "title=Echo"));
        scan(Tones.make(new File(storage, "Music/sub/c.mp3"), 1, "-metadata", "title=Charlie"));
        File zed = Tones.make(new File(storage, "Zing MP3/zed.mp3"), 1, "-metadata", "title=Zed");
        Device.idle();

        // init must come before the puts; the default folder starts at the storage root with the
        // SD card switch off.
        AppPreferences.INSTANCE.init(app);
        AppPreferences.INSTANCE.putString("default_folder_pre", storage.getAbsolutePath());
        AppPreferences.INSTANCE.putBoolean("sdcard_pre", false);
        ArrayList<AudioTrack> songs = new MediaUtils.LoadSongsTask(app, null).loadSongs();
        // Delta (ogg) and Echo (ringtone) are left out, and ignoring case puts "alpha" before
        // "Bravo".
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie", "Zed"), titles(songs));
        AudioTrack b = songs.get(1);
        assertEquals(bravo.getAbsolutePath(), b.getUniqueKey());
        assertEquals("b.mp3", b.getDisplayName());
        assertEquals(bravo.length(), b.getSize());
        assertEquals("audio/mpeg", b.getType());
        // The duration is a string in milliseconds; a 1 s tone must read between 1000 and 1099.
        long duration = Long.parseLong(b.getDuration());
        assertTrue("duration " + duration, duration >= 1000 && duration < 1100);
        // Zed comes from the folder listing, not the store: its display name drops the extension
        // and its type is the extension itself.
        AudioTrack z = songs.get(3);
        assertEquals(zed.getAbsolutePath(), z.getUniqueKey());
        assertEquals("zed", z.getDisplayName());
        assertEquals(".mp3", z.getType());
        assertEquals(zed.length(), z.getSize());

        // With the default folder set to Music/sub, only Charlie is inside it, and the "Zing MP3"
        // files no longer count because the folder is not the root.
        File sub = new File(storage, "Music/sub");
        AppPreferences.INSTANCE.putString("default_folder_pre", sub.getAbsolutePath());
        assertEquals(Arrays.asList("Charlie"), titles(new MediaUtils.LoadSongsTask(app, null).loadSongs()));
        AppPreferences.INSTANCE.putBoolean("sdcard_pre", true);
        assertEquals(Arrays.asList("Charlie"), titles(new MediaUtils.LoadSongsTask(app, null).loadSongs()));

        // With no provider under the "media" authority and the root as default folder again, only
        // the folder listing supplies songs.
        ShadowContentResolver.registerProviderInternal("media", null);
        AppPreferences.INSTANCE.putString("default_folder_pre", storage.getAbsolutePath());
        assertEquals(Arrays.asList("Zed"), titles(new MediaUtils.LoadSongsTask(app, null).loadSongs()));
    }
}
