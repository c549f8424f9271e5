/*
 * Shows a finished audio file: it plays the file with a seek bar, elapsed and total time labels
 * and 2-second skip buttons, lets the user share it, and registers it in MediaStore as the default
 * ringtone, alarm or notification sound. onCreate runs initViews, which reads the "result_file"
 * and "action" extras written by createIntent and then calls preparePlayer. The player, the
 * playing flag and progressUpdater are shared state. While the player is prepared, the handler
 * reposts progressUpdater every 100 ms. The play button, onPause, onDestroy and the completion
 * listener each change the flag together with the player.
 */
package com.android.mp3cutter.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.R;
import com.android.mp3cutter.adapter.RingtoneAdapter;
import com.android.mp3cutter.callback.IndexListener;
import com.android.mp3cutter.model.OptionItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DoneActivity extends AppCompatActivity {
    private Handler handler;
    private String filePath;
    private MediaPlayer player;
    private TextView startTimeView, endTimeView, nameText;
    private int duration;
    private SeekBar seekBar;
    private ImageView playButton;
    private ImageView forwardButton;
    private ImageView backwardButton;
    private TextView setToneView, shareView;
    /**
     * Starts true because preparePlayer starts playback at once; pausing, stopping and completion
     * set it false, and the forward and backward buttons act only while it is true.
     */
    private boolean playing = true;
    /**
     * setToneClickListener finds the chosen item by comparing its label with the same string
     * resources used here, so the labels must stay distinct.
     */
    ArrayList<OptionItem> options = new ArrayList<>();
    /**
     * Holds the "action" extra; only the value "open_noti" changes what the home button does.
     */
    private String action;


    /**
     * Reposts itself every 100 ms until removeCallbacks runs in preparePlayer, stopPlayback or
     * onDestroy. It is only posted after a successful prepare, so duration is the file's length.
     * Example: at 30000 ms of a 120000 ms file, progress is 25 and the start label shows 00:00:30.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            Log.d("audio_master", "updateDurationRunnable");
            int position = player.getCurrentPosition();
            int progress = (int) (100f * position / duration);
            startTimeView.setText("" + formatTime(position / 1000));

            seekBar.setProgress(progress);

            handler.postDelayed(this, 100);
        }
    };

    /**
     * Callers pass whole seconds, since milliseconds / 1000 is integer division. Example: 3725
     * gives hours 1 with 125 s left, then minutes 2 with 5 s left, so the result is "01:02:05".
     */
    private String formatTime(double seconds) {
        int milliseconds = (int)(100.0 * (seconds - (int)(seconds)) + 0.5);
        if (milliseconds >= 100) {
            milliseconds -= 100;

        }
        int hours = (int) (seconds / 3600);
        seconds = seconds % 3600;

        int minutes = (int) (seconds / 60);
        seconds = seconds % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, (int) seconds);
    }

    /**
     * Works from a non-Activity Context too, because createIntent adds FLAG_ACTIVITY_NEW_TASK;
     * HomeActivity's receiver relies on this when it passes its base context.
     */
    public static void launch(Context context, String action, String resultFile) {
        context.startActivity(createIntent(context, action, resultFile));
    }
    /**
     * status stays 1 unless prepare and start both succeed, and only then are the seek, buffering,
     * completion and skip listeners attached and the updater posted. On an IOException, player
     * becomes null and a toast appears; the later getDuration call then throws, so duration falls
     * back to 0 and the end label shows 00:00:00.
     */
    private void preparePlayer(String file) {

        int status = 1;
        player = new MediaPlayer();
        try {
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setDataSource(file);
            player.prepare();
            player.start();
            player.setLooping(false);
            status = 0;
        } catch (IOException e) {
            e.printStackTrace();
            player = null;
            Toast.makeText(this, getResources().getString(R.string.cant_play_song), Toast.LENGTH_SHORT).show();
        }

        // Sets the icon from the playing flag; the click listener below keeps the icon and the
        // flag in step afterwards.
        if (playing) {
            playButton.setImageResource(R.mipmap.pause_small);
        } else {
            playButton.setImageResource(R.drawable.play);
        }



        // Toggles between resuming the existing player and calling pausePlayback, which also swaps
        // the icon.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                if (!playing) {
                    playButton.setImageResource(R.mipmap.pause_small);
                    if (player != null) {
                        player.start();
                        playing = true;

                    }

                } else {
                    if(playing) {
                        playButton.setImageResource(R.drawable.play);
                        pausePlayback();

                    }

                }

            }
        });


        // getDuration returns milliseconds; with a null player the call lands in the catch, which
        // gives 0.
        try {
            duration = player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            duration = 0;
        }
        endTimeView.setText("" + formatTime(duration / 1000));

        if (status == 0) {
            // Removing first leaves only one updater chain running, even if preparePlayer had
            // already posted one.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 100);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    if (fromUser) {
                        // Maps the 0–100 bar back to milliseconds; for example, progress 50 on a
                        // 120000 ms file seeks to 60000.
                        int seekPos = seekBar.getProgress() * duration / 100;
                        player.seekTo(seekPos);
                        playButton.setImageResource(R.drawable.ic_pause);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }


            });
            // Writes the buffering percentage to the same bar the updater uses, so both share the
            // 0–100 scale.
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    seekBar.setProgress(percent);
                }
            });

            // Clears the flag so the next play tap calls start, which begins again from the start
            // after completion because looping is off.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;

                    playButton.setImageResource(R.drawable.play);

                }
            });
            // Skips 2000 ms forward; does nothing while paused or after completion.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing)
                        player.seekTo(player.getCurrentPosition() + 2000);
                }
            });

            // Skips 2000 ms back under the same condition as the forward button.
            backwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing)
                        player.seekTo(player.getCurrentPosition() - 2000);
                }
            });

            playButton.setSelected(true);
        }
    }

    /**
     * The intent carries only an action string and no component, so it opens whichever activity
     * declares that action; initViews reads the extras back under the same keys.
     */
    public static Intent createIntent(Context context, String action, String resultFile) {
        Intent intent = new Intent();
        intent.setAction("com.android.mp3cutter.activities.DoneActivity_060628");
        intent.putExtra("result_file", resultFile);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", action);
        return intent;
    }
    /**
     * The guard makes repeated calls, such as the pause button followed by onPause, pause only
     * once. The updater stays posted and keeps showing the paused position.
     */
    private void pausePlayback() {
        if(player != null && playing) {
            player.pause();
            playing = false;
            playButton.setImageResource(R.drawable.play);
        }
    }



    /**
     * Acts only while the player is actually playing; onDestroy removes the updater and releases
     * the player whether or not this ran.
     */
    private void stopPlayback() {

        if(player != null && player.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            player.stop();
            playing = false;
        }
    }

    /**
     * type must be exactly "Ringtone", "Alarm" or "Notification"; any other value inserts the row
     * without the kind flags and sets no default. Setting a default needs write-settings access,
     * which setToneClickListener checks before it calls this.
     */
    public void setAsRingtone(String path, String type) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File mediaFile = new File(path);
        ContentValues values = new ContentValues();
        // These locals shadow the duration field, which keeps holding the player's length in
        // milliseconds.
        String title, duration;
        try {
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.Audio.Media.DURATION, Long.parseLong(duration));

        } catch (Exception e) {
            // Any failure, including a missing duration that makes parseLong throw, falls back to
            // the file name without its extension; for example, /x/song.mp3 gives "song".
            values.put(MediaStore.MediaColumns.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
            // No player either when the file could not be prepared: the duration stays unknown.
            if (player != null) {
                values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
            }
        }
        values.put(MediaStore.MediaColumns.DATA, mediaFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, mediaFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, "artist");
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        switch (type) {
            case "Ringtone":
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            case "Alarm":
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                break;
            case "Notification":
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                break;
        }

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(mediaFile.getAbsolutePath());
        // Deleting any row for the same path first leaves one entry per file, so repeated calls
        // add no duplicates.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{mediaFile.getAbsolutePath()});
        // newUri points at the inserted row, and that row becomes the default sound below.
        Uri newUri = getApplicationContext().getContentResolver().insert(uri, values);

        switch (type) {
            case "Ringtone":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
                break;
            case "Alarm":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);
                break;
            case "Notification":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
                break;

        }

        try {

            // Asks the media scanner to pick up the file. A failure here only shows a toast,
            // because the default sound is already set by this point.
            this.sendBroadcast(new Intent(
                    "android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri
                    .fromFile(mediaFile)));

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.fail_to_set_ringtone), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Requires the "result_file" extra: a null path would fail at the substring below, before the
     * player is prepared.
     */
    protected void initViews() {
        setContentView(R.layout.activity_done);
        nameText = findViewById(R.id.tvName);
        playButton = findViewById(R.id.play);
        forwardButton = findViewById(R.id.forward);
        backwardButton = findViewById(R.id.backward);
        setToneView = findViewById(R.id.tvSetTone);
        shareView = findViewById(R.id.tvShare);
        startTimeView = (TextView) findViewById(R.id.startTime);
        endTimeView = (TextView) findViewById(R.id.endTime);
        seekBar =    (SeekBar) findViewById(R.id.mSeekbar);
        handler = new Handler();
        // Built once per activity instance, so each time the dialog opens it reuses the same three
        // items.
        options.add(new OptionItem(getResources().getString(R.string.set_ringtone), R.drawable.ic_ringtone));
        options.add(new OptionItem(getResources().getString(R.string.set_alarm), R.drawable.ic_alarm_clock));
        options.add(new OptionItem(getResources().getString(R.string.set_notification), R.mipmap.notification_icon));
        Intent intent = getIntent();
        filePath = intent.getStringExtra("result_file");
        action = intent.getStringExtra("action");

        // Shows the text after the last slash; for example, /x/y/out.mp3 gives "out.mp3".
        String title = filePath.substring(filePath.lastIndexOf("/") + 1);
        nameText.setText(title);

        preparePlayer(filePath);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.ivHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A launch with action "open_noti" goes to HomeActivity. Every other launch just
                // goes back, including the null action from HomeActivity's receiver.
                if(action != null && action.equals("open_noti")) {
                    Intent homeIntent = new Intent(getBaseContext(), HomeActivity.class);
                    startActivity(homeIntent);
                } else {
                    onBackPressed();
                }

            }
        });

        File file = new File(filePath);
        // Scans the result so it appears in media listings even if it is never set as a tone.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        setToneView.setOnClickListener(setToneClickListener);
        findViewById(R.id.tvShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Uri fileUri = Uri.fromFile(new File(filePath));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_audio_file)));
            }
        });
        // Stops the processing service once its result is on screen; HomeActivity's receiver stops
        // it as well, so either path ends it.
        stopService(new Intent(getBaseContext(), ExecuteService.class));
        nameText.setSelected(true);
    }
    /**
     * Each tap builds a fresh list and dialog. The chosen row is identified by its label, not its
     * position, and the dialog closes only after the tone is actually set.
     */
    View.OnClickListener setToneClickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ListView optionList = new ListView(getBaseContext());
            final RingtoneAdapter adapter = new RingtoneAdapter(options);
            optionList.setAdapter(adapter);
            final AlertDialog dialog = new AlertDialog.Builder(DoneActivity.this)
                    .setView(optionList).create();
            dialog.show();

            adapter.setListener(new IndexListener() {
                @Override
                public void onIndex(int index) {

                    if (options.get(index).getLabel().equals(getResources().getString(R.string.set_ringtone))) {

                        // On Android 6.0 and later, changing a default sound needs write-settings
                        // access. Without it, the settings page opens and the dialog stays up so
                        // the user can pick again after granting access.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && !Settings.System.canWrite(getApplicationContext())) {
                            requestWriteSettings();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                        } else {
                            setAsRingtone(filePath, "Ringtone");
                            dialog.dismiss();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.ringtone_message), Toast.LENGTH_SHORT).show();
                        }




                    } else if (options.get(index).getLabel().equals(getResources().getString(R.string.set_alarm))) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && !Settings.System.canWrite(getApplicationContext())) {
                            requestWriteSettings();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                        } else {
                            setAsRingtone(filePath, "Alarm");
                            dialog.dismiss();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.alarm_message), Toast.LENGTH_SHORT).show();
                        }


                    } else if (options.get(index).getLabel().equals(getResources().getString(R.string.set_notification))) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && !Settings.System.canWrite(getApplicationContext())) {
                            requestWriteSettings();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                        } else {
                            setAsRingtone(filePath, "Notification");
                            dialog.dismiss();
                            Toast.makeText(DoneActivity.this, getResources().getString(R.string.noti_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });


        }
    });

    /**
     * Repeats the version and permission check, so calling it when access is already granted does
     * nothing. The "package:" data Uri opens the settings page for this app only.
     */
    public void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

    }

    @Override
    protected void onDestroy() {

        // Stops playback before release, and removing the updater keeps a later tick from touching
        // the released player.
        stopPlayback();
        if(player != null) {
            handler.removeCallbacks(progressUpdater);
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Pauses whenever the activity leaves the foreground; playback does not resume on return
        // until the play button is tapped.
        pausePlayback();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playButton is null before initViews has run; on a return while the flag still says
        // playing, this shows the pause icon.
        if(playButton != null && playing) {
            playButton.setImageResource(R.drawable.ic_pause);
        }
    }

}
