/*
 * Shows the progress of an audio job run by ExecuteService and, unless launched with the open_noti
 * action, starts that job itself from the launch extras. onCreate registers ProgressReceiver for
 * the start_progress, update_progress and finish_progress broadcasts, then passes the input,
 * output and TrackTag extras for a convert_audio or merge_adio job on to the service. The receiver
 * sets the bar scale and updates the bar and percent text. On finish_progress it returns the
 * output path as the activity result, stops the service, opens DoneActivity and finishes. Back and
 * the cancel text show a dialog whose positive choice leaves the service running and whose
 * negative choice stops it.
 */
package com.android.mp3cutter.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.R;
import com.android.mp3cutter.model.TrackTag;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

import java.io.File;

public class ProcessActivity extends AppCompatActivity {

    /**
     * Foreground flag: the constructor, onStart, onRestart and onResume set it true; onPause and
     * onStop set it false.
     */
    boolean visible;
    private TextView progressPercentView;
    private TextView cancelView;
    private CircleProgressbar progressBar;
    /**
     * Total length from the start_progress broadcast; it stays 0 until that broadcast arrives.
     */
    private int duration;
    /**
     * Output file from the outpath extra of start_progress or finish_progress; it is null before
     * either broadcast arrives.
     */
    private File outputFile;
    private ProgressReceiver progressReceiver;
    /**
     * Built only for convert_audio and merge_adio launches; it stays null for any other action.
     */
    private Intent serviceIntent;
    /**
     * The launch action extra decides whether onCreate starts ExecuteService; it must be present,
     * because onCreate calls equals on it.
     */
    private String action;

    public ProcessActivity() {
        this.outputFile = null;
        this.visible = true;
    }

    /**
     * Closes the screen without stopping ExecuteService, so the job keeps running.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * this may run at most once per instance.
     */
    private void closeActivity() {
        unregisterReceiver(this.progressReceiver);
        this.action.equals("open_noti");
        finish();
    }

    /**
     * Replaces the default back action with a confirmation dialog; the cancel text opens the same
     * dialog.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.progress_activity_warning)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            // Positive choice: close the screen and leave the service working in the background.
            public void onClick(DialogInterface dialog, int which) {
                ProcessActivity.this.closeActivity();
            }
        }).setNegativeButton(getResources().getString(R.string.nope), new DialogInterface.OnClickListener() {
            // Negative choice: stop ExecuteService, detach the receiver, close the screen, and
            // cancel notification id 1 through NotificationManager.
            public void onClick(DialogInterface dialog, int which) {
                ProcessActivity.this.stopService(new Intent(ProcessActivity.this.getBaseContext(), ExecuteService.class));
                ProcessActivity.this.unregisterReceiver(ProcessActivity.this.progressReceiver);
                ProcessActivity.this.finish();
                ((NotificationManager) ProcessActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
            }
        }).create().show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_progress_dialog);
        this.progressPercentView = (TextView) findViewById(R.id.progressPercent);
        this.cancelView = (TextView) findViewById(R.id.tvCancel);
        this.progressBar = (CircleProgressbar) findViewById(R.id.circlePb);
        this.progressReceiver = new ProgressReceiver();
        IntentFilter intentFilter = new IntentFilter("update_progress");
        intentFilter.addAction("start_progress");
        intentFilter.addAction("finish_progress");
        // The receiver is registered before the service is started below, so the first broadcasts
        // of a new job always find it. The permission argument limits delivery to senders that
        // hold ExecuteService.PROGRESS_PERMISSION.
        registerReceiver(this.progressReceiver, intentFilter, ExecuteService.PROGRESS_PERMISSION, null);
        String outputPath;
        Intent intent = getIntent();
        this.action = intent.getStringExtra("action");
        // With open_noti nothing is started; the screen only listens for broadcasts.
        if (!this.action.equals("open_noti")) {
            // All extras are read whatever the action; missing ones come back null, and only those
            // the chosen action needs are passed on.
            TrackTag outputOption = (TrackTag) intent.getSerializableExtra("output_option");
            outputPath = intent.getStringExtra("out_file");
            String[] inputFiles = intent.getStringArrayExtra("list_input_file");
            String inputFile = intent.getStringExtra("input_file");
            this.serviceIntent = new Intent(getBaseContext(), ExecuteService.class);
            int actionIndex = -1;
            // A string switch: hashCode picks the case and equals confirms it, because different
            // strings can share a hash. For any other action actionIndex stays -1 and no service
            // is started.
            switch (this.action.hashCode()) {
                case -2011968950:
                    if (this.action.equals("convert_audio")) {
                        actionIndex = 0;
                    }
                    break;
                case -1091660752:
                    if (this.action.equals("merge_adio")) {
                        actionIndex = 1;
                    }
                    break;
            }
            switch (actionIndex) {
                // Convert takes one input_file together with the output path and options.
                case 0:
                    this.serviceIntent.putExtra("out_file", outputPath);
                    this.serviceIntent.putExtra("input_file", inputFile);
                    this.serviceIntent.putExtra("output_option", outputOption);
                    this.serviceIntent.putExtra("action", "convert_audio");
                    startService(this.serviceIntent);
                    break;
                // Merge takes the list_input_file array in place of a single input.
                case 1:
                    this.serviceIntent.putExtra("list_input_file", inputFiles);
                    this.serviceIntent.putExtra("out_file", outputPath);
                    this.serviceIntent.putExtra("output_option", outputOption);
                    this.serviceIntent.putExtra("action", "merge_adio");
                    startService(this.serviceIntent);
                    break;
            }
        }
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProcessActivity.this.onBackPressed();
            }
        });
        // The run-in-background text closes the screen and leaves the service working.
        findViewById(R.id.tvRunBackground).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProcessActivity.this.closeActivity();
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        this.visible = false;
        super.onPause();
    }

    protected void onRestart() {
        this.visible = true;
        super.onRestart();
    }

    protected void onResume() {
        this.visible = true;
        super.onResume();
    }

    protected void onStart() {
        this.visible = true;
        super.onStart();
    }

    protected void onStop() {
        this.visible = false;
        super.onStop();
    }

    /**
     * Turns ExecuteService broadcasts into UI updates. It is registered without a handler, so it
     * runs on the main thread and may change views directly.
     */
    class ProgressReceiver extends BroadcastReceiver {
        ProgressReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent.getAction() != null) {
                String action = intent.getAction();
                int actionIndex = -1;
                // The same hash-then-equals string switch; an unknown action reaches default and
                // does nothing.
                switch (action.hashCode()) {
                    case -2499495:
                        if (action.equals("finish_progress")) {
                            actionIndex = 2;
                        }
                        break;
                    case 1026096490:
                        if (action.equals("start_progress")) {
                            actionIndex = 0;
                        }
                        break;
                    case -1709011741:
                        if (action.equals("update_progress")) {
                            actionIndex = 1;
                        }
                        break;
                }
                double currentProgress;
                switch (actionIndex) {
                    case 0:
                        // start_progress fixes the bar scale to the job length. The outpath extra
                        // must be present, since new File(null) throws NullPointerException.
                        ProcessActivity.this.duration = intent.getIntExtra("duration", 0);
                        ProcessActivity.this.progressBar.setMaxProgress(ProcessActivity.this.duration);
                        ProcessActivity.this.outputFile = new File(intent.getStringExtra("outpath"));
                        return;
                    case 1:
                        // The percent uses floating-point division before truncation: 45.0 of a
                        // duration of 180 gives 45 / 180 * 100 = 25.0, shown as "25 %", and the
                        // bar gets progress 45 out of a max of 180.
                        currentProgress = intent.getDoubleExtra("current_progress", 0.0d);
                        int duration = intent.getIntExtra("duration", 0);
                        ProcessActivity.this.progressPercentView.setText(String.valueOf((int) (currentProgress / duration * 100.0d)) + " %");
                        // The max is reset on every update, so a screen opened with open_noti
                        // after start_progress was sent still scales correctly.
                        ProcessActivity.this.progressBar.setMaxProgress(duration);
                        ProcessActivity.this.progressBar.setProgress((float) currentProgress);
                        return;
                    case 2:
                        // On finish_progress, this outpath replaces any path set by start_progress
                        // and becomes the activity result.
                        ProcessActivity.this.outputFile = new File(intent.getStringExtra("outpath"));
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("outpath", ProcessActivity.this.outputFile.getAbsolutePath());
                        // The result carries the final output path.
                        ProcessActivity.this.setResult(RESULT_OK, resultIntent);
                        // The service is stopped and DoneActivity is shown with the output path
                        // before this screen finishes.
                        ProcessActivity.this.stopService(new Intent(ProcessActivity.this.getBaseContext(), ExecuteService.class));
                        DoneActivity.launch(ProcessActivity.this.getBaseContext(), null, ProcessActivity.this.outputFile.getAbsolutePath());
                        ProcessActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
