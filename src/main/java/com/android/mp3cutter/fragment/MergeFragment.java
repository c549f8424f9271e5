/*
 * Lists audio tracks for the merge screen and forwards each tick or untick to the hosting
 * MergeAudioActivity through addSong and removeSong. The items list is the shared state: the
 * adapter wraps it, setItems rewrites it in place, and the empty-state views follow its size. A
 * swipe refresh loads songs on the thread pool executor and hands the result to mergeListener
 * rather than to setItems, so the list changes only if that listener feeds it back.
 */
package com.android.mp3cutter.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.activities.MergeAudioActivity;
import com.android.mp3cutter.adapter.SongAdapter;
import com.android.mp3cutter.callback.AudioListChangeListener;
import com.android.mp3cutter.callback.PositionListener;
import com.android.mp3cutter.callbacks.SongListListener;
import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class MergeFragment extends Fragment {

    public ArrayList<AudioTrack> items = new ArrayList<>();
    public RecyclerView songList;
    public ImageView folderIcon;
    public TextView emptyText;
    public View rootView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Built before any activity is attached, so getActivity() is null here; onCreateView replaces
     * it with an adapter that has the activity, over the same items list.
     */
    public SongAdapter adapter = new SongAdapter(items, getActivity());
    public AudioListChangeListener mergeListener = new AudioListChangeListener() {
        @Override
        public void onAudioListChanged(ArrayList<AudioTrack> audioList) {

        }
    };

    public void setMergeListener(AudioListChangeListener mergeListener) {
        this.mergeListener = mergeListener;
    }


    /**
     * Copies into the existing list rather than replacing it, so the list handed to the adapter is
     * the one that changes; passing this fragment's own items list empties it, since clear runs
     * before addAll.
     */
    public void setItems(ArrayList<AudioTrack> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        // The empty-state views follow the new items once the view exists.
        if (rootView != null) {
            emptyText.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
            folderIcon.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rv_merge_music, container, false);
        songList = (RecyclerView) rootView.findViewById(R.id.rvMergeMusic);
        folderIcon = (ImageView) rootView.findViewById(R.id.iconFolder);
        emptyText = (TextView) rootView.findViewById(R.id.textNoItem);
        // The empty-state views are set here and by each later setItems.
        if (items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            folderIcon.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            folderIcon.setVisibility(View.GONE);
        }
        // The host must be a MergeAudioActivity; any other host throws ClassCastException here.
        final MergeAudioActivity activity = (MergeAudioActivity) getActivity();
        adapter = new SongAdapter(items, getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        songList.setLayoutManager(layoutManager);
        songList.setAdapter(adapter);
        adapter.setListener(new PositionListener() {
            @Override
            public void onSelect(int position) {
                // position indexes items directly, so it must match the adapter's rows over the
                // same list; the track is marked checked and its selected flag cleared before the
                // activity gets it.
                items.get(position).setChecked(true);
                AudioTrack item = items.get(position);
                item.setSelected(false);
                activity.addSong(item);
            }

            @Override
            public void onDeselect(int position) {
                items.get(position).setChecked(false);
                AudioTrack item = items.get(position);
                item.setSelected(false);
                activity.removeSong(item);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks instead of
                // queueing on the serial default.
                new MediaUtils.LoadSongsTask(getActivity(), new SongListListener() {
                    @Override
                    public void updateSongs(ArrayList<AudioTrack> tracks) {
                        super.updateSongs(tracks);
                        mergeListener.onAudioListChanged(tracks);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        });
        return rootView;
    }
}
