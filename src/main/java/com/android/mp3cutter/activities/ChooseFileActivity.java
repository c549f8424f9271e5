/*
 * Lets the user pick an audio track to cut, either from a searchable and sortable list or from a
 * file picker, and sends the chosen track to MusicCutActivity. onCreate asks for storage
 * permissions, which leads to loadSongs running SongLoadTask off the main thread. Its result fills
 * both songs, the list the adapter shows, and allSongs, the full set that search, sorting, resume
 * and refresh rebuild songs from. The list given to the adapter is never reassigned, only cleared
 * and refilled in place before a notify. A successful result from the cut screen closes this
 * screen as well.
 */
package com.android.mp3cutter.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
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

import com.android.mp3cutter.AppPreferences;
import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.adapter.MergeAdapter;
import com.android.mp3cutter.callback.AudioItemListener;
import com.android.mp3cutter.callback.AudioListNamedListener;
import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.dialogs.SortDialog;
import com.android.mp3cutter.model.AudioTrack;
import com.android.picker.Picker.activities.OpenPicker;
import com.android.picker.Picker.PickerListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class ChooseFileActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private MergeAdapter adapter;
    /**
     * Bound to the adapter. Search, sorting, refresh, resume and loading all clear and refill this
     * same object, so the adapter never needs a new list.
     */
    private ArrayList<AudioTrack> songs = new ArrayList<>();
    /**
     * Full set of loaded tracks, which search filters and from which the unfiltered list is
     * rebuilt. A load only fills it while it is still empty, and a refresh merges new tracks into
     * it and drops tracks whose files are gone.
     */
    private ArrayList<AudioTrack> allSongs = new ArrayList<>();

    private EditText searchInput;
    private ImageView sortButton;
    /**
     * True while the search field replaces the toolbar. During that time, back closes the search
     * instead of leaving, and resume and refresh leave the shown matches alone.
     */
    private boolean searching = false;
    /**
     * Passed to MediaUtils.sortSongs whenever the full list is rebuilt. It starts as name order
     * and is replaced by whatever key the sort dialog reports.
     */
    private String sortKey = "sort_name";
    private MediaUtils sorter = new MediaUtils(this);
    private TextView titleView;
    private TextView emptyView;
    private ImageView folderIcon;

    /**
     * Builds a track for a file chosen in the picker from the file's own tags and attributes, with
     * the full path as its unique key. The display name keeps the leading slash: "/a/b/song.mp3"
     * gives "/song.mp3". Title and duration are null when the file lacks those tags.
     */
    private AudioTrack createSong(String filePath) {
        AudioTrack item = new AudioTrack();
        File file = new File(filePath);
        MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
        mediaMetadata.setDataSource(filePath);
        item.setTitle(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        item.setType(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        item.setDisplayName(filePath.substring(filePath.lastIndexOf("/")));
        item.setDuration(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        item.setDate(file.lastModified());
        item.setSize(file.length());
        item.setUniqueKey(filePath);
        // The catch is needed because release() declares IOException here. A failure to release is
        // ignored, and the built track is still returned.
        try {
            mediaMetadata.release();
        } catch (IOException e) {
        }
        return item;
    }

    // Returns the root of the removable storage, or null if none is found.
    private static String getSdCardPath(Context context) {
        // From API 23 on, the /storage listing decides, as in MediaUtils, without checking the
        // external files dirs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MediaUtils.getSdCardPath(context);
        }

        // Below API 23 the root comes from the app's external files dirs. The first entry not
        // under the primary storage path is cut to its first two path segments.
        final File internalSdcard = Environment.getExternalStorageDirectory();
        final File[] sdcards = ContextCompat.getExternalFilesDirs(context, null);
        // A single entry means no second volume is listed, so the method falls through to null.
        // Null entries, which stand for volumes that are not available, are skipped inside the
        // loop.
        if (sdcards.length > 1) {
            for (final File sdcard : sdcards) {
                if (sdcard != null && !sdcard.getAbsolutePath().contains(internalSdcard.getAbsolutePath())) {
                    String[] data = sdcard.getAbsolutePath().split("/");
                    // Example: "/storage/1234-5678/Android/data/pkg/files" splits into "",
                    // "storage", "1234-5678", … and gives "/storage/1234-5678".
                    return "/"+data[1]+"/"+data[2];
                }
            }
        }

        return null;
    }

    private void requestStoragePermissions() {
        // From Lollipop on, missing permissions are requested first and songs are loaded once
        // they are granted. Below it songs are loaded straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasReadPermission() || !hasWritePermission()) {
                // Both permissions are asked for together under request code 1, the code that
                // onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , 1);
            } else {
                loadSongs();
            }
        } else {
            loadSongs();
        }

    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(this.getBaseContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this.getBaseContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs a SongLoadTask and, when it finishes, replaces songs with the result. It then shows
     * either the list or the empty message with the folder icon, depending on whether any track
     * was found.
     */
    public void loadSongs() {
        SongLoadTask songLoadTask = new SongLoadTask(this, new SongListListener() {
            @Override
            public void updateSongs(ArrayList<AudioTrack> list) {
                super.updateSongs(list);
                songs.clear();
                songs.addAll(list);

                // allSongs takes the result only while empty, so a second load does not duplicate
                // its tracks.
                if (allSongs.size() == 0) {
                    allSongs.addAll(list);
                }
                adapter.notifyDataSetChanged();

                if (songs.size() == 0) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    folderIcon.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    folderIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The thread pool executor lets this scan run alongside other AsyncTasks, such as a
        // refresh, instead of queuing behind them.
        songLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when a list item opens MusicCutActivity, so a successful
        // cut there also closes this screen. Files opened from the picker use startActivity and
        // never come back here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Binds the views, starts the permission check (which may start a load at once), then creates
     * the adapter and wires the listeners. The load's callback runs on the main thread only after
     * onCreate returns, so the adapter exists by the time it is used.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.choose_file_activity);
        recyclerView = findViewById(R.id.recyclerviewMusic);
        searchInput = findViewById(R.id.etSearch);
        sortButton = findViewById(R.id.ivSort);
        titleView = findViewById(R.id.title);
        emptyView = findViewById(R.id.textNoItem);
        folderIcon = findViewById(R.id.iconFolder);

        requestStoragePermissions();

        titleView.setText(getResources().getString(R.string.pick_a_file));

        // The adapter shares the songs list, so each in-place change below only needs a notify.
        adapter = new MergeAdapter(songs, getBaseContext());
        adapter.setListener(new AudioItemListener() {
            @Override
            public void onAudioItem(AudioTrack item) {
                Intent intent = new Intent(getBaseContext(), MusicCutActivity.class);
                // The track travels as the "selected_song" extra. Request code 1 lets
                // onActivityResult close this screen after a successful cut.
                intent.putExtra("selected_song", item);
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While searching, back restores the full sorted list, hides the search field and
                // keyboard, and shows the toolbar again. Otherwise it leaves the screen.
                if(searching) {
                    songs.clear();
                    songs.addAll(sorter.sortSongs(allSongs, sortKey));
                    adapter.notifyDataSetChanged();
                    searching = false;
                    searchInput.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
                    findViewById(R.id.ivFolder).setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Clearing the text fires onTextChanged with empty text, which refills songs
                    // from allSongs in the same sort order once more.
                    searchInput.setText("");
                } else {
                    onBackPressed();
                }

            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the shown list and the current key. Its listener reports the
                // sorted list and the chosen key.
                SortDialog sortingDialog = new SortDialog(ChooseFileActivity.this, songs, sortKey);
                sortingDialog.show();

                Window window = sortingDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // The dialog is pinned to the top of the window, and the dim-behind flag is
                // cleared so the list behind it is not darkened.
                wlp.gravity = Gravity.TOP;
                wlp.flags &= 1;
                wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);

                sortingDialog.setSortListener(new AudioListNamedListener() {
                    @Override
                    public void onAudioListNamed(ArrayList<AudioTrack> sortedSongs, String sortType) {
                        songs.clear();
                        songs.addAll(sortedSongs);
                        adapter.notifyDataSetChanged();
                        // Saving the key means resume, refresh and clearing the search all reapply
                        // this order.
                        sortKey = sortType;
                    }
                });

            }
        });

        // The toolbar folder button and the empty-state folder icon share one listener that opens
        // the file picker.
        findViewById(R.id.ivFolder).setOnClickListener(folderClickListener);
        folderIcon.setOnClickListener(folderClickListener);
        findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search mode swaps the toolbar for the search field, sets searching and asks for
                // the soft keyboard. The list itself is unchanged until text is typed.
                searchInput.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.ivSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivFolder).setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                searching = true;

                searchInput.requestFocus(View.FOCUS_LEFT);
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imgr != null) {
                    imgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<AudioTrack> result = new ArrayList<>();
                // Empty text restores every track in allSongs in the current sort order.
                if (s.length() == 0) {
                    songs.clear();
                    result = sorter.sortSongs(allSongs, sortKey);
                    songs.addAll(result);
                } else {
                    // Match on the title when present, otherwise on the display name
                    for (AudioTrack song : allSongs) {
                        if (song.getTitle() != null) {
                            // Matching is a case-insensitive substring test: typing "lo" keeps a
                            // title "Hello". Matches keep the order of allSongs, not the sortKey
                            // order.
                            if (song.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                                result.add(song);
                            }
                        } else {
                            if (song.getDisplayName().toLowerCase().contains(s.toString().toLowerCase())) {
                                result.add(song);
                            }
                        }
                    }
                    songs.clear();
                    songs.addAll(result);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh uses MediaUtils.LoadSongsTask instead of SongLoadTask. Its result is
                // merged into allSongs instead of replacing it.
                MediaUtils.LoadSongsTask loadSongsTask = new MediaUtils.LoadSongsTask(ChooseFileActivity.this, new SongListListener() {
                    @Override
                    public void updateSongs(ArrayList<AudioTrack> result) {
                        super.updateSongs(result);
                        // While a search is shown, both lists are left untouched, but the spinner
                        // is still stopped below.
                        if (!searching) {
                            songs.clear();
                            for (AudioTrack song : result) {
                                // containsTrack decides what counts as a duplicate, so tracks
                                // already held are not added twice.
                                if (!song.containsTrack(allSongs)) {
                                    allSongs.add(song);
                                }
                            }

                            // Drop tracks whose files no longer exist
                            ArrayList<AudioTrack> validSongs = new ArrayList<>();
                            for (AudioTrack audioTrack : allSongs) {
                                File file = new File(audioTrack.getUniqueKey());
                                if (file.exists()) {
                                    validSongs.add(audioTrack);
                                }
                            }
                            allSongs.clear();
                            allSongs.addAll(validSongs);
                            // After the merge and the existence check, the shown list is rebuilt
                            // from allSongs in the current sort order.
                            ArrayList<AudioTrack> sortedSongs = sorter.sortSongs(allSongs, sortKey);
                            songs.addAll(sortedSongs);
                            adapter.notifyDataSetChanged();
                            // Visibility is chosen from the size of the refresh result, not from
                            // the merged list.
                            if (result.size() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                emptyView.setVisibility(View.VISIBLE);
                                folderIcon.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.INVISIBLE);
                                folderIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Runs on every refresh, whether or not the lists were changed, so the
                        // spinner always stops.
                        swipeLayout.setRefreshing(false);
                    }
                });
                loadSongsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this
                .getBaseContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens the picker at a folder under external storage. As a field, it is set when the activity
     * is constructed, so it is ready before onCreate attaches it, even though it is declared
     * further down.
     */
    private View.OnClickListener folderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OpenPicker.open(ChooseFileActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter", new PickerListener() {
                @Override
                public void onFileSelected(String path) {
                    super.onFileSelected(path);
                    // error becomes 1 when setDataSource throws, for example on a file it cannot
                    // read. release runs only when opening succeeded.
                    int error = 0;
                    MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
                    try {
                        mediaMetadata.setDataSource(path);
                        mediaMetadata.release();
                    } catch (Exception e) {
                        error = 1;
                    }

                    // A readable file is accepted unless its path ends in ".flac". It opens
                    // through startActivity with no request code, so coming back leaves this
                    // screen open.
                    if (error == 0 && !path.endsWith(".flac")) {
                        Intent selectedFileIntent = new Intent(getBaseContext(), MusicCutActivity.class);
                        selectedFileIntent.putExtra("selected_song", createSong(path));
                        startActivity(selectedFileIntent);
                    } else {
                        Toast.makeText(ChooseFileActivity.this, getResources().getString(R.string.cant_handle_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the one sent by requestStoragePermissions, is handled.
        switch (requestCode) {
            case 1:
                // Only the first result, READ_EXTERNAL_STORAGE, decides whether songs are loaded.
                // An interrupted request gives no results and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Loading is skipped when tracks are already shown, so a grant that follows an
                    // earlier load does not start a second scan.
                    if (songs.size() == 0) {
                        loadSongs();
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A refusal leaves the list as it was and shows a warning whose only button
                    // closes it.
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.permission_warning)).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                        }
                    }).create().show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the visible list to all songs in the current sort order, including after
        // returning from another screen. A search in progress keeps its matches.
        if (!searching) {
            songs.clear();
            songs.addAll(sorter.sortSongs(allSongs, sortKey));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * AsyncTask that scans for audio tracks in the background and hands them to a SongListListener
     * on the main thread. doInBackground forwards to loadInBackground and scanSongs. onPostExecute
     * forwards to deliverResult, which calls the listener and then dismisses the progress dialog
     * shown in onPreExecute. As an inner class, it reaches the activity through
     * ChooseFileActivity.this when looking up the removable storage root.
     */
    public class SongLoadTask extends AsyncTask {
        SongListListener listener;
        Context context;
        /**
         * Built from the given context in the constructor, shown before the scan starts and
         * dismissed after the result is delivered.
         */
        public ProgressDialog progressDialog;

        public SongLoadTask(Context context, SongListListener listener) {
            this.listener = listener;
            this.context = context;
            progressDialog = new ProgressDialog(context);
        }

        // On Lollipop and later, reads st_atime through libcore's lstat via reflection
        long getLastAccessTime(File file) {
            // st_atime is in seconds, so it is returned in milliseconds, the unit of
            // lastModified() on the other branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Libcore.os is static, so get(null) reads it. lstat on that object returns a
                    // structure whose st_atime field is read next.
                    Field osField = Class.forName("libcore.io.Libcore").getDeclaredField("os");
                    if (!osField.isAccessible()) {
                        osField.setAccessible(true);
                    }
                    Object o = osField.get(null);
                    java.lang.reflect.Method lstat = o.getClass().getMethod("lstat", String.class);
                    Object stat = lstat.invoke(o, file.getAbsolutePath());
                    Field atime = stat.getClass().getDeclaredField("st_atime");
                    if (!atime.isAccessible()) {
                        atime.setAccessible(true);
                    }
                    // Example: an st_atime of 90 gives 90000.
                    return atime.getLong(stat) * 1000;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                // Any of the caught reflection failures is logged and gives 0, so that track's
                // date becomes 0.
                return 0;
            } else {
                return file.lastModified();
            }
        }

        /**
         * Builds the track list from two sources. The first is media store music rows whose paths
         * pass a folder and extension filter. The second is every file the retriever can open in a
         * fixed subfolder of external storage, used only when the chosen folder is that subfolder
         * or the storage root. The combined list is sorted with compareTracks.
         */
        ArrayList<AudioTrack> scanSongs() {
            ArrayList<AudioTrack> items = new ArrayList<>();
            AppPreferences.INSTANCE.init(context);
            // default_folder_pre is the folder filter and defaults to the storage root. sdcard_pre
            // switches to the removable-storage rules.
            String dirPath = AppPreferences.INSTANCE.getString("default_folder_pre", Environment.getExternalStorageDirectory().getAbsolutePath());
            boolean isSDCardSong = AppPreferences.INSTANCE.getBoolean("sdcard_pre", false);

            // Only rows flagged as music are returned, ordered by title. That order is later
            // replaced by the compareTracks sort.
            Cursor songCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                    null,
                    MediaStore.Audio.AudioColumns.TITLE + " ASC");

            if (songCursor != null) {
                if (songCursor.getCount() > 0) {
                    while (songCursor.moveToNext()) {
                        String trackPath = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        AudioTrack track = new AudioTrack();
                        String displayName = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        String duration = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        Random rnd = new Random();
                        // Each track gets a random opaque colour.
                        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

                        long itemLastAccessTime = 0;
                        // With sdcard_pre set, .mp3, .wav and .amr are accepted and the date is
                        // lastModified(). Otherwise .mp3, .wav and .m4a are accepted and the date
                        // comes from getLastAccessTime.
                        if (isSDCardSong) {
                            // Looked up again for each row, through the activity instead of the
                            // task's own context.
                            String sdCardPath = ChooseFileActivity.getSdCardPath(ChooseFileActivity.this);
                            boolean isMusic = false;
                            // The suffix tests are case-sensitive, so "song.MP3" is skipped.
                            if (trackPath.endsWith(".mp3") || trackPath.endsWith(".wav") || trackPath.endsWith(".amr")) {
                                isMusic = true;
                            }

                            // A track passes if its path contains either the chosen folder or the
                            // removable volume root, if there is one.
                            if (isMusic && (trackPath.contains(dirPath) || (sdCardPath != null && trackPath.contains(sdCardPath)))) {
                                int error = 0;
                                // A file that MediaMetadataRetriever cannot open is skipped with
                                // continue and never reaches items.
                                MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
                                try {
                                    mediaMetadata.setDataSource(trackPath);
                                    mediaMetadata.release();
                                } catch (Exception e) {
                                    error = 1;
                                }
                                if (error == 0) {
                                    track.setColor(color);
                                    track.setDuration(duration);
                                    track.setUniqueKey(trackPath);
                                    track.setDisplayName(displayName);
                                    File file = new File(trackPath);
                                    itemLastAccessTime = file.lastModified();
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            boolean isMusic = false;
                            if (trackPath.endsWith(".mp3") || trackPath.endsWith(".wav") || trackPath.endsWith(".m4a")) {
                                isMusic = true;
                            }

                            // This is a containment test, not a prefix test: with dirPath
                            // "/storage/emulated/0", any path that holds that text passes.
                            if (isMusic && (trackPath.contains(dirPath))) {
                                int error = 0;
                                MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
                                try {
                                    mediaMetadata.setDataSource(trackPath);
                                    mediaMetadata.release();
                                } catch (Exception e) {
                                    error = 1;
                                }
                                if (error == 0) {
                                    track.setColor(color);
                                    track.setDuration(duration);
                                    track.setUniqueKey(trackPath);
                                    track.setDisplayName(displayName);
                                    itemLastAccessTime = getLastAccessTime(new File(trackPath));

                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        // Only tracks that passed every check reach here. Title, size and MIME
                        // type come from the cursor row, not from the file.
                        track.setDate(itemLastAccessTime);

                        track.setTitle(songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                        // The SIZE column is read as text and parsed as an int.
                        track.setSize(Integer.parseInt(songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.SIZE))));
                        track.setType(songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));

                        items.add(track);
                    }
                }
                // Closed only when non-null. A null cursor contributes no media store tracks, and
                // the folder scan below still runs.
                songCursor.close();
            }
            File appMP3Folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Zing MP3");
            // The folder scan runs only when the folder preference is the storage root or exactly
            // this subfolder.
            if (dirPath.equals(appMP3Folder.getAbsolutePath()) || dirPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                File[] audioFiles = appMP3Folder.listFiles();
                // One retriever is reused for every file and released once after the loop.
                // listFiles returns null when the folder is missing, which skips the loop.
                MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
                if(audioFiles != null) {
                    for (File audioFile : audioFiles) {
                        int error = 0;
                        try {
                            // Files the retriever cannot open are skipped. A file that fails keeps
                            // no tags from an earlier file, because no track is built for it.
                            mediaMetadata.setDataSource(audioFile.getAbsolutePath());
                        } catch (Exception e) {
                            error=1;
                        }
                        if (error == 0) {
                            AudioTrack track = new AudioTrack();
                            Random rnd = new Random();
                            track.setColor(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
                            String title = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            String duration = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String path = audioFile.getAbsolutePath();
                            track.setTitle(title);
                            track.setDuration(duration);
                            track.setUniqueKey(path);
                            track.setSize(audioFile.length());
                            // Drops the directory and the extension. Example: ".../song.mp3"
                            // and ".../song.flac" give "song"; a name without a dot stays whole.
                            int dot = audioFile.getName().contains(".") ? path.lastIndexOf(".") : path.length();
                            track.setDisplayName(path.substring(path.lastIndexOf("/")+1, dot));
                            // Keeps the extension with its dot, e.g. ".mp3" (empty without one),
                            // and stores it as the type.
                            track.setType(path.substring(dot));
                            // Dates from this folder always come from getLastAccessTime, whatever
                            // sdcard_pre says.
                            track.setDate(getLastAccessTime(audioFile));
                            items.add(track);
                        }
                    }
                }
                try {
                    mediaMetadata.release();
                } catch (IOException e) {
                }
            }

            // Elements are cast back to AudioTrack before comparing. Collections.sort keeps equal
            // names in their existing order.
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareTracks((AudioTrack) o1, (AudioTrack) o2);
                }
            });

            return items;
        }

        protected ArrayList<AudioTrack> loadInBackground(Void... params) {
            return scanSongs();
        }

        // Orders by title, falling back to the display name where a title is empty
        private int compareTracks(AudioTrack first, AudioTrack second) {
            String firstName, secondName;
            // With both titles present, titles are compared case-insensitively: "abc" sorts before
            // "Abd".
            if (!TextUtils.isEmpty(first.getTitle()) && !TextUtils.isEmpty(second.getTitle())) {
                firstName = first.getTitle().toLowerCase();
                secondName = second.getTitle();
            } else if ((!TextUtils.isEmpty(first.getTitle()) && TextUtils.isEmpty(second.getTitle())) || (TextUtils.isEmpty(first.getTitle()) && TextUtils.isEmpty(second.getTitle()))) {
                String name = (!TextUtils.isEmpty(first.getTitle()) && TextUtils.isEmpty(second.getTitle())) ? first.getTitle() : first.getDisplayName();
                firstName = name.toLowerCase();
                secondName = second.getDisplayName();
            } else {
                // Reached only when first has no title and second has one.
                firstName = first.getDisplayName().toLowerCase();
                secondName = second.getTitle();
            }

            // Only the second name is lowercased here, since each branch already lowercased the
            // first.
            return firstName.compareTo(secondName.toLowerCase());
        }

        /**
         * Runs on the main thread, so the listener may touch views. The listener is called before
         * the dialog is dismissed, so a listener that throws leaves the dialog showing.
         */
        protected void deliverResult(ArrayList<AudioTrack> audioTracks) {
            super.onPostExecute(audioTracks);
            this.listener.updateSongs(audioTracks);
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Object[] from executeOnExecutor is cast to Void[]. loadSongs passes an empty
            // Void[], so the cast holds for that caller.
            return this.loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The raw result is cast back to the list scanSongs built.
            this.deliverResult((ArrayList) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called executeOnExecutor, before the scan starts, so the
            // dialog is up while the scan runs.
            progressDialog.show();
        }
    }

}
