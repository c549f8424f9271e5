/*
 * Lists the device's audio tracks, lets the user search, sort or refresh them or pick a file from
 * a folder, and turns the chosen track plus a SaveDialog's output settings into a "convert_audio"
 * request for ProcessActivity. allFiles holds the full track list. visibleFiles is the list handed
 * to FileAdapter, and search, sort, refresh and resume all clear and refill it in place before
 * notifying the adapter. A new request starts only while ExecuteService is not running. Completion
 * comes back either as RESULT_OK from ProcessActivity or as a "finish_progress" broadcast. Either
 * path opens DoneActivity with the output path when isActive is set, and finishes this screen.
 */
package com.android.mp3cutter.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.adapter.FileAdapter;
import com.android.mp3cutter.callback.AudioListNamedListener;
import com.android.mp3cutter.callback.IntListener;
import com.android.mp3cutter.callback.OutputListener;
import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.dialogs.SaveDialog;
import com.android.mp3cutter.dialogs.SortDialog;
import com.android.mp3cutter.model.AudioTrack;
import com.android.mp3cutter.model.TrackTag;
import com.android.picker.Picker.FilePickListener;
import com.android.picker.Picker.activities.OpenPicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * convert audio to other
 *
 */
public class ConvertActivity extends AppCompatActivity {


    RecyclerView songList;
    FileAdapter adapter;
    private TextView emptyText;
    private EditText searchBox;
    private ImageView sortButton;
    private ImageView folderButton;
    private TextView titleView;
    private FinishReceiver receiver;
    /**
     * Rows shown by the adapter; every method here clears and refills this same list object, then
     * calls adapter.notifyDataSetChanged().
     */
    ArrayList<AudioTrack> visibleFiles = new ArrayList<>();
    /**
     * Position in visibleFiles of the checked row, or -1 before any row is tapped; it is read
     * again when the SaveDialog reports its output.
     */
    private int selectedIndex = -1;
    /**
     * Sort key passed to sorter.sortSongs whenever the list is rebuilt; it starts as "sort_name"
     * and is replaced by the key SortDialog reports.
     */
    private String sortKey = "sort_name";
    /**
     * Full track list. The first load fills it only while it is empty, refresh merges new tracks
     * into it and drops missing files, and search always filters from it.
     */
    ArrayList<AudioTrack> allFiles = new ArrayList<>();
    /**
     * True while the search box is open; refresh and resume leave visibleFiles alone while it is
     * set, so the filtered rows stay.
     */
    private boolean searching = false;
    /**
     * Used here only for sortSongs.
     */
    private MediaUtils sorter = new MediaUtils(getBaseContext());
    /**
     * Set true by onStart, onRestart and onResume and false by onPause, onStop and onDestroy; it
     * gates every DoneActivity launch.
     */
    public boolean isActive = true;


    /**
     * Scans every service ActivityManager reports (Integer.MAX_VALUE puts no cap on the list) and
     * compares class names, returning true at the first match; used to refuse a second conversion
     * while ExecuteService runs.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * open folder to select audio file
     */
    private View.OnClickListener openFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens in the "MP3 Cutter" folder under external storage. The picked path
            // is probed with MediaMetadataRetriever, and a setDataSource failure counts as a file
            // the app cannot handle.
            OpenPicker.open(ConvertActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter", new FilePickListener() {
                @Override
                public void onFilePicked(final String path) {
                    super.onFilePicked(path);
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    boolean invalid = false;
                    try {
                        retriever.setDataSource(path);
                    } catch (Exception ex) {
                        invalid = true;
                    }
                    if (invalid) {
                        Toast.makeText(ConvertActivity.this, getResources().getString(R.string.cant_handle_file), Toast.LENGTH_SHORT).show();
                    } else {

                        // The title may be null when the file has no title tag; unlike the
                        // list-row path, no display-name fallback is applied here.
                        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        final SaveDialog saveDialog = new SaveDialog(ConvertActivity.this, title, "Convert");
                        saveDialog.show();
                        saveDialog.setSaveListener(new OutputListener() {
                            @Override
                            public void onOutput(TrackTag trackTag, String outFile) {
                                // The extras carry the dialog's outputPath and outputOption fields
                                // plus the picked path; request code 1 ties the result to
                                // onActivityResult.
                                String outpath = saveDialog.outputPath;
                                Intent intent = new Intent(getBaseContext(), ProcessActivity.class);
                                intent.putExtra("out_file", outpath);
                                intent.putExtra("input_file", path);
                                intent.putExtra("output_option", saveDialog.outputOption);
                                intent.putExtra("action", "convert_audio");

                                if (isServiceRunning(ExecuteService.class)) {
                                    Toast.makeText(ConvertActivity.this, ConvertActivity.this.getResources().getString(R.string.task_running), Toast.LENGTH_SHORT).show();
                                } else {
                                    startActivityForResult(intent, 1);
                                }
                            }
                        });
                    }
                    // Release runs on both the valid and the invalid branch. The save callback
                    // uses only path and the dialog, so releasing right after show() does not
                    // affect it.
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is handled whatever the request code; the output path comes back under the
        // "outpath" extra.
        if (resultCode == Activity.RESULT_OK) {

            final String outPath = data.getStringExtra("outpath");
            // isActive is read when the Runnable runs, 500 ms after posting, not when it is
            // posted; finish() below runs at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActive)
                        DoneActivity.launch(getBaseContext(), null, outPath);

                }
            }, 500);
            finish();
        }
    }

    /**
     * check permission and load audio files if granted
     */
    private void checkPermissions() {
        // From Lollipop on, if either storage permission is missing both are requested with code
        // 1, and loading waits for onRequestPermissionsResult; otherwise, or on older versions,
        // loading starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasReadPermission() || !hasWritePermission()) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
            } else {
                loadAudioFiles();
            }
        } else {
            loadAudioFiles();
        }
    }

    /**
     * whether the read external storage permission is granted
     */
    private boolean hasReadPermission() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * whether the write external storage permission is granted
     */
    private boolean hasWritePermission() {
        return (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Loads tracks with LoadSongsTask. The callback replaces visibleFiles with the loaded list as
     * returned, without applying sortKey, and fills allFiles only if it is still empty, so a
     * repeated load adds no duplicates to it.
     */
    public void loadAudioFiles() {
        MediaUtils.LoadSongsTask task = new MediaUtils.LoadSongsTask(this, new SongListListener() {
            @Override
            public void updateSongs(ArrayList<AudioTrack> files) {
                super.updateSongs(files);
                if (allFiles.size() == 0) {
                    allFiles.addAll(files);
                }
                visibleFiles.clear();
                visibleFiles.addAll(files);
                adapter.notifyDataSetChanged();
                // An empty result hides the list and shows the empty text and the folder button,
                // so a file can still be picked by hand.
                if (visibleFiles.size() == 0) {
                    songList.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    folderButton.setVisibility(View.VISIBLE);
                } else {
                    songList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.INVISIBLE);
                    folderButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        songList = (RecyclerView) findViewById(R.id.rvList);
        titleView = (TextView) findViewById(R.id.title);
        searchBox = (EditText) findViewById(R.id.etSearch);
        sortButton = (ImageView) findViewById(R.id.ivSort);
        emptyText = (TextView) findViewById(R.id.textNoItem);
        folderButton = (ImageView) findViewById(R.id.iconFolder);
        titleView.setText(getResources().getString(R.string.convert));

        // The receiver only accepts "finish_progress" broadcasts from senders holding
        // ExecuteService.PROGRESS_PERMISSION; onDestroy unregisters it.
        receiver = new FinishReceiver();
        IntentFilter intentFilter = new IntentFilter("finish_progress");
        registerReceiver(receiver, intentFilter, ExecuteService.PROGRESS_PERMISSION, null);
        checkPermissions();
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While searching, back closes the search instead of the screen. It restores the
                // full list in sortKey order, brings back the toolbar icons, hides the keyboard
                // and clears the query.
                if (searching) {
                    visibleFiles.clear();
                    visibleFiles.addAll(sorter.sortSongs(allFiles, sortKey));
                    adapter.notifyDataSetChanged();
                    searching = false;
                    searchBox.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivFolder).setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchBox.setText("");

                } else {
                    ConvertActivity.this.onBackPressed();
                }
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current rows and sort key. After show(), its window is moved
                // to the top, 50 pixels down, and dimming is removed so the list stays visible
                // behind it.
                final SortDialog sortDialog = new SortDialog(ConvertActivity.this, visibleFiles, sortKey);
                sortDialog.show();

                Window window = sortDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.gravity = Gravity.TOP;
                wlp.y = 50;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);
                sortDialog.setSortListener(new AudioListNamedListener() {
                    @Override
                    public void onAudioListNamed(ArrayList<AudioTrack> audios, String sortKey) {
                        visibleFiles.clear();
                        visibleFiles.addAll(audios);
                        adapter.notifyDataSetChanged();
                        ConvertActivity.this.sortKey = sortKey;
                    }
                });
            }
        });
        // The toolbar folder icon and the empty-state folder button share one picker listener.
        findViewById(R.id.ivFolder).setOnClickListener(openFolderListener);
        folderButton.setOnClickListener(openFolderListener);
        findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search hides the sort, search, folder and title views and shows the
                // keyboard; searching stays true until back is pressed.
                searchBox.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.ivSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivFolder).setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                searching = true;
                searchBox.requestFocus(View.FOCUS_LEFT);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test on the title, or on the display
                // name when the title is null. For example, the query "ro" matches the title "Rock
                // Song" because both sides are lowercased. Filtering always starts from allFiles,
                // so deleting characters widens the result again. An empty query restores allFiles
                // in its own order.
                ArrayList<AudioTrack> audios = new ArrayList<>();
                if (s.length() == 0) {
                    visibleFiles.clear();
                    visibleFiles.addAll(allFiles);
                } else {
                    visibleFiles.clear();
                    for (AudioTrack audio : allFiles) {
                        if (audio.getTitle() != null) {
                            if (audio.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                                audios.add(audio);
                            }
                        } else if (audio.getDisplayName().toLowerCase().contains(s.toString().toLowerCase())) {
                            audios.add(audio);
                        }
                    }
                    visibleFiles.addAll(audios);

                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter is built on visibleFiles itself, which is why every update above mutates
        // that list instead of assigning a new one.
        adapter = new FileAdapter(visibleFiles, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        songList.setLayoutManager(linearLayoutManager);
        songList.setAdapter(adapter);
        adapter.setListener(new IntListener() {
            @Override
            public void onInt(int position) {
                // Uncheck every row first so at most one track is checked at a time. selectedIndex
                // is a position in visibleFiles, which search, sort and refresh rebuild.
                for (AudioTrack audio : visibleFiles) {
                    audio.setChecked(false);
                }
                visibleFiles.get(position).setChecked(true);
                selectedIndex = position;
                adapter.notifyDataSetChanged();
                String title;
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // getUniqueKey is used as the file path, both here and as input_file below. A file
                // it cannot read or parse ends in a toast, as a picked one does. When the file has
                // no title tag, its path is shown instead.
                try {
                    retriever.setDataSource(visibleFiles.get(selectedIndex).getUniqueKey());
                    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                } catch (Exception ex) {
                    Toast.makeText(ConvertActivity.this, getResources().getString(R.string.cant_handle_file), Toast.LENGTH_SHORT).show();
                    return;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (title == null) title = visibleFiles.get(selectedIndex).getDisplayName();
                final SaveDialog saveDialog = new SaveDialog(ConvertActivity.this, title, "Convert");
                saveDialog.show();
                saveDialog.setSaveListener(new OutputListener() {
                    @Override
                    public void onOutput(TrackTag trackTag, String outFile) {


                        // Before starting ProcessActivity, the running-service check keeps a
                        // second conversion from starting while ExecuteService is busy.
                        if (selectedIndex != -1) {
                            String outpath = saveDialog.outputPath;
                            Intent intent = new Intent(getBaseContext(), ProcessActivity.class);
                            intent.putExtra("out_file", outpath);
                            // The input path is read from visibleFiles at the moment the dialog
                            // reports output, at index selectedIndex.
                            intent.putExtra("input_file", visibleFiles.get(selectedIndex).getUniqueKey());
                            intent.putExtra("output_option", saveDialog.outputOption);
                            intent.putExtra("action", "convert_audio");
                            if (!isServiceRunning(ExecuteService.class)) {
                                startActivityForResult(intent, 1);
                            } else {
                                Toast.makeText(ConvertActivity.this, ConvertActivity.this.getResources().getString(R.string.task_running), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ConvertActivity.this, ConvertActivity.this.getResources().getString(R.string.warning_select_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Pull-to-refresh reloads the tracks. Outside search, it merges loaded tracks that
        // containsTrack does not find in allFiles, then keeps only tracks whose getUniqueKey path
        // still exists, sorts them with sortKey and refills visibleFiles. Example: with allFiles
        // {A, B}, a load of {B, C} and A's file deleted, the merge gives {A, B, C} and pruning
        // leaves {B, C}.
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MediaUtils.LoadSongsTask task = new MediaUtils.LoadSongsTask(ConvertActivity.this, new SongListListener() {
                    @Override
                    public void updateSongs(ArrayList<AudioTrack> files) {
                        super.updateSongs(files);
                        if (!searching) {
                            visibleFiles.clear();
                            for (AudioTrack audio : files) {
                                if (!audio.containsTrack(allFiles)) {
                                    allFiles.add(audio);
                                }
                            }
                            ArrayList<AudioTrack> updatedFiles = new ArrayList<>();
                            for (AudioTrack audio : allFiles) {
                                if (new File(audio.getUniqueKey()).exists()) {
                                    updatedFiles.add(audio);
                                }
                            }
                            allFiles.clear();
                            allFiles.addAll(updatedFiles);

                            ArrayList<AudioTrack> sortedFiles = sorter.sortSongs(allFiles, sortKey);
                            visibleFiles.addAll(sortedFiles);
                            adapter.notifyDataSetChanged();
                            // The empty state follows the size of the loaded list, not of the
                            // merged and pruned allFiles.
                            if (files.size() == 0) {
                                songList.setVisibility(View.INVISIBLE);
                                emptyText.setVisibility(View.VISIBLE);
                                folderButton.setVisibility(View.VISIBLE);
                            } else {
                                songList.setVisibility(View.VISIBLE);
                                folderButton.setVisibility(View.INVISIBLE);
                                emptyText.setVisibility(View.INVISIBLE);
                            }
                        }
                        // The spinner stops in both branches; during a search the loaded tracks
                        // are dropped and allFiles is left unchanged.
                        swipeLayout.setRefreshing(false);
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This unregisters the receiver registered in onCreate, so it must stay paired with that
        // call.
        unregisterReceiver(receiver);
        isActive = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Code 1 matches checkPermissions. Only grantResults[0], the read permission in
                // the requested order, is inspected. Tracks are loaded only if no rows are shown
                // yet; on denial a warning dialog appears and nothing is loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (visibleFiles.size() == 0) {
                        loadAudioFiles();
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConvertActivity.this);
                    builder.setMessage(getResources().getString(R.string.permission_warning)).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        isActive = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        isActive = true;
        super.onResume();
        // Each resume rebuilds visibleFiles from allFiles in the current sort order, unless a
        // search is open: its filtered list stays.
        if (!searching) {
            visibleFiles.clear();
            visibleFiles.addAll(sorter.sortSongs(allFiles, sortKey));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        isActive = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isActive = false;
        super.onStop();
    }

    /**
     * receives the finish broadcast of the processing service
     */
    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike onActivityResult, this path first stops ExecuteService and opens DoneActivity
            // at once, without a delay. It finishes the screen whether or not isActive allowed the
            // launch.
            if (intent.getAction() != null && intent.getAction().equals("finish_progress")) {
                final String outPath = intent.getStringExtra("outpath");
                stopService(new Intent(getBaseContext(), ExecuteService.class));
                if (isActive)
                    DoneActivity.launch(getBaseContext(), null, outPath);
                finish();
            }
        }
    }
}
