/*
 * Keeps an ordered list of audio tracks for merging and shows it in a RecyclerView whose rows can
 * be dragged to reorder and checked to select. Tracks enter the list through addItem, called from
 * outside, or through the file picker opened by tapping the folder icon, which probes the file and
 * builds the track with createAudioFile. audioList backs the adapter and selectedList holds the
 * checked tracks. Both are shared by addItem, removeItem and the toggle listener, which keep the
 * selection flags and the host activity's delete button in step with them. The host must be a
 * MergeAudioActivity, since several methods cast getActivity() to it, and onCreateView must run
 * before addItem or removeItem because those use views it looks up.
 */
package com.android.mp3cutter.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mp3cutter.R;
import com.android.mp3cutter.adapter.DragSongAdapter;
import com.android.mp3cutter.activities.MergeAudioActivity;
import com.android.mp3cutter.callback.AudioListListener;
import com.android.mp3cutter.callback.TextPairListener;
import com.android.mp3cutter.callback.ToggleListener;
import com.android.mp3cutter.callback.TouchListener;
import com.android.mp3cutter.callbacks.ItemMoveCallback;
import com.android.mp3cutter.dialogs.PlayMusicDialog;
import com.android.mp3cutter.model.AudioTrack;
import com.android.picker.Picker.FilePickListener;
import com.android.picker.Picker.activities.OpenPicker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The lint check is suppressed because this fragment also has a constructor that takes a Context.
 */
@SuppressLint("ValidFragment")
public class MergeMusicFragment extends Fragment {

    /**
     * Replaced through setListener; the constructor installs a listener whose callback does
     * nothing.
     */
    public AudioListListener listener;
    /**
     * Tracks in display order; the adapter is built on this same list, so changes here show after
     * notifyDataSetChanged.
     */
    public ArrayList<AudioTrack> audioList = new ArrayList<>();
    public ImageView folderIcon;
    public TextView noItemText;
    public DragSongAdapter adapter;
    /**
     * Tracks the user has checked, matched against audioList entries by getUniqueKey rather than
     * by object identity in addItem and removeItem.
     */
    public ArrayList<AudioTrack> selectedList = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Set in onCreateView; removeItem looks up the empty-state views through it.
     */
    View rootView;
    private Context context;

    /**
     * The empty constructor that the system calls when it recreates the fragment.
     */
    public MergeMusicFragment() {
        // Delegates so both constructors set up the adapter and the listener the same way.
        this(null);
    }

    public MergeMusicFragment(Context context) {
        this.context = context;
        // Given audioList; onCreateView later replaces this adapter with a new one on the same
        // list.
        adapter = new DragSongAdapter(audioList, getActivity());

        listener = new AudioListListener() {
            @Override
            public void onAudioList(ArrayList<AudioTrack> list) {

            }
        };

    }

    /**
     * Builds an AudioTrack for a file path. When MediaMetadataRetriever can open the file, title,
     * MIME type, duration and modified date come from it; otherwise the path supplies the title
     * and its extension becomes the type. Size and unique key come from the path in both cases.
     * Example: for /music/a.mp3 the display name is a.mp3, and on the fallback branch the type is
     * .mp3.
     */
    public AudioTrack createAudioFile(String path) {
        boolean isAvailableFile = true;
        AudioTrack audio = new AudioTrack();
        File file = new File(path);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            // Any exception here, such as for a missing or unreadable file, selects the fallback
            // branch below.
            mmr.setDataSource(path);

        } catch (Exception e) {
            isAvailableFile = false;

        }
        if (isAvailableFile) {
            // extractMetadata returns null for a key the file lacks, so title, type or duration
            // can be null here.
            audio.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            audio.setType(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            audio.setDisplayName(path.substring(path.lastIndexOf("/") + 1));
            audio.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            audio.setDate(file.lastModified());

        } else {
            // The file can't be read, so fall back to values taken from the path
            audio.setSelected(false);
            audio.setTitle(path);
            // The substring starts at the last dot, so the dot is kept in the type.
            audio.setType(path.substring(path.lastIndexOf(".")));
            audio.setDisplayName(path.substring(path.lastIndexOf("/") + 1));
            audio.setDuration("unknow");

        }
        try {
            // release is declared to throw IOException on newer platforms, hence the catch.
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // File.length gives 0 for a file that does not exist.
        audio.setSize(file.length());
        // The full path is the key that addItem, removeItem and the toggle listener compare tracks
        // by.
        audio.setUniqueKey(path);
        return audio;

    }

    public void setListener(AudioListListener listener) {
        this.listener = listener;
    }

    /**
     * Appends a track and refreshes the list. In mix mode the delete button is hidden; otherwise
     * it is shown only while a track is selected and left as is when none is. List items are then
     * flagged against selectedList and the empty-state views hidden once the list has entries.
     */
    public void addItem(AudioTrack track, boolean isMix) {
        // The cast requires the host activity to be a MergeAudioActivity.
        MergeAudioActivity activity = (MergeAudioActivity) getActivity();
        if (isMix == true)
            activity.hideDeleteButton();
        else {
            if (selectedList.size() > 0)
                activity.showDeleteButton();
        }
        audioList.add(track);

        // Runs at once on the calling main thread, where the adapter reads these lists.
        new Runnable() {
            @Override
            public void run() {

                // Mark the list items against the selected tracks
                for (AudioTrack item : selectedList) {
                    // An item is set on a key match and cleared only when containsTrack reports it
                    // absent from selectedList, so a later selected track does not unflag an
                    // earlier match; with selectedList empty no flags change.
                    for (int i = 0; i < audioList.size(); i++) {
                        if (item.getUniqueKey().equals(audioList.get(i).getUniqueKey())) {
                            audioList.get(i).setSelected(true);
                        } else if (!audioList.get(i).containsTrack(selectedList)) {
                            audioList.get(i).setSelected(false);
                        }
                    }
                }

                // On the main thread runOnUiThread runs the UI update at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        if (audioList.size() > 0) {
                            folderIcon.setVisibility(View.INVISIBLE);
                            noItemText.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }.run();
    }

    /**
     * Removes the track with a matching unique key from audioList and, if present, from
     * selectedList, refreshes the adapter, updates the delete button as addItem does, and shows
     * the empty-state views once the list is empty.
     */
    public void removeItem(AudioTrack track, boolean isMix) {
        // Runs at once, so the size checks below see the track removed.
        new Runnable() {
            @Override
            public void run() {

                int index = -1;

                // Only the first item with a matching key is removed.
                for (int i = 0; i < audioList.size(); i++) {
                    if (audioList.get(i).getUniqueKey().equals(track.getUniqueKey())) {
                        index = i;
                        break;
                    }
                }
                audioList.remove(index);

                // Stops at the first match, so at most one selected entry with this key is
                // dropped.
                for (int i = 0; i < selectedList.size(); i++) {
                    if (selectedList.get(i).getUniqueKey().equals(track.getUniqueKey())) {
                        selectedList.remove(i);
                        break;
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.run();

        // The button is updated after the removal so selectedList.size() reflects it; removing the
        // only selected track leaves size 0 and the button as it was.
        MergeAudioActivity activity = (MergeAudioActivity) getActivity();

        if (isMix == true)
            activity.hideDeleteButton();
        else {
            if (selectedList.size() > 0)
                activity.showDeleteButton();
        }

        // An empty list shows both the icon and the text; any other size hides both.
        int visible = View.INVISIBLE;

        if (audioList.size() == 0) {
            visible = View.VISIBLE;
            rootView.findViewById(R.id.iconFolder).setVisibility(visible);
        } else {
            visible = View.INVISIBLE;
            rootView.findViewById(R.id.iconFolder).setVisibility(visible);
        }
        rootView.findViewById(R.id.textNoItem).setVisibility(visible);

    }

    /**
     * Inflates the layout, sets the empty-state views by the current list size, and wires a fresh
     * adapter to the RecyclerView with drag, check, click and folder-pick listeners. Each listener
     * reads audioList and selectedList, the fields addItem and removeItem also change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.rv_merge_music2, container, false);
        final MergeAudioActivity activity = (MergeAudioActivity) getActivity();

        folderIcon = rootView.findViewById(R.id.iconFolder);
        noItemText = rootView.findViewById(R.id.textNoItem);
        recyclerView = rootView.findViewById(R.id.rvMergeMusic);

        if (audioList.size() == 0) {
            folderIcon.setVisibility(View.VISIBLE);
            noItemText.setVisibility(View.VISIBLE);
        } else {
            folderIcon.setVisibility(View.INVISIBLE);
            noItemText.setVisibility(View.INVISIBLE);
        }

        adapter.selectionMode = false;
        adapter = new DragSongAdapter(audioList, getActivity());
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        recyclerView.setAdapter(adapter);

        // ItemMoveCallback is given the adapter, and the helper attached here starts a drag
        // whenever the adapter's drag listener below reports a touch.
        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        adapter.setOnDragListener(new TouchListener() {
            @Override
            public void onTouch(RecyclerView.ViewHolder viewHolder, MotionEvent motionEvent) {
                touchHelper.startDrag(viewHolder);
            }
        });

        adapter.setOnCheckedListener(new ToggleListener() {
            @Override
            public void onToggle(int position, boolean isChecked) {

                // Positions past the list end are ignored. Unchecking clears the flag and removes
                // the track from selectedList once a key match is found; checking appends the
                // track and sets its flag.
                if (position < audioList.size()) {
                    if (!isChecked) {
                        audioList.get(position).setSelected(false);
                        for (int i = 0; i < selectedList.size(); i++) {
                            if (selectedList.get(i).getUniqueKey().equals(audioList.get(position).getUniqueKey())) {
                                // remove(Object) matches by equals against the audioList item, not
                                // the selected entry found by key.
                                selectedList.remove(audioList.get(position));
                                break;
                            }
                        }
                    } else {
                        selectedList.add(audioList.get(position));
                        audioList.get(position).setSelected(true);
                    }
                    // The delete button is visible exactly while at least one track is selected.
                    if (selectedList.size() > 0)
                        ((MergeAudioActivity) getActivity()).showDeleteButton();
                    else
                        ((MergeAudioActivity) getActivity()).hideDeleteButton();
                }

            }
        });

        adapter.setOnItemClickListener(new TextPairListener() {
            @Override
            public void onPair(String path, String title) {
                Intent intent = new Intent(getActivity(), PlayMusicDialog.class);
                // The extras are keyed "path" and "tittle" as spelled here, so a reader must use
                // those exact keys.
                intent.putExtra("path", path);
                intent.putExtra("tittle", title);
                startActivity(intent);

            }
        });


        folderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the root of external storage.
                OpenPicker.open(getActivity(), Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), new FilePickListener() {
                    @Override
                    public void onFilePicked(String path) {
                        super.onFilePicked(path);

                        // The file is probed once here to choose between adding it and showing an
                        // error toast; createAudioFile opens it again to fill in the track.
                        boolean isAvailableFile = true;
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();


                        try {
                            mmr.setDataSource(path);

                        } catch (Exception e) {
                            isAvailableFile = false;

                        }
                        try {
                            mmr.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isAvailableFile) {
                            AudioTrack audio = createAudioFile(path);
                            // New tracks start unchecked.
                            audio.setSelected(false);
                            audioList.add(audio);

                            adapter.notifyDataSetChanged();
                            // The label is the merge_n string followed by the count, so with three
                            // tracks it ends in (3).
                            activity.mergeButton.setText(getResources().getString(R.string.merge_n) + "(" + audioList.size() + ")");
                            if (audioList.size() > 0) {
                                folderIcon.setVisibility(View.INVISIBLE);
                                noItemText.setVisibility(View.INVISIBLE);
                            }
                            Toast.makeText(getActivity(), getResources().getString(R.string.added_new_file), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.cant_handle_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        return rootView;
    }
}
