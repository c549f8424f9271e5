/*
 * Lists the audio files kept in four folders under the app's "MP3 Cutter" directory on external
 * storage, and lets the user search, sort, play or delete them, or make one the default ringtone,
 * alarm or notification sound. SongLoaderTask scans the folders on a pool thread and hands the
 * tracks to a SongListListener on the main thread. allSongs holds every loaded track, and
 * displayedSongs is the list the RecyclerView adapter renders. Search, sort, refresh and resume
 * each clear and refill displayedSongs in place, then notify the adapter. sortOrder carries the
 * last chosen sort key into later loads.
 */
package com.android.mp3cutter.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.R;
import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.adapter.FileListAdapter;
import com.android.mp3cutter.adapter.RingtoneAdapter;
import com.android.mp3cutter.callback.AudioItemClickListener;
import com.android.mp3cutter.callback.AudioListNamedListener;
import com.android.mp3cutter.callback.IndexListener;
import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.dialogs.SortDialog;
import com.android.mp3cutter.model.AudioTrack;
import com.android.mp3cutter.model.OptionItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Random;

public class StudioActivity extends AppCompatActivity {
    RecyclerView songRecycler;
    FileListAdapter songAdapter;
    /**
     * The list the adapter renders. It is only ever cleared and refilled, never reassigned, so
     * every update goes through this one object.
     */
    ArrayList<AudioTrack> displayedSongs = new ArrayList<>();
    /**
     * Option labels and icons for the per-track dialog. The click handler maps the chosen index
     * back to its label and compares it with the string resources, so each label must be distinct.
     */
    ArrayList<OptionItem> menuItems = new ArrayList<>();
    private TextView titleView;
    private EditText searchEditText;
    private ImageView sortButton;
    private TextView emptyView;
    private ImageView folderIcon;
    /**
     * Source for search filtering and resume sorting. Removing a track must touch both this list
     * and displayedSongs.
     */
    ArrayList<AudioTrack> allSongs = new ArrayList<>();
    /**
     * True while the search field is shown. Refresh and resume then leave displayedSongs alone, so
     * the shown matches are not overwritten.
     */
    private boolean isSearching = false;
    /**
     * Sort key passed to sortSongs and SortDialog. It is replaced by whatever order the dialog
     * reports.
     */
    private String sortOrder = "sort_name";
    private MediaUtils sorter = new MediaUtils(getBaseContext());

    // Reads the last access time through libcore on API 21+, falls back to the modification time otherwise
    private long getFileAccessTime(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Reflection reaches the static Libcore.os object, read with a null receiver,
                // whose lstat returns a stat structure for the path.
                Class<?> libcoreClass = Class.forName("libcore.io.Libcore");
                Field osField = libcoreClass.getDeclaredField("os");
                if (!osField.isAccessible()) {
                    osField.setAccessible(true);
                }
                Object os = osField.get(null);
                Object stat = os.getClass()
                        .getMethod("lstat", new Class[]{String.class})
                        .invoke(os, new Object[]{file.getAbsolutePath()});
                Field atimeField = stat.getClass().getDeclaredField("st_atime");
                if (!atimeField.isAccessible()) {
                    atimeField.setAccessible(true);
                }
                return atimeField.getLong(stat);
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
            // Any reflection failure is printed and yields 0, so such a track carries a date of 0
            // instead of the modification time.
            return 0L;
        }
        // Below API 21 the modification time, in milliseconds, is used instead.
        return file.lastModified();
    }

    private void loadSongs() {
        SongLoaderTask loaderTask = null;
        // From API 22 up, both storage permissions are checked first. If either is missing, the
        // request is made with code 1 and loading stops here; onRequestPermissionsResult handles
        // the answer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if ((!hasReadPermission()) || (!hasWritePermission())) {
                ActivityCompat.requestPermissions(StudioActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                return;
            }
            loaderTask = new SongLoaderTask(this, new SongListListener() {
                public void updateSongs(ArrayList<AudioTrack> tracks) {
                    super.updateSongs(tracks);
                    // Tracks are sorted by the current sortOrder before both lists are filled.
                    // displayedSongs is cleared first, but allSongs is appended to without
                    // clearing.
                    ArrayList<AudioTrack> sortedSongs = sorter.sortSongs(tracks, sortOrder);
                    displayedSongs.clear();
                    displayedSongs.addAll(sortedSongs);
                    allSongs.addAll(sortedSongs);
                    songAdapter.notifyDataSetChanged();
                    // With no tracks the list is hidden and the empty message and folder icon are
                    // shown; otherwise the reverse.
                    if (tracks.size() == 0) {
                        songRecycler.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                        folderIcon.setVisibility(View.VISIBLE);
                        return;
                    }
                    songRecycler.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    folderIcon.setVisibility(View.INVISIBLE);
                }
            });
            // The thread pool executor lets this scan run alongside other loads instead of
            // queueing behind them on AsyncTask's serial executor.
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        // Below API 22 no permission check is made, and the same load and listener run directly.
        loaderTask = new SongLoaderTask(this, new SongListListener() {
            public void updateSongs(ArrayList<AudioTrack> tracks) {
                super.updateSongs(tracks);
                ArrayList<AudioTrack> sortedSongs = sorter.sortSongs(tracks, sortOrder);
                displayedSongs.clear();
                displayedSongs.addAll(sortedSongs);
                allSongs.addAll(sortedSongs);
                songAdapter.notifyDataSetChanged();
                if (tracks.size() == 0) {
                    songRecycler.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    folderIcon.setVisibility(View.VISIBLE);
                    return;
                }
                songRecycler.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
                folderIcon.setVisibility(View.INVISIBLE);
            }
        });
        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Registers the track's file in the media store as a ringtone, alarm or notification sound and
     * makes it the matching system default. getUniqueKey holds the file's absolute path, as
     * scanSongs sets it.
     */
    public void setAsSystemSound(AudioTrack track, String soundType) {
        File file = new File(track.getUniqueKey());
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", track.getTitle());
        values.put("_size", Long.valueOf(file.length()));
        values.put("mime_type", "audio/*");
        values.put("artist", "artist");
        // getDuration must hold a whole-number string such as "183000". A null or non-numeric
        // value makes parseLong throw before anything is written.
        values.put("duration", Long.valueOf(Long.parseLong(track.getDuration())));
        values.put("is_music", Boolean.valueOf(false));
        // soundType must not be null, because switching on a null String throws
        // NullPointerException. It must match "Ringtone", "Alarm" or "Notification" exactly. Any
        // other value still inserts the row, but with no type flag, and changes no default.
        switch (soundType) {
            case "Ringtone":
                values.put("is_alarm", Boolean.valueOf(false));
                values.put("is_notification", Boolean.valueOf(false));
                values.put("is_ringtone", Boolean.valueOf(true));
                break;
            case "Alarm":
                values.put("is_alarm", Boolean.valueOf(true));
                values.put("is_notification", Boolean.valueOf(false));
                values.put("is_ringtone", Boolean.valueOf(false));
                break;
            case "Notification":
                values.put("is_alarm", Boolean.valueOf(false));
                values.put("is_notification", Boolean.valueOf(true));
                values.put("is_ringtone", Boolean.valueOf(false));
                break;
            default:
                break;
        }
        // getContentUriForPath picks the media store audio table for this path. Any earlier row
        // with the same _data is deleted first, so repeated calls for one file leave a single row.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(contentUri, "_data=?", new String[]{file.getAbsolutePath()});
        // The Uri of the newly inserted row becomes the system default for the type chosen in the
        // second switch.
        Uri soundUri = getApplicationContext().getContentResolver().insert(contentUri, values);
        switch (soundType) {
            case "Ringtone":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, soundUri);
                break;
            case "Alarm":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, soundUri);
                break;
            case "Notification":
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, soundUri);
                break;
            default:
                break;
        }
        // The scan broadcast asks the media scanner to refresh its entry for the file.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
    }

    /**
     * From API 23, changing default sounds needs the write-settings grant. Without it, this opens
     * the system screen for this package and returns at once, and the user must repeat the action
     * after granting.
     */
    public void requestWriteSettings() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.System.canWrite(getApplicationContext()))) {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up once here and kept in fields for the listeners below.
        setContentView(R.layout.activity_studio);
        songRecycler = (RecyclerView) findViewById(R.id.rvStudio);
        titleView = (TextView) findViewById(R.id.title);
        searchEditText = (EditText) findViewById(R.id.etSearch);
        sortButton = (ImageView) findViewById(R.id.ivSort);
        emptyView = (TextView) findViewById(R.id.textNoItem);
        folderIcon = (ImageView) findViewById(R.id.iconFolder);
        titleView.setText(getResources().getString(R.string.my_studio));
        // The delete and folder header icons are hidden on this screen; the search and back icons
        // stay in use.
        findViewById(R.id.ivDelete).setVisibility(View.GONE);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While searching, back closes the search instead of the screen: the full list
                // returns, the header shows its title and sort icon again, and the keyboard is
                // hidden.
                if (isSearching) {
                    displayedSongs.clear();
                    displayedSongs.addAll(allSongs);
                    songAdapter.notifyDataSetChanged();
                    isSearching = false;
                    searchEditText.setVisibility(View.INVISIBLE);
                    sortButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivDelete).setVisibility(View.GONE);
                    findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // If the field held text, clearing it fires onTextChanged with an empty query,
                    // which refills displayedSongs from allSongs once more.
                    searchEditText.setText("");
                    return;
                }
                onBackPressed();
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog receives the shown list and the current order. Its listener returns
                // the sorted list and the chosen order, which is kept so later loads, refreshes
                // and resumes sort the same way.
                SortDialog sortDialog = new SortDialog(StudioActivity.this, displayedSongs, sortOrder);
                sortDialog.show();
                Window window = sortDialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // The dialog sits at the top of the screen, offset 50 px down and 100 px right
                // from that gravity.
                layoutParams.gravity = Gravity.TOP;
                layoutParams.y = 50;
                layoutParams.x = 100;
                // Clears the dim flag and keeps every other flag.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layoutParams);
                sortDialog.setSortListener(new AudioListNamedListener() {
                    public void onAudioListNamed(ArrayList<AudioTrack> sortedSongs, String order) {
                        displayedSongs.clear();
                        displayedSongs.addAll(sortedSongs);
                        songAdapter.notifyDataSetChanged();
                        sortOrder = order;
                    }
                });
            }
        });
        findViewById(R.id.ivFolder).setVisibility(View.GONE);
        // Opening search swaps the title and sort icon for the text field, focuses it and asks for
        // the soft keyboard. isSearching then keeps refresh and resume off the list.
        findViewById(R.id.ivSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchEditText.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.ivSearch).setVisibility(View.GONE);
                findViewById(R.id.ivFolder).setVisibility(View.GONE);
                titleView.setVisibility(View.INVISIBLE);
                isSearching = true;
                searchEditText.requestFocus(View.FOCUS_LEFT);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ArrayList<AudioTrack> matches = new ArrayList<>();
                // An empty query shows every track. matches then refers to allSongs itself, whose
                // contents are copied into displayedSongs.
                if (s.length() == 0) {
                    displayedSongs.clear();
                    matches = allSongs;
                } else {
                    // Match on the title, or on the file name when the track has no title
                    for (AudioTrack track : allSongs) {
                        if (track.getTitle() != null) {
                            // Matching is a case-insensitive substring test; the query "ON"
                            // matches the title "Phone Tone".
                            if (track.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                                matches.add(track);
                            }
                        } else if (track.getDisplayName().toLowerCase().contains(s.toString().toLowerCase())) {
                            matches.add(track);
                        }
                    }
                    displayedSongs.clear();
                }
                displayedSongs.addAll(matches);
                songAdapter.notifyDataSetChanged();
            }
        });
        menuItems.add(new OptionItem(getResources().getString(R.string.play_music), R.drawable.ic_play_music));
        menuItems.add(new OptionItem(getResources().getString(R.string.set_ringtone), R.drawable.ic_ringtone));
        menuItems.add(new OptionItem(getResources().getString(R.string.set_alarm), R.drawable.ic_alarm_clock));
        menuItems.add(new OptionItem(getResources().getString(R.string.set_notification), R.mipmap.notification_icon));
        menuItems.add(new OptionItem(getResources().getString(R.string.delete), R.drawable.ic_trash));
        // loadSongs runs before songAdapter is assigned. The task's result is posted to the main
        // thread, which finishes onCreate first, so the adapter exists by the time a listener
        // notifies it.
        loadSongs();
        songAdapter = new FileListAdapter(displayedSongs, getBaseContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        songRecycler.setLayoutManager(layoutManager);
        songAdapter.setClickListener(new AudioItemClickListener() {
            @Override
            public void onAudioItemClick(final AudioTrack track) {
                // Each tap builds a fresh options dialog over menuItems. The chosen row's index
                // gives a label, and comparing that label with the string resources picks the
                // action.
                ListView optionList = (ListView) LayoutInflater.from(StudioActivity.this).inflate(R.layout.lv_set_popup, null, false);
                RingtoneAdapter optionAdapter = new RingtoneAdapter(menuItems);
                optionList.setAdapter(optionAdapter);
                AlertDialog optionsDialog = new AlertDialog.Builder(StudioActivity.this).setView(optionList).create();
                optionsDialog.show();
                optionAdapter.setListener(new IndexListener() {
                    public void onIndex(int index) {
                        String optionName = menuItems.get(index).getLabel();
                        if (optionName.equals(getResources().getString(R.string.play_music))) {
                            // Play passes the file path to DoneActivity, with null as the second
                            // argument.
                            DoneActivity.launch(getBaseContext(), null, track.getUniqueKey());
                            optionsDialog.dismiss();
                            return;
                        }
                        if (optionName.equals(getResources().getString(R.string.set_ringtone))) {
                            // Below API 23 no grant is needed. Otherwise the sound is set only if
                            // writing system settings is allowed; if not, the settings screen
                            // opens and a warning shows while the options dialog stays open.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext())) {
                                setAsSystemSound(track, "Ringtone");
                                optionsDialog.dismiss();
                                Toast.makeText(StudioActivity.this, getResources().getString(R.string.ringtone_message), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            requestWriteSettings();
                            Toast.makeText(StudioActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (optionName.equals(getResources().getString(R.string.set_alarm))) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext())) {
                                setAsSystemSound(track, "Alarm");
                                optionsDialog.dismiss();
                                Toast.makeText(StudioActivity.this, getResources().getString(R.string.alarm_message), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            requestWriteSettings();
                            Toast.makeText(StudioActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (optionName.equals(getResources().getString(R.string.set_notification))) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext())) {
                                setAsSystemSound(track, "Notification");
                                optionsDialog.dismiss();
                                Toast.makeText(StudioActivity.this, getResources().getString(R.string.noti_message), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            requestWriteSettings();
                            Toast.makeText(StudioActivity.this, getResources().getString(R.string.setting_permission_warning), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (optionName.equals(getResources().getString(R.string.delete))) {
                            // Delete asks for confirmation first. The options dialog closes right
                            // away, whether or not the user confirms.
                            new AlertDialog.Builder(StudioActivity.this).setMessage(getResources().getString(R.string.delete_warning)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The track leaves both lists before its file is deleted, and
                                    // the scan broadcast asks the media scanner to refresh that
                                    // path.
                                    displayedSongs.remove(track);
                                    allSongs.remove(track);
                                    File trackFile = new File(track.getUniqueKey());
                                    trackFile.delete();
                                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(trackFile)));
                                    // displayedSongs is refilled from a copy of itself, so it
                                    // keeps the same contents and the same object before the
                                    // adapter is notified.
                                    ArrayList<AudioTrack> remainingSongs = new ArrayList<>();
                                    remainingSongs.addAll(displayedSongs);
                                    displayedSongs.clear();
                                    displayedSongs.addAll(remainingSongs);
                                    songAdapter.notifyDataSetChanged();
                                    // Only the empty message and folder icon are toggled here; the
                                    // list view's visibility is left as it was.
                                    if (displayedSongs.size() == 0) {
                                        folderIcon.setVisibility(View.VISIBLE);
                                        emptyView.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                    folderIcon.setVisibility(View.INVISIBLE);
                                    emptyView.setVisibility(View.INVISIBLE);
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                            optionsDialog.dismiss();
                        }
                    }
                });
            }
        });
        songRecycler.setAdapter(songAdapter);
        // Pull-to-refresh rescans the folders and merges the result into allSongs instead of
        // replacing it.
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                new SongLoaderTask(StudioActivity.this, new SongListListener() {
                    @Override
                    public void updateSongs(ArrayList<AudioTrack> audioTrackArrayList) {
                        super.updateSongs(audioTrackArrayList);
                        // While a search is open, the scan result is dropped so the shown matches
                        // stay. In either case the spinner stops afterwards.
                        if (!isSearching) {
                            displayedSongs.clear();
                            for (AudioTrack track : audioTrackArrayList) {
                                // containsTrack decides whether a scanned track is already in
                                // allSongs, and only new ones are added.
                                if (!track.containsTrack(allSongs)) {
                                    allSongs.add(track);
                                }
                            }
                            // Drop tracks whose files no longer exist
                            ArrayList<AudioTrack> tempList = new ArrayList<>();
                            for (AudioTrack track : allSongs) {
                                if (new File(track.getUniqueKey()).exists()) {
                                    tempList.add(track);
                                }
                            }
                            allSongs.clear();
                            allSongs.addAll(tempList);
                            // The remaining tracks are sorted by sortOrder for display. For
                            // example, with three known tracks, one newly scanned and one removed
                            // from disk, 3 + 1 = 4 after merging and 3 after the existence check,
                            // so three are shown.
                            tempList = sorter.sortSongs(allSongs, sortOrder);
                            displayedSongs.addAll(tempList);
                            songAdapter.notifyDataSetChanged();
                            // Visibility follows the size of the fresh scan, not of the merged
                            // list.
                            if (audioTrackArrayList.size() == 0) {
                                songRecycler.setVisibility(View.INVISIBLE);
                                emptyView.setVisibility(View.VISIBLE);
                                folderIcon.setVisibility(View.VISIBLE);
                            } else {
                                songRecycler.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.INVISIBLE);
                                folderIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                        swipeLayout.setRefreshing(false);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
    }

    /**
     * Handles the answer to the storage request that loadSongs made with code 1. Only API 23 and
     * up act on it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                default:
                    break;
                case 1:
                    // Only the first result is checked. It belongs to READ_EXTERNAL_STORAGE, the
                    // first entry of the array requested in loadSongs. An interrupted request
                    // gives no results and counts as refused.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Tracks are loaded only if nothing is shown yet. This path adds them
                        // unsorted and leaves the empty-view visibility unchanged.
                        if (displayedSongs.size() == 0) {
                            new SongLoaderTask(this, new SongListListener() {
                                public void updateSongs(ArrayList<AudioTrack> tracks) {
                                    super.updateSongs(tracks);
                                    allSongs.addAll(tracks);
                                    displayedSongs.addAll(tracks);
                                    songAdapter.notifyDataSetChanged();
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                        songAdapter.notifyDataSetChanged();
                        return;
                    }
                    // A refusal shows a warning that only closes. Nothing is loaded, and the
                    // request is not made again until loadSongs runs in a new onCreate.
                    AlertDialog warningDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.permission_warning)).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    warningDialog.show();
            }
        }
    }

    /**
     * Also runs right after onCreate. On first start that comes before the scan result arrives, so
     * it shows allSongs as it stands at that moment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-sorting on every resume shows all tracks again, unless a search is in progress.
        if (!isSearching) {
            displayedSongs.clear();
            displayedSongs.addAll(sorter.sortSongs(allSongs, sortOrder));
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Untyped AsyncTask that scans the app folders off the main thread. A progress dialog is shown
     * in onPreExecute and dismissed after the listener has run. The Object-typed overrides
     * delegate to typed helpers.
     */
    private class SongLoaderTask extends AsyncTask {
        /**
         * Built in the constructor with this activity as its window owner.
         */
        public ProgressDialog progressDialog;
        Context context;
        SongListListener listener;

        public SongLoaderTask(Context context, SongListListener listener) {
            this.context = context;
            this.listener = listener;
            progressDialog = new ProgressDialog(StudioActivity.this);
            progressDialog.setMessage("Loading...");
        }

        /**
         * Collects playable tracks from the four app folders, creating any folder that is missing.
         */
        ArrayList<AudioTrack> scanSongs() {
            ArrayList<AudioTrack> songs = new ArrayList<>();
            String cutterDir = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter";
            String[] folderPaths = new String[]{cutterDir + "/Music", cutterDir + "/Alarm", cutterDir + "/Notification", cutterDir + "/Ringtone"};
            for (int i = 0; i < folderPaths.length; i++) {
                File folder = new File(folderPaths[i]);
                // mkdir creates only the last directory. If "MP3 Cutter" itself is missing, mkdir
                // fails, listFiles returns null and the folder is skipped.
                if (!folder.exists()) {
                    folder.mkdir();
                }
                File[] files = folder.listFiles();
                // One retriever serves the whole folder and is released after it. setDataSource is
                // called again for each file.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if (files != null) {
                    for (File file : files) {
                        // Extensions are matched case-sensitively, so "song.MP3" is not listed.
                        if (file.getAbsolutePath().endsWith(".mp3") || file.getAbsolutePath().endsWith(".m4a")
                                || file.getAbsolutePath().endsWith(".aac") || file.getAbsolutePath().endsWith(".wav")
                                || file.getAbsolutePath().endsWith(".flac")) {
                            int failed = 1;
                            try {
                                retriever.setDataSource(file.getAbsolutePath());
                                failed = 0;
                            } catch (Exception e) {
                                // files the retriever cannot open are skipped
                            }
                            if (failed == 0) {
                                AudioTrack track = new AudioTrack();
                                Random random = new Random();
                                // Each track gets a random opaque colour, drawn anew on every
                                // scan.
                                track.setColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                                // Title and duration can be null when the file lacks them. Search
                                // then falls back to the display name, and setAsSystemSound needs
                                // a numeric duration.
                                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String path = file.getAbsolutePath();
                                track.setTitle(title);
                                track.setDuration(duration);
                                track.setUniqueKey(path);
                                track.setSize(file.length());
                                track.setDisplayName(path.substring(path.lastIndexOf("/") + 1));
                                // The extension keeps its dot. For "/x/MP3 Cutter/Music/take.mp3"
                                // the display name becomes "take.mp3" and this becomes ".mp3".
                                track.setType(path.substring(path.lastIndexOf(".")));
                                // The date is the value from getFileAccessTime, which is 0 when
                                // its reflection fails.
                                track.setDate(StudioActivity.this.getFileAccessTime(file));
                                // containsTrack keeps duplicates out within a single scan.
                                if (!track.containsTrack(songs)) {
                                    songs.add(track);
                                }
                            }
                        }
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                }
            }
            return songs;
        }

        /**
         * Typed body of doInBackground; the parameters are not used.
         */
        protected ArrayList<AudioTrack> loadSongsInBackground(Void... params) {
            return scanSongs();
        }

        /**
         * Runs on the main thread. The listener gets the tracks before the progress dialog is
         * dismissed.
         */
        protected void deliverSongs(ArrayList<AudioTrack> songs) {
            super.onPostExecute(songs);
            listener.updateSongs(songs);
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw Object array is cast to Void[] to reach the typed helper.
            return loadSongsInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the list scanSongs built, passed on as a raw ArrayList.
            deliverSongs((ArrayList) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background scan starts.
            progressDialog.show();
        }
    }
}
