/*
 * Drives the Convert screen as a user would: pick a song, name it and choose the folder, type and
 * bitrate in SaveDialog, follow ProcessActivity to the result screen, then check the file with
 * ffprobe. Other tests cover search filtering, a damaged file, the storage permission prompt and a
 * job refused while the service is busy. openConvert reaches the screen from a fresh launch, and
 * choose picks an entry from a popup menu by its id.
 */
package com.android.mp3cutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.ExecuteServiceTest;
import com.android.mp3cutter.R;
import com.android.mp3cutter.Tones;
import com.android.mp3cutter.dialogs.SaveDialog;
import com.meldevex.mp3cutter.ringtone.activity.ResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {

    @Rule
    public final TestRule device = Device.rule();

    /** Opens Convert from the home screen, as a user does after the launch. */
    private static void openConvert() {
        Device.launch();
        // The clock is advanced 5100 ms after the launch, before the home screen is tapped.
        Device.advance(5100);
        Device.tap(RuntimeEnvironment.getApplication().getString(R.string.convert));
        // The convert label is tapped twice; the caller then expects ConvertActivity in front.
        Device.tap(RuntimeEnvironment.getApplication().getString(R.string.convert));
    }

    /** Taps the text that opens a popup menu, then the menu item. */
    public static void choose(String shown, int item) {
        Device.tap(shown);
        // The item is triggered on the newest popup menu directly instead of by a tap.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Device.idle();
    }

    @Test
    public void convertsAPickedSongToTheChosenTypeFormatAndBitrate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The source sits in storage's parent folder, outside storage itself, and reaches the list
        // through Device.putMusic.
        Device.putMusic(Tones.make(new File(Device.storage().getParentFile(), "Tone.mp3"), 3));
        openConvert();
        assertTrue(Device.activity() instanceof ConvertActivity);

        Device.tap("Tone.mp3");
        assertTrue(Device.front() instanceof SaveDialog);
        EditText name = ((SaveDialog) Device.front()).findViewById(R.id.tvName);
        // The proposed name is the source's file name followed by " Convert ".
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Tone.mp3 Convert "));
        name.setText("tone 64");
        // Alarm sets the destination folder, seen later as MP3 Cutter/Alarm in the output path.
        Device.tap(app.getString(R.string.alarm));
        // "MP3" and "320k" are the labels shown before the choices and open their menus;
        // afterwards the labels read M4A and 64k.
        choose("MP3", R.id.mni_m4a);
        choose("320k", R.id.mni_64);
        assertTrue(Device.texts().toString(), Device.texts().containsAll(List.of("M4A", "64k")));
        // The percent shown when finish_progress comes (this receiver gets it before the screen).
        List<String> last = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last.add(((TextView) Device.activity().findViewById(R.id.progressPercent)).getText().toString());
            }
        }, new IntentFilter("finish_progress"));
        Device.tap(app.getString(R.string.ok));

        assertTrue(Device.activity() instanceof ProcessActivity);
        // Polls for up to 20000 ms until the result screen is in front.
        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 20000));
        // The output path is storage, then MP3 Cutter/<folder>/, then the typed name with the
        // chosen extension.
        File out = new File(Device.storage(), "MP3 Cutter/Alarm/tone 64.m4a");
        assertEquals(out.getPath(), Device.activity().getIntent().getStringExtra("result_file"));
        assertTrue(Device.texts().contains("tone 64.m4a"));
        Device.advance(1000);
        Device.back();
        // One back lands on home, so only one result screen was opened.
        assertTrue("one result screen, over home", Device.activity() instanceof HomeActivity);
        // Exactly one finish broadcast reached the receiver, and the screen showed 100 % at that
        // moment.
        assertEquals(List.of("100 %"), last);

        Map<String, String> info = ExecuteServiceTest.probe(out);
        assertEquals("aac", info.get("codec_name"));
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", info.get("format_name"));
        // The bitrate must be 64 kbps within 12.
        assertEquals(64, Double.parseDouble(info.get("bit_rate")) / 1000, 12);
        assertEquals(3.0, Tones.duration(out), 0.1);

        // The next job opens one result screen too: the closed progress screen's receiver is gone.
        Device.tap(app.getString(R.string.convert));
        Device.tap("Tone.mp3");
        Device.tap(app.getString(R.string.ok));
        assertTrue(Device.waitFor(() -> Device.activity() instanceof ResultActivity, 20000));
        Device.back();
        assertTrue(Device.activity() instanceof HomeActivity);
    }

    /** The name the save dialog proposes. */
    private static String proposed() {
        return ((EditText) ((SaveDialog) Device.front()).findViewById(R.id.tvName)).getText().toString();
    }

    /** A row tapped after a search, after a return to the screen, or after its file went bad. */
    @Test
    public void aTappedRowOpensItsOwnSongOrWarns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File temp = Device.storage().getParentFile();
        Device.putMusic(Tones.make(new File(temp, "Alpha.mp3"), 1));
        File beta = Device.putMusic(Tones.make(new File(temp, "Beta.mp3"), 1));
        openConvert();
        // Opening and cancelling Beta first, then filtering on "alp", shows that a tapped row
        // opens its own song, not the one opened before.
        Device.tap("Beta.mp3");
        Device.tap(app.getString(R.string.cancel));
        Device.tap(app.getString(R.string.search));
        EditText search = Device.activity().findViewById(R.id.etSearch);
        search.setText("alp");
        Device.idle();
        Device.tap("Alpha.mp3");
        assertTrue(proposed(), proposed().startsWith("Alpha.mp3 "));
        Device.tap(app.getString(R.string.cancel));

        search.setText("bet");
        // The user goes to another app and comes back: the search still holds.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        assertEquals(List.of("Beta.mp3"), Device.texts().stream().filter(t -> t.endsWith(".mp3")).collect(Collectors.toList()));
        Device.tap("Beta.mp3");
        assertTrue(proposed(), proposed().startsWith("Beta.mp3 "));
        Device.tap(app.getString(R.string.cancel));

        // The file is overwritten with text; tapping its row must show the cant_handle_file toast
        // and open no dialog, leaving ConvertActivity in front.
        Files.write(beta.toPath(), "not audio".getBytes());
        Device.idle();
        Device.tap("Beta.mp3");
        assertEquals(app.getString(R.string.cant_handle_file), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.front() instanceof ConvertActivity);
    }

    /** Opened without the storage permission (as when the system brings it back), it asks for it. */
    @Test
    public void asksForTheStoragePermissionItLacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.putMusic(Tones.make(new File(Device.storage().getParentFile(), "Tone.mp3"), 1));
        // Started directly, without the home screen, so the screen itself must request the
        // permission; afterwards it is granted and the list shows the song.
        app.startActivity(new Intent(app, ConvertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.idle();
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(Device.texts().contains("Tone.mp3"));
    }

    /** A second job waits while the service still runs one. */
    @Test
    public void anotherJobWaitsForTheRunningOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File temp = Device.storage().getParentFile();
        Device.putMusic(Tones.make(new File(temp, "Tone.mp3"), 1));
        // A named pipe: ffmpeg reading it waits until a writer opens and closes it, so this first
        // job keeps the service busy.
        File pipe = new File(temp, "pipe.mp3");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The first job is started straight on the service, with no output_option extra.
        app.startService(new Intent(app, ExecuteService.class).putExtra("action", "convert_audio")
                .putExtra("input_file", pipe.getPath()).putExtra("out_file", temp + "/first.mp3"));
        try {
            openConvert();
            Device.tap("Tone.mp3");
            Device.tap(app.getString(R.string.ok));
            // The second job is refused with the task_running toast, and the Convert screen stays
            // in front.
            assertEquals(app.getString(R.string.task_running), ShadowToast.getTextOfLatestToast());
            assertTrue(Device.activity() instanceof ConvertActivity);
        } finally {
            new FileOutputStream(pipe).close(); // ffmpeg, waiting for the pipe, ends
        }
    }
}
