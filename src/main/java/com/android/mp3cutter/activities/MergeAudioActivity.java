/*
 * Lets the user pick audio tracks from a device song list or a file picker, review them on a
 * second page and send their paths to ProcessActivity to merge. Page 0 (songListView) shows the
 * loaded songs with search and sort, and page 1 (mergeListView) holds the tracks queued for
 * merging, where selection mode allows deleting them. isMergeMode records which page is showing
 * and changes how adds, the back button and the merge button behave. allSongs keeps the unfiltered
 * song list that search and sort read from, while songListView.items holds what is displayed. A
 * FinishReceiver listening for finish_progress stops ExecuteService, opens DoneActivity if the
 * screen is active, and closes this activity.
 */
package com.android.mp3cutter.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.ExecuteService;
import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.AudioListChangeListener;
import com.android.mp3cutter.callback.AudioListListener;
import com.android.mp3cutter.callback.AudioListNamedListener;
import com.android.mp3cutter.callback.OutputListener;
import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.adapter.MainPagerAdapter;
import com.android.mp3cutter.dialogs.SaveDialog;
import com.android.mp3cutter.dialogs.SortDialog;
import com.android.mp3cutter.fragment.MergeFragment;
import com.android.mp3cutter.fragment.MergeMusicFragment;
import com.android.mp3cutter.model.AudioTrack;
import com.android.mp3cutter.model.TrackTag;
import com.android.picker.Picker.FilePickListener;
import com.android.picker.Picker.activities.OpenPicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MergeAudioActivity extends AppCompatActivity {
    /**
     * Set true in onStart, onRestart and onResume and false in onPause, onStop and onDestroy;
     * FinishReceiver opens DoneActivity only while it is true.
     */
    public boolean isActive = true;
    /**
     * True while page 0 is showing, set by onPageSelected. It decides whether the merge button
     * moves to page 1 or starts the merge, and it is passed to addItem.
     */
    public boolean isMergeMode = true;
    /**
     * Set when the search field opens and cleared by back. While it is set, the song list change
     * listener does not rebuild the displayed items, so the current filter stays on screen.
     */
    private boolean isSearching = false;

    /**
     * Holds one of sort_date, sort_name, sort_size or sort_type. The sort dialog updates it, and
     * onResume and closing a search re-sort by it.
     */
    public String sortKey = "sort_name";
    /**
     * Search filters this list into songListView.items, so it has to keep every loaded track even
     * while the display shows only a subset.
     */
    public ArrayList<AudioTrack> allSongs = new ArrayList<>();

    /**
     * The label is a string resource followed by the merge list count, e.g. the done text plus (2)
     * on page 1 with two queued tracks.
     */
    public Button mergeButton;
    private TextView titleView;
    private ViewPager viewPager;
    private EditText searchField;
    public ImageView selectButton;
    private ImageView sortButton;
    private ImageView deleteButton;
    private ImageView addButton;
    private ImageView folderButton;
    private ImageView searchButton;

    private LinearLayout leftActions;
    private LinearLayout rightActions;

    /**
     * Registered in onCreate and again in onRestart, and unregistered in onStop, so it receives
     * broadcasts only while the activity is started.
     */
    private FinishReceiver finishReceiver;
    private IntentFilter finishFilter;

    /**
     * Page 1 fragment; its audioList order is the order in which paths are passed on for merging.
     */
    private MergeMusicFragment mergeListView;
    /**
     * Page 0 fragment; its items list is what the song list currently displays.
     */
    private MergeFragment songListView;

    /**
     * Used for sortSongs, which orders a list of tracks by sortKey when a search closes or the
     * song list changes.
     */
    private MediaUtils songSorter = new MediaUtils(getBaseContext());

    /**
     * Walks the services reported by ActivityManager and returns true when one has the given class
     * name. The merge launch uses it to refuse a new job while ExecuteService is still running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match is not missed because of
        // a cut-off list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a track from a file path. Readable files get their metadata; unreadable ones get
     * values taken from the path. In both cases the size holds the file length in bytes and the
     * unique key holds the full path.
     */
    public AudioTrack createAudioItem(String path) {
        AudioTrack track = new AudioTrack();

        File file = new File(path);
        // setDataSource throws for files the retriever cannot open; the catch turns that into
        // support = false rather than passing the error to the caller.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean support = true;
        try {
            retriever.setDataSource(path);
        } catch (Exception e) {
            support = false;
        }

        if (support) {
            track.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            track.setType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            // The display name is the text after the last slash, e.g. /music/a.mp3 gives a.mp3;
            // with no slash, lastIndexOf returns -1 and the whole path is kept.
            track.setDisplayName(path.substring(path.lastIndexOf("/") + 1));
            track.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // The date sort in onResume orders tracks by this date.
            track.setDate(file.lastModified());
        } else {
            track.setSelected(false);
            track.setTitle(path);
            // The type falls back to the extension including its dot, e.g. /music/a.mp3 gives
            // .mp3.
            track.setType(path.substring(path.lastIndexOf(".")));
            track.setDisplayName(path.substring(path.lastIndexOf("/") + 1));
            // Duration is stored as text, so the unreadable case stores a marker string in place
            // of a number.
            track.setDuration("unknow");
        }
        // The retriever is released on both branches, whether or not setDataSource succeeded.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        track.setSize(file.length());
        track.setUniqueKey(path);
        return track;
    }

    /**
     * ProcessActivity is started with startActivityForResult. When it reports RESULT_OK this
     * screen finishes; any other result leaves the user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Adds a track to the merge list and rewrites the count on the merge button. On page 0 the
     * delete button is hidden; on page 1 it is shown only when mergeListView already has a
     * selection.
     */
    public void addSong(AudioTrack song) {
        if (isMergeMode) {
            deleteButton.setVisibility(View.GONE);
        } else if (!isMergeMode && mergeListView.selectedList.size() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        }

        mergeListView.addItem(song, isMergeMode);
        // The count comes from audioList after the add, e.g. three queued tracks give the merge_n
        // text followed by (3).
        mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + mergeListView.audioList.size() + ")");
    }

    /**
     * Removes a track from the merge list and rewrites the count from audioList, always with the
     * merge_n label whichever page is showing.
     */
    public void removeSong(AudioTrack song) {
        mergeListView.removeItem(song, isMergeMode);
        mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + mergeListView.audioList.size() + ")");
    }

    /**
     * Delete acts only on the merge list on page 1, so this never shows the button on page 0.
     */
    public void showDeleteButton() {
        if (!isOnFirstPage()) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideDeleteButton() {
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Page 0 is the song list and page 1 is the merge list.
     */
    public boolean isOnFirstPage() {
        return viewPager.getCurrentItem() == 0;
    }

    /**
     * Loads device songs through MediaUtils.LoadSongsTask. updateSongs replaces the displayed
     * items, adds the tracks to allSongs and toggles the empty-state views.
     */
    public void loadSongs() {
        new MediaUtils.LoadSongsTask(this, new SongListListener() {
            @Override
            public void updateSongs(ArrayList<AudioTrack> tracks) {
                super.updateSongs(tracks);
                songListView.items.clear();
                songListView.items.addAll(tracks);
                // Unlike items, allSongs is appended to without being cleared first.
                allSongs.addAll(tracks);
                songListView.adapter.notifyDataSetChanged();

                // The empty state is judged on allSongs, the full list, not on the displayed
                // items.
                if (allSongs.size() == 0) {
                    songListView.emptyText.setVisibility(View.VISIBLE);
                    songListView.folderIcon.setVisibility(View.VISIBLE);
                } else {
                    songListView.emptyText.setVisibility(View.INVISIBLE);
                    songListView.folderIcon.setVisibility(View.INVISIBLE);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Binds the views, starts the song load, creates both pages and registers the finish receiver.
     * It then wires each button, the page listener, the search watcher and the two fragment
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_audio);

        mergeButton = findViewById(R.id.mergeButton);
        titleView = findViewById(R.id.title);
        folderButton = findViewById(R.id.ivFolder);
        sortButton = findViewById(R.id.ivSort);
        searchButton = findViewById(R.id.ivSearch);
        deleteButton = findViewById(R.id.ivDelete);

        titleView.setText(getResources().getString(R.string.merge_audio));

        viewPager = findViewById(R.id.viewpager);
        searchField = findViewById(R.id.etSearch);
        sortButton = findViewById(R.id.ivSort);
        selectButton = findViewById(R.id.ivSelect);
        addButton = findViewById(R.id.ivAdd);
        rightActions = findViewById(R.id.rightLayoutActions);
        leftActions = findViewById(R.id.leftActionsLayout);

        // The load callback reads songListView, which is assigned below. This works because the
        // callback runs on the main thread after the task ends, and that cannot happen before
        // onCreate returns.
        loadSongs();

        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), this);

        // After a rotation or a restart the fragment manager brings the pages back, and the
        // adapter hands out those instead of its own.
        adapter.startUpdate(viewPager);
        songListView = (MergeFragment) adapter.instantiateItem(viewPager, 0);
        mergeListView = (MergeMusicFragment) adapter.instantiateItem(viewPager, 1);
        adapter.finishUpdate(viewPager);

        finishReceiver = new FinishReceiver();
        finishFilter = new IntentFilter("finish_progress");
        // Only senders that hold ExecuteService.PROGRESS_PERMISSION can deliver finish_progress to
        // this receiver.
        registerReceiver(finishReceiver, finishFilter, ExecuteService.PROGRESS_PERMISSION, null);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Page 0 restores the browsing toolbar, or keeps the search field if a search is open,
            // and labels the button merge_n. Page 1 clears any selection on the merge list, leaves
            // selection mode and labels the button done.
            public void onPageSelected(int position) {
                if (position == 0) {
                    isMergeMode = true;

                    if (!isSearching) {
                        leftActions.setVisibility(View.GONE);
                        rightActions.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        selectButton.setVisibility(View.GONE);
                        searchField.setVisibility(View.GONE);
                    } else {
                        rightActions.setVisibility(View.VISIBLE);
                        searchField.setVisibility(View.VISIBLE);
                        leftActions.setVisibility(View.GONE);
                    }

                    mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + mergeListView.audioList.size() + ")");
                } else {
                    isMergeMode = false;

                    // Selection is reset on entering page 1, so a delete never acts on a selection
                    // left over from an earlier visit.
                    for (int i = 0; i < mergeListView.audioList.size(); i++) {
                        mergeListView.audioList.get(i).setSelected(false);
                    }

                    mergeListView.selectedList.clear();
                    mergeListView.adapter.selectionMode = false;
                    mergeListView.adapter.notifyDataSetChanged();
                    searchField.setVisibility(View.GONE);
                    rightActions.setVisibility(View.GONE);
                    leftActions.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.VISIBLE);
                    mergeButton.setText(getResources().getString(R.string.done) + "(" + mergeListView.audioList.size() + ")");
                }
            }
        });

        // Toggles selection mode on the merge list. Both directions clear each track's selected
        // flag and hide delete, and delete stays hidden until showDeleteButton is called.
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mergeListView.adapter.selectionMode) {
                    for (int i = 0; i < mergeListView.audioList.size(); i++) {
                        mergeListView.audioList.get(i).setSelected(false);
                    }

                    mergeListView.adapter.selectionMode = false;
                    mergeListView.adapter.notifyDataSetChanged();
                    deleteButton.setVisibility(View.GONE);
                } else {
                    if (mergeListView.audioList.size() > 0) {
                        for (int i = 0; i < mergeListView.audioList.size(); i++) {
                            mergeListView.audioList.get(i).setSelected(false);
                        }
                    }

                    mergeListView.adapter.selectionMode = true;
                    deleteButton.setVisibility(View.GONE);
                    mergeListView.adapter.notifyDataSetChanged();
                }
            }
        });

        // Back is handled in this order: close an open search and restore the full sorted list,
        // otherwise return from page 1 to page 0, otherwise leave the activity.
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isSearching) {
                    // The full list is re-sorted by sortKey because the search replaced the
                    // displayed items with a filtered subset.
                    songListView.setItems(songSorter.sortSongs(allSongs, sortKey));
                    isSearching = false;
                    searchField.setText("");
                    searchField.setVisibility(View.GONE);
                    rightActions.setVisibility(View.VISIBLE);
                    leftActions.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);

                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else if (!isMergeMode) {
                    for (AudioTrack song : mergeListView.audioList) {
                        song.setSelected(false);
                    }

                    // Moving to page 0 fires onPageSelected, which sets isMergeMode back to true.
                    viewPager.setCurrentItem(0, true);
                } else {
                    onBackPressed();
                }
            }
        });

        // SortDialog receives the displayed items and the current key. Its listener replaces both
        // the displayed list and allSongs with the sorted result and keeps the chosen key for
        // later re-sorts.
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SortDialog dialog = new SortDialog(MergeAudioActivity.this, songListView.items, sortKey);

                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams param = window.getAttributes();
                // The dialog is placed at the top, 50 pixels down, and the flag change stops it
                // from dimming the screen behind it.
                param.gravity = Gravity.TOP;
                param.y = 50;
                param.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(param);

                dialog.setSortListener(new AudioListNamedListener() {
                    public void onAudioListNamed(ArrayList<AudioTrack> songs, String key) {
                        songListView.items.clear();
                        songListView.items.addAll(songs);
                        allSongs.clear();
                        allSongs.addAll(songs);
                        songListView.adapter.notifyDataSetChanged();
                        sortKey = key;
                    }
                });
            }
        });

        // Shared by the folder and add buttons. It opens the picker in the MP3 Cutter folder on
        // external storage and probes the picked file with MediaMetadataRetriever. Only a file the
        // retriever can open becomes a track in the merge list; any other file gets a toast.
        View.OnClickListener pickFileListener = new View.OnClickListener() {
            public void onClick(View v) {
                OpenPicker.open(MergeAudioActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3 Cutter", new FilePickListener() {
                    public void onFilePicked(String path) {
                        super.onFilePicked(path);

                        boolean support = true;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(path);
                        } catch (Exception e) {
                            support = false;
                        }
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (support) {
                            AudioTrack track = createAudioItem(path);
                            track.setSelected(false);

                            // The label follows the current page, merge_n on page 0 and done on
                            // page 1, each with the new count.
                            mergeListView.addItem(track, isMergeMode);
                            if (isMergeMode) {
                                mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + mergeListView.audioList.size() + ")");
                            } else {
                                mergeButton.setText(getResources().getString(R.string.done) + "(" + mergeListView.audioList.size() + ")");
                            }
                            Toast.makeText(MergeAudioActivity.this, getResources().getString(R.string.added_new_file), Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(MergeAudioActivity.this, getResources().getString(R.string.cant_handle_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };

        folderButton.setOnClickListener(pickFileListener);
        addButton.setOnClickListener(pickFileListener);

        // Search opens only on page 0. It hides both action groups and the title, sets isSearching
        // and asks for the soft keyboard.
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isMergeMode) {
                    searchField.setVisibility(View.VISIBLE);
                    rightActions.setVisibility(View.GONE);
                    leftActions.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    isSearching = true;
                    searchField.requestFocus(View.FOCUS_LEFT);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Filters allSongs without regard to case, on the title or on the display name when
            // the title is null; e.g. typing ROCK matches the title Rock Anthem. An empty query
            // shows all of allSongs again.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<AudioTrack> items = new ArrayList<>();
                if (s.length() == 0) {
                    songListView.items.clear();
                    // Here items is the displayed list itself, cleared and then refilled straight
                    // from allSongs.
                    items = songListView.items;
                    items.addAll(allSongs);
                } else {
                    int i = 0;
                    while (i < allSongs.size()) {
                        AudioTrack song = allSongs.get(i);

                        if (song.getTitle() != null) {
                            if (song.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                                items.add(song);
                            }
                        } else if (song.getDisplayName().toLowerCase().contains(s.toString().toLowerCase())) {
                            items.add(song);
                        }

                        i += 1;
                    }
                    songListView.items.clear();
                    songListView.items.addAll(items);
                }

                songListView.adapter.notifyDataSetChanged();
            }
        });

        // Splits the merge list into selected and unselected tracks and keeps only the unselected
        // ones. It then updates the empty-state views and the count, passes the removed tracks to
        // the merge list listener and leaves selection mode.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<AudioTrack> notSelectedSongs = new ArrayList<>();
                ArrayList<AudioTrack> deletedSongs = new ArrayList<>();
                for (AudioTrack song : mergeListView.audioList) {
                    if (song.isSelected()) {
                        deletedSongs.add(song);
                    } else {
                        notSelectedSongs.add(song);
                    }
                }

                mergeListView.audioList.clear();
                mergeListView.audioList.addAll(notSelectedSongs);
                if (mergeListView.audioList.size() == 0) {
                    mergeListView.noItemText.setVisibility(View.VISIBLE);
                    mergeListView.folderIcon.setVisibility(View.VISIBLE);
                } else {
                    mergeListView.noItemText.setVisibility(View.GONE);
                    mergeListView.folderIcon.setVisibility(View.GONE);
                }
                mergeListView.audioList.clear();
                mergeListView.audioList.addAll(notSelectedSongs);
                mergeListView.adapter.notifyDataSetChanged();
                mergeButton.setText(getResources().getString(R.string.done) + "(" + mergeListView.audioList.size() + ")");
                // This calls the AudioListListener set below, which unchecks the matching songs on
                // page 0 and empties selectedList.
                mergeListView.listener.onAudioList(deletedSongs);
                deleteButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
                mergeListView.adapter.selectionMode = false;
                mergeListView.adapter.notifyDataSetChanged();
            }
        });

        // mergeClickListener is a field, so it is already initialised when onCreate runs.
        mergeButton.setOnClickListener(mergeClickListener);
        // Tracks are matched by unique key rather than by object, so removing a track from the
        // merge list unchecks the same file in the song list even when the two lists hold
        // different AudioTrack objects.
        mergeListView.setListener(new AudioListListener() {
            public void onAudioList(ArrayList<AudioTrack> songs) {
                for (AudioTrack track : songs) {
                    for (AudioTrack song : songListView.items) {
                        if (track.getUniqueKey().equals(song.getUniqueKey())) {
                            song.setChecked(false);
                        }
                    }
                }

                songListView.adapter.notifyDataSetChanged();
                mergeListView.selectedList.clear();
            }
        });

        // Runs when songListView reports a new song list. Outside a search it adds new tracks to
        // allSongs, drops tracks whose file is gone, re-sorts by sortKey and shows the result. In
        // every case it stops the refresh spinner and re-checks songs already in the merge list.
        songListView.setMergeListener(new AudioListChangeListener() {
            public void onAudioListChanged(ArrayList<AudioTrack> songs) {
                if (!isSearching) {
                    songListView.items.clear();
                    for (AudioTrack track : songs) {
                        if (!track.containsTrack(allSongs)) {
                            allSongs.add(track);
                        }
                    }

                    ArrayList<AudioTrack> existTracks = new ArrayList<>();
                    for (AudioTrack track : allSongs) {
                        // The unique key is used as a file path here, so tracks whose file was
                        // deleted after loading are dropped from allSongs.
                        if (new File(track.getUniqueKey()).exists()) {
                            existTracks.add(track);
                        }
                    }
                    allSongs.clear();
                    allSongs.addAll(existTracks);

                    ArrayList<AudioTrack> items = songSorter.sortSongs(allSongs, sortKey);
                    songListView.items.addAll(items);
                    songListView.adapter.notifyDataSetChanged();
                    // The empty state here is judged on the incoming songs, not on allSongs after
                    // the merge.
                    if (songs.size() == 0) {
                        songListView.songList.setVisibility(View.INVISIBLE);
                        songListView.emptyText.setVisibility(View.VISIBLE);
                        songListView.folderIcon.setVisibility(View.VISIBLE);
                    } else {
                        songListView.songList.setVisibility(View.VISIBLE);
                        songListView.emptyText.setVisibility(View.INVISIBLE);
                        songListView.folderIcon.setVisibility(View.INVISIBLE);
                    }
                }
                songListView.refreshLayout.setRefreshing(false);
                // Checks are restored after each rebuild, so a song whose unique key is in
                // audioList stays marked in the song list.
                for (AudioTrack track : mergeListView.audioList) {
                    for (AudioTrack song : songListView.items) {
                        if (song.getUniqueKey().equals(track.getUniqueKey())) {
                            song.setChecked(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs at least two tracks in the merge list. On page 0 it moves to page 1 for review; on
     * page 1 it collects the track paths, proposes an output name and, after the save dialog,
     * opens ProcessActivity to run the merge.
     */
    private View.OnClickListener mergeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isMergeMode && mergeListView.audioList.size() > 1) {
                viewPager.setCurrentItem(1, true);
                mergeButton.setText(getResources().getString(R.string.done) + "(" + mergeListView.audioList.size() + ")");
            } else if (!isMergeMode && mergeListView.audioList.size() > 1) {
                mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + mergeListView.audioList.size() + ")");

                // Inputs keep the merge list order, so the order shown on page 1 is the order
                // passed on.
                final String[] inputFiles = new String[mergeListView.audioList.size()];
                int i = 0;
                while (i < mergeListView.audioList.size()) {
                    inputFiles[i] = mergeListView.audioList.get(i).getUniqueKey();
                    i += 1;
                }

                // The proposed name is the first track's metadata title. If the file cannot be
                // opened its display name is used as is; if it opens but has no title, the display
                // name loses its extension, e.g. song.mp3 gives song.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                boolean supported = true;
                try {
                    retriever.setDataSource(mergeListView.audioList.get(0).getUniqueKey());
                } catch (Exception e) {
                    supported = false;
                }

                String outname;
                if (supported) {
                    outname = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                } else {
                    outname = mergeListView.audioList.get(0).getDisplayName();
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (outname == null) {
                    String name = mergeListView.audioList.get(0).getDisplayName();
                    outname = name.substring(0, name.lastIndexOf("."));
                }

                final SaveDialog dialog = new SaveDialog(MergeAudioActivity.this, outname, "Merge");
                dialog.setSaveListener(new OutputListener() {
                    public void onOutput(TrackTag tag, String outName) {
                        // The output file and its parent folders are created before processing is
                        // launched.
                        final String outputPath = dialog.outputPath;

                        File outputFile = new File(outputPath);
                        outputFile.getParentFile().mkdirs();
                        try {
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // ProcessActivity is launched 500 ms later. If ExecuteService is still
                        // running at that point, a toast is shown and nothing starts.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getBaseContext(), ProcessActivity.class);
                                intent.putExtra("out_file", outputPath);
                                intent.putExtra("list_input_file", inputFiles);
                                intent.putExtra("output_option", dialog.outputOption);
                                intent.putExtra("action", "merge_adio");
                                if (isServiceRunning(ExecuteService.class)) {
                                    Toast.makeText(MergeAudioActivity.this, getResources().getString(R.string.task_running), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // onActivityResult finishes this screen when ProcessActivity
                                // returns RESULT_OK.
                                startActivityForResult(intent, 1);
                            }
                        }, 500);
                    }
                });
                dialog.show();
                return;
            } else {
                Toast.makeText(MergeAudioActivity.this, getResources().getString(R.string.choose_more_1), Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    /**
     * With isActive false, a finish broadcast that arrives after pause but before stop closes this
     * screen without opening DoneActivity.
     */
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /**
     * Registers again the receiver that onStop removed, since the registration in onCreate does
     * not run on a restart.
     */
    protected void onRestart() {
        registerReceiver(finishReceiver, finishFilter, ExecuteService.PROGRESS_PERMISSION, null);
        isActive = true;
        super.onRestart();
    }

    /**
     * Re-sorts the displayed items by sortKey each time the screen resumes. A copy is sorted and
     * then written back into items, and the adapter is told to redraw once.
     */
    protected void onResume() {
        super.onResume();
        isActive = true;
        ArrayList<AudioTrack> temps = new ArrayList<>();
        temps.addAll(songListView.items);

        Comparator<AudioTrack> sortMethod = null;
        int sort = -1;
        // The switch selects on the key's hash and then confirms with equals. If the hash matches
        // but the text differs, control falls into the following cases, whose equals checks also
        // fail, so sort stays -1 and the list keeps its order.
        switch (sortKey.hashCode()) {
            case -12417617:
                if (sortKey.equals("sort_date")) {
                    sort = 0;
                    break;
                }
            case -12119924:
                if (sortKey.equals("sort_name")) {
                    sort = 1;
                    break;
                }
            case -11962878:
                if (sortKey.equals("sort_size")) {
                    sort = 2;
                    break;
                }
            case -11918021:
                if (sortKey.equals("sort_type")) {
                    sort = 3;
                    break;
                }
        }

        switch (sort) {
            case 0:
                // Oldest first: tracks with earlier dates sort before later ones.
                sortMethod = new Comparator<AudioTrack>() {
                    int compareTracks(AudioTrack t1, AudioTrack t2) {
                        long first = t1.getDate();
                        long second = t2.getDate();
                        return first < second ? -1 : (first == second ? 0 : 1);
                    }
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        return compareTracks(o1, o2);
                    }
                };
                Collections.sort(temps, sortMethod);
                break;
            case 1:
                sortMethod = new Comparator<AudioTrack>() {
                    int compareTracks(AudioTrack t1, AudioTrack t2) {
                        // If either title is null, both tracks compare by display name, e.g. a
                        // titled track against an untitled one is ordered by their two file names.
                        if (t1.getTitle() == null || t2.getTitle() == null) {
                            return t1.getDisplayName().toLowerCase().compareTo(t2.getDisplayName().toLowerCase());
                        }

                        return t1.getTitle().toLowerCase().compareTo(t2.getTitle().toLowerCase());
                    }
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        return compareTracks(o1, o2);
                    }
                };
                Collections.sort(temps, sortMethod);
                break;
            case 2:
                sortMethod = new Comparator<AudioTrack>() {
                    int compareTracks(AudioTrack t1, AudioTrack t2) {
                        // Long.compare is only used from KitKat on; older devices take the manual
                        // three-way comparison below, which gives the same order.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            return Long.compare(t1.getSize(), t2.getSize());
                        }

                        if (t1.getSize() == t2.getSize()) {
                            return 0;
                        }

                        if (t1.getSize() > t2.getSize()) {
                            return 1;
                        }

                        return -1;
                    }
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        return compareTracks(o1, o2);
                    }
                };
                Collections.sort(temps, sortMethod);
                break;
            case 3:
                sortMethod = new Comparator<AudioTrack>() {
                    int compareTracks(AudioTrack t1, AudioTrack t2) {
                        // Types are compared as plain strings, so a metadata MIME type and a
                        // fallback extension such as .mp3 are ordered by character order.
                        return t1.getType().compareTo(t2.getType());
                    }
                    public int compare(AudioTrack o1, AudioTrack o2) {
                        return compareTracks(o1, o2);
                    }
                };
                Collections.sort(temps, sortMethod);
                break;
        }

        songListView.items.clear();
        songListView.items.addAll(temps);
        songListView.adapter.notifyDataSetChanged();
    }

    protected void onStart() {
        isActive = true;
        super.onStart();
    }

    /**
     * Pairs with the registration in onCreate or onRestart; while the activity is stopped, finish
     * broadcasts are not received here.
     */
    protected void onStop() {
        unregisterReceiver(finishReceiver);
        isActive = false;
        super.onStop();
    }

    /**
     * Handles the end of a merge. It reads the output path from the outpath extra, stops
     * ExecuteService, opens DoneActivity only while the activity is active, and finishes this
     * activity in either case.
     */
    class FinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("finish_progress")) {
                String newPath = intent.getStringExtra("outpath");

                stopService(new Intent(getBaseContext(), ExecuteService.class));
                if (isActive) {
                    DoneActivity.launch(getBaseContext(), null, newPath);
                }
                finish();
            }
        }
    }
}
