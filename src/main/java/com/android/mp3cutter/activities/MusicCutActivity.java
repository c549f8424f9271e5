/*
 * Keeps the chosen range as two second counts, which the time pickers overwrite and the Save
 * button checks, then hands them with the chosen name and type to the one AudioCutter made in
 * onCreate. Nothing is written until the save dialog is confirmed, and the screen only closes from
 * AudioCutter's callback.
 */
package com.android.mp3cutter.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.AudioCutter;
import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.NamedIntListener;
import com.android.mp3cutter.callback.StringListener;
import com.android.mp3cutter.callback.TripleIntListener;
import com.android.mp3cutter.dialogs.FileSaveDialog;
import com.android.mp3cutter.dialogs.TimePickerDialog;
import com.android.mp3cutter.model.AudioTrack;

import java.io.File;

/**
 * Cuts a time range out of the song passed in "selected_song". Start and end are set through
 * TimePickerDialog, and Save asks for a name and type through FileSaveDialog. AudioCutter writes
 * and registers the file; once it reports the path, the result screen opens and this screen
 * finishes with RESULT_OK, which also closes ChooseFileActivity when it asked for a result.
 */
public class MusicCutActivity extends AppCompatActivity {

    /**
     * Read from the intent once in onCreate; getUniqueKey is the source path.
     */
    private AudioTrack track;
    private AudioCutter audioCutter;
    private TextView startView;
    private TextView endView;
    /**
     * Both in seconds. The end starts at the track's duration, or at 0 when it is not known.
     */
    private double startTime = 0;
    private double endTime = 0;

    /**
     * Turns seconds into HH:MM:SS, e.g. 3725.4 gives "01:02:05".
     */
    private String formatTime(double time) {
        int hour = (int) (time / 3600);
        int minute = (int) ((time % 3600) / 60);
        // The double remainders keep the fraction and the cast drops it; hours are not capped, so
        // 90000 s shows as "25:00:00".
        int second = (int) (time % 60);
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * The title when there is one, otherwise the file name without its extension.
     */
    private String getSongName() {
        if (!TextUtils.isEmpty(track.getTitle())) {
            return track.getTitle();
        }
        // "a.b.mp3" gives "a.b"; with dot > 0, a name such as ".mp3" is kept whole instead of
        // becoming empty.
        String name = new File(track.getUniqueKey()).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void showTimes() {
        startView.setText(formatTime(startTime));
        endView.setText(formatTime(endTime));
    }

    private void pickTime(final boolean isStart) {
        // Fractions are dropped: 205.9 s opens the picker at 0 h, 3 min, 25 s.
        int seconds = (int) (isStart ? startTime : endTime);
        final TimePickerDialog dialog = new TimePickerDialog(this, seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        dialog.setTimeListener(new TripleIntListener() {
            @Override
            public void onThreeInts(int hour, int minute, int second) {
                // Always a whole number of seconds, so once a picker is used the cut times carry
                // no fraction.
                double time = hour * 3600 + minute * 60 + second;
                if (isStart) {
                    startTime = time;
                } else {
                    endTime = time;
                }
                showTimes();
                // The dialog's OK only reports the time, so it is closed here.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_music_cut);
        track = (AudioTrack) getIntent().getSerializableExtra("selected_song");
        startView = findViewById(R.id.tvStart);
        endView = findViewById(R.id.tvEnd);

        ((TextView) findViewById(R.id.tvName)).setText(getSongName());
        // The duration in ms may be missing.
        try {
            // The duration is in milliseconds, e.g. "205120" gives 205.12; null or non-numeric
            // text throws NumberFormatException.
            endTime = Long.parseLong(track.getDuration()) / 1000.0;
        } catch (NumberFormatException e) {
            endTime = 0;
        }
        showTimes();

        // The source path is uniqueKey. AudioCutter reads the whole file here.
        audioCutter = new AudioCutter(this, track.getUniqueKey(), getResources());
        audioCutter.setListener(new StringListener() {
            @Override
            public void onString(String path) {
                // Runs when AudioCutter reports the written file's path.
                DoneActivity.launch(getBaseContext(), null, path);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.layoutStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(true);
            }
        });
        findViewById(R.id.layoutEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTime(false);
            }
        });
        findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This also stops a save when the duration was unknown and no end was picked,
                // since then both times are 0.
                if (endTime <= startTime) {
                    Toast.makeText(MusicCutActivity.this, getResources().getString(R.string.end_before_start), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name field starts with the song name.
                FileSaveDialog saveDialog = new FileSaveDialog(MusicCutActivity.this, getResources(), getSongName());
                saveDialog.setSaveListener(new NamedIntListener() {
                    @Override
                    public void onNamedInt(String name, int type) {
                        // Music 0, Alarm 1, Notification 2, Ringtone 3: the folder and the flag
                        // of the media store row.
                        audioCutter.setOutputType(type);
                        // The times are read when the dialog is confirmed, so the latest picks are
                        // the ones used.
                        audioCutter.cutAndSave(name, startTime, endTime);
                    }
                });
                saveDialog.show();
            }
        });
    }
}
