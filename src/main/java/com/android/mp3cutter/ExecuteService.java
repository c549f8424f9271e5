/*
 * Runs one ffmpeg encode or merge in a foreground service and passes its progress to the app.
 * onStartCommand reads the job from the intent, puts up the ongoing notification and hands the
 * inputs to a worker thread. On that thread, execute builds the command with buildCommand, starts
 * ffmpeg and reads its merged output, summing the input durations and turning each -progress block
 * into a broadcast. Every broadcast, toast and stopSelf is posted to the main-thread handler and
 * checks the stopped flag there. onDestroy sets that flag and kills ffmpeg under the same lock
 * execute uses to start it, so a cancelled job neither keeps running nor reports anything.
 */
package com.android.mp3cutter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.mp3cutter.activities.ProcessActivity;
import com.android.mp3cutter.model.TrackTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one convert_audio or merge_adio job from ProcessActivity with ffmpeg on a worker thread,
 * and reports it with start_progress, update_progress and finish_progress broadcasts. Notification
 * 1 is shown while it works.
 */
public class ExecuteService extends Service {

    // The ffmpeg binary, found on PATH.
    private static final String FFMPEG = "ffmpeg";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "execute_service";
    // Held by this app alone (signature level): senders and receivers of the progress broadcasts.
    public static final String PROGRESS_PERMISSION = "com.android.mp3cutter.permission.PROGRESS";
    // One "Duration: 00:03:25.12, start: ..." line per input; N/A counts as 0.
    private static final Pattern DURATION_PATTERN = Pattern.compile("^\\s*Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    // The main thread: broadcasts arrive in the order they were posted.
    private Handler handler;
    /**
     * Set by the first accepted start and never cleared, so one instance of this service runs at
     * most one job.
     */
    private Thread worker;
    // Both guarded by this. Nothing is started, broadcast or shown once stopped.
    private Process process;
    /**
     * Set only in onDestroy and never cleared.
     */
    private boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts from the worker thread run in the order they were made, so a finish broadcast
        // queued before stopSelf is sent before onDestroy can set stopped.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts the job the intent describes. The callers check isServiceRunning first, so a second
     * start is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A running or finished job leaves worker set, so any later start is ignored until the
        // service is destroyed and created again.
        if (intent == null || worker != null) {
            return START_NOT_STICKY;
        }
        String action = intent.getStringExtra("action");
        final String outFile = intent.getStringExtra("out_file");
        final TrackTag outputOption = (TrackTag) intent.getSerializableExtra("output_option");
        // Stays null for any other action; the failure then shows on the worker thread, when
        // buildCommand loops over it.
        String[] inputFiles = null;
        if ("convert_audio".equals(action)) {
            inputFiles = new String[]{intent.getStringExtra("input_file")};
        } else if ("merge_adio".equals(action)) {
            inputFiles = intent.getStringArrayExtra("list_input_file");
        }

        // Goes foreground before the worker starts, so the notification is up for the whole ffmpeg
        // run; the flag only picks the text.
        startForeground(NOTIFICATION_ID, buildNotification("merge_adio".equals(action)));

        // inputFiles is assigned twice, so the anonymous Runnable needs this final copy to capture
        // it.
        final String[] jobInputFiles = inputFiles;
        worker = new Thread(new Runnable() {
            public void run() {
                execute(jobInputFiles, outFile, outputOption);
            }
        });
        worker.start();
        // The system does not recreate a killed service for this job, so an interrupted job is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Holding the same lock as execute's start means ffmpeg is either never launched or
        // already stored in process and killed here.
        synchronized (this) {
            stopped = true;
            if (process != null) {
                // Killing ffmpeg closes its output, ending execute's read loop; the resulting
                // failure is posted, finds stopped set and shows no toast.
                process.destroy();
            }
        }
        // true also removes notification 1.
        stopForeground(true);
        super.onDestroy();
    }

    // Tapping the notification brings back ProcessActivity.
    private Notification buildNotification(boolean merge) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(this, ProcessActivity.class);
        intent.putExtra("action", "open_noti");
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With request code 0 and FLAG_UPDATE_CURRENT, every build reuses one PendingIntent
            // and only updates its extras.
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(merge ? R.string.merge_audio : R.string.convert))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * One input's audio, or the inputs joined in order, encoded as out_file's extension says. The
     * bitrate is output_option's, in kbps (mp3, m4a and aac).
     */
    private List<String> buildCommand(String[] inputFiles, String outFile, TrackTag outputOption) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.add("-hide_banner");
        // With -nostdin and -nostats, the merged output holds only the header text and the
        // progress blocks that execute parses.
        command.add("-nostdin");
        command.add("-nostats");
        // MergeAudioActivity creates out_file before the job starts.
        command.add("-y");
        // Writes key=value lines to stdout, each block ending in a progress= line.
        command.add("-progress");
        command.add("pipe:1");
        // Inputs are numbered by their order here, which is the index the filter uses.
        for (String inputFile : inputFiles) {
            command.add("-i");
            command.add(inputFile);
        }
        if (inputFiles.length > 1) {
            // Inputs of any rate and channel count are joined as 44.1 kHz stereo.
            StringBuilder filter = new StringBuilder();
            for (int i = 0; i < inputFiles.length; i++) {
                // For two inputs the filter reads
                // "[0:a:0]aformat=...[a0];[1:a:0]aformat=...[a1];[a0][a1]concat=n=2:v=0:a=1[out]".
                filter.append("[").append(i).append(":a:0]aformat=sample_rates=44100:channel_layouts=stereo[a").append(i).append("];");
            }
            for (int i = 0; i < inputFiles.length; i++) {
                filter.append("[a").append(i).append("]");
            }
            filter.append("concat=n=").append(inputFiles.length).append(":v=0:a=1[out]");
            command.add("-filter_complex");
            command.add(filter.toString());
            command.add("-map");
            command.add("[out]");
        } else {
            // Only the audio: a cover picture is left out.
            command.add("-map");
            // The first audio stream of input 0.
            command.add("0:a:0");
        }

        // Text after the last dot, lower-cased: "song.M4A" gives "m4a"; a name without a dot gives
        // the whole name and so falls to the mp3 case.
        String extension = outFile.substring(outFile.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        boolean hasBitrate = true;
        switch (extension) {
            case "m4a":
                command.add("-c:a");
                command.add("aac");
                command.add("-f");
                command.add("ipod");
                break;
            case "aac":
                command.add("-c:a");
                command.add("aac");
                command.add("-f");
                command.add("adts");
                break;
            case "wav":
                command.add("-c:a");
                command.add("pcm_s16le");
                command.add("-f");
                command.add("wav");
                // PCM and FLAC take no -b:a, so hasBitrate turns off for them.
                hasBitrate = false;
                break;
            case "flac":
                command.add("-c:a");
                command.add("flac");
                command.add("-f");
                command.add("flac");
                hasBitrate = false;
                break;
            default:
                // Every extension not listed above, mp3 included, is encoded as MP3.
                command.add("-c:a");
                command.add("libmp3lame");
                command.add("-f");
                command.add("mp3");
                // MP3 has no bitrate under 32 kbps at 32 kHz and above.
                if (outputOption != null && outputOption.getBitrate() > 0 && outputOption.getBitrate() < 32) {
                    command.add("-ar");
                    // For example a bitrate of 24 adds "-ar 22050" here and "-b:a 24k" below.
                    command.add("22050");
                }
                break;
        }
        // A null option or a bitrate of 0 leaves the bitrate to the encoder.
        if (hasBitrate && outputOption != null && outputOption.getBitrate() > 0) {
            command.add("-b:a");
            command.add(outputOption.getBitrate() + "k");
        }
        command.add(outFile);
        return command;
    }

    // On the worker thread. The input durations come before the first progress block.
    private void execute(String[] inputFiles, final String outFile, TrackTag outputOption) {
        Process ffmpeg;
        // Stays -1 unless waitFor returns, so an interrupted wait counts as a failure.
        int exitCode = -1;
        try {
            List<String> command = buildCommand(inputFiles, outFile, outputOption);
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // Merging stderr into stdout puts the Duration lines and the progress blocks in
                // the one stream read below, and no second pipe is left unread.
                ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
                process = ffmpeg;
            }
        } catch (Exception e) {
            // No ffmpeg, an unknown action, or an input or out_file missing from the intent.
            onFailed();
            return;
        }
        try {
            // ffmpeg reads nothing from stdin, so its end of the pipe is closed at once.
            ffmpeg.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
            // Sums all inputs, so a merge's total is the joined length; "Duration: 00:03:25.12"
            // adds 3 * 60 + 25.12 = 205.12.
            double totalSeconds = 0;
            double doneSeconds = 0;
            int duration = 0;
            boolean started = false;
            String line;
            // readLine gives null once ffmpeg exits or is killed.
            while ((line = reader.readLine()) != null) {
                Matcher matcher = DURATION_PATTERN.matcher(line);
                if (matcher.find()) {
                    totalSeconds += Integer.parseInt(matcher.group(1)) * 3600
                            + Integer.parseInt(matcher.group(2)) * 60
                            + Double.parseDouble(matcher.group(3));
                } else if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                    // Both keys hold microseconds; either is N/A before the first packet.
                    try {
                        // Both keys are 12 characters long; "out_time_us=61500000" gives 61.5 s,
                        // and a negative value gives 0.
                        doneSeconds = Math.max(0, Long.parseLong(line.substring(12).trim()) / 1000000.0d);
                    } catch (NumberFormatException e) {
                        // keeps the last value
                    }
                } else if (line.startsWith("progress=")) {
                    // Ends each progress block.
                    if (!started) {
                        // Every input header is printed before the first block, so the total is
                        // complete here; 205.12 + 180.6 = 385.72 rounds to 386 and is sent once.
                        duration = (int) Math.round(totalSeconds);
                        Intent startIntent = new Intent("start_progress");
                        startIntent.putExtra("duration", duration);
                        startIntent.putExtra("outpath", outFile);
                        broadcast(startIntent);
                        started = true;
                    }
                    Intent updateIntent = new Intent("update_progress");
                    // The duration is in whole seconds: progress stops there, at 100 %.
                    updateIntent.putExtra("current_progress", Math.min(doneSeconds, duration));
                    // Each update repeats the duration along with the current position.
                    updateIntent.putExtra("duration", duration);
                    broadcast(updateIntent);
                }
            }
        } catch (IOException e) {
            // The pipe closes when onDestroy destroys ffmpeg.
        }
        try {
            exitCode = ffmpeg.waitFor();
        } catch (InterruptedException e) {
            ffmpeg.destroy();
        }

        // Only exit code 0 counts as success. stopSelf is posted after finish_progress, so the
        // broadcast is sent before onDestroy sets stopped.
        if (exitCode == 0) {
            Intent finishIntent = new Intent("finish_progress");
            finishIntent.putExtra("outpath", outFile);
            broadcast(finishIntent);
            handler.post(new Runnable() {
                public void run() {
                    stopSelf();
                }
            });
        } else {
            onFailed();
        }
    }

    // From the main thread, unless the service is stopped by then.
    private void broadcast(final Intent intent) {
        // stopped is read on the main thread when the post runs, not when it is queued, so a
        // cancel drops broadcasts already waiting.
        handler.post(new Runnable() {
            public void run() {
                synchronized (ExecuteService.this) {
                    if (stopped) {
                        return;
                    }
                }
                // Only receivers holding PROGRESS_PERMISSION get the broadcast.
                sendBroadcast(intent, PROGRESS_PERMISSION);
            }
        });
    }

    // Unless the job was cancelled: a toast, and no finish_progress.
    private void onFailed() {
        // Cancelling also lands here, through the killed process; the stopped check keeps that
        // silent.
        handler.post(new Runnable() {
            public void run() {
                synchronized (ExecuteService.this) {
                    if (stopped) {
                        return;
                    }
                }
                // The notification goes before the toast, and stopSelf then ends the service.
                stopForeground(true);
                Toast.makeText(ExecuteService.this, getString(R.string.alert_title_failure), Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        });
    }
}
