/*
 * Activity shown as a small player for the file in the "path" extra, titled from the "tittle"
 * extra. onCreate prepares and starts a MediaPlayer at once; if preparing fails, the player is
 * null, a toast is shown and no play, seek or progress handling is set up. The playing flag is set
 * in onCreate and then changed only by startPlayback, pausePlayback, stopPlayback and the
 * completion listener. A progress task refreshes the elapsed time and seek bar every 100 ms until
 * onDestroy removes it and releases the player.
 */
package com.android.mp3cutter.dialogs;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.R;

import java.io.IOException;

/**
 * 播放音乐界面
 *
 */
public class PlayMusicDialog extends AppCompatActivity {

    public TextView startTimeView;
    public SeekBar seekBar;
    public MediaPlayer mediaPlayer;
    public TextView endTimeView;
    /**
     * 播放按钮
     */
    private ImageView playButton;
    /**
     * 歌曲信息，包括歌曲名称
     */
    private TextView songNameView;
    /**
     * 歌曲名称，路径
     */
    private String songTitle, filePath;
    private int duration;
    private Handler progressHandler;
    /**
     * Formats whole seconds as hh:mm:ss, e.g. 3725 gives "01:02:05"; any fraction is left out of
     * the result.
     */
    private String formatTime(double time) {
        double dec = time - (int) time;
        int ms = (int) ((100 * dec) + 0.5);
        if (ms >= 100) {
            ms -= 100;
        }
        int hour = (int) (time / 3600);
        int minute = (int) ((time % 3600) / 60);
        int second = (int) (time % 60);
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
    private boolean playing;

    private void pausePlayback() {
        // Both toggles return early when the player is null or already in the requested state, so
        // repeated taps do nothing.
        if (mediaPlayer == null || playing == false)
            return;
        mediaPlayer.pause();
        playing = false;
        playButton.setImageResource(R.drawable.play);
    }

    private void startPlayback() {
        if (mediaPlayer == null || playing == true)
            return;
        mediaPlayer.start();
        playing = true;
        playButton.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Pauses only a player that is actually playing, so that start() can resume it; otherwise the
     * playing flag is left as it is.
     */
    private void stopPlayback() {
        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playing = false;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before the content view is set, so it runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.play_music_popup);
        playButton = (ImageView) findViewById(R.id.playButton);
        songNameView = (TextView) findViewById(R.id.songName);
        seekBar = (SeekBar) findViewById(R.id.mSeekbar);
        startTimeView = (TextView) findViewById(R.id.startTime);
        endTimeView = (TextView) findViewById(R.id.endTime);
        progressHandler = new Handler();
        Intent intent = getIntent();
        filePath = intent.getStringExtra("path");
        songTitle = intent.getStringExtra("tittle");
        songNameView.setText(songTitle);
        mediaPlayer = new MediaPlayer();
        try {
            // prepare() is synchronous, so the file is fully set up before start(). Only
            // IOException is caught, after which the player is dropped.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
        if (mediaPlayer == null)
            Toast.makeText(this, this.getString(R.string.cant_play_song),
                    Toast.LENGTH_SHORT).show();
        else {
            playing = true;
            try {
                // Duration is in milliseconds. A value of 0 makes the progress division below
                // throw, which is caught and leaves progress at 0.
                duration = mediaPlayer.getDuration();
            } catch (Exception e1) {
                duration = 0;
            }
            // Integer division passes whole seconds, e.g. 215400 ms shows "00:03:35".
            endTimeView.setText(formatTime(duration / 1000));
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap toggles on the playing flag, not on the player's own state.
                    if (mediaPlayer == null || playing == false) {
                        startPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            });
            // The first run happens on this new thread. postDelayed then reposts the same runnable
            // to the handler, which was created on the main thread, so every later run happens
            // there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int progress = 0;
                    try {
                        // Progress is a 0–100 percentage of the track, e.g. 30000 of 120000 ms
                        // gives 25.
                        progress = 100 * mediaPlayer.getCurrentPosition() / duration;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final int progressFinal = progress;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startTimeView.setText(formatTime(mediaPlayer.getCurrentPosition() / 1000));
                            seekBar.setProgress(progressFinal);
                        }
                    });
                    progressHandler.postDelayed(this, 100);
                }
            }).start();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean
                        fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // Converts the 0–100 bar value back to milliseconds, e.g. 50 on a 200000 ms
                    // track seeks to 100000.
                    progress = progress * duration / 100;
                    mediaPlayer.seekTo(progress);
                    // Seeking does not change playback, so the icon is redrawn from the playing
                    // flag.
                    playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.play);
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer
                    .OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    seekBar.setProgress(percent);
                }
            });
            // Completion listener
            mediaPlayer.setOnCompletionListener(new MediaPlayer
                    .OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resets the flag so the next tap calls startPlayback, and start() after
                    // completion plays from the beginning.
                    playing = false;
                    playButton.setImageResource(R.drawable.play);
                }
            });
        }
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is set outside the success branch, so the popup can be closed even when the
                // file could not be played.
                finish();
            }
        });
        playButton.setSelected(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows pause while playing: playback starts on its own in onCreate, and onStop pauses it.
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.play);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses playback once the screen is no longer visible.
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress task reposts itself, so it is removed before the player is freed.
        progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

}
