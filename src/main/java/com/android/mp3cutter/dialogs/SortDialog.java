/*
 * A dialog that lets the user choose one of four sort orders for a list of audio tracks and
 * returns a sorted copy with the chosen key. The constructor only stores the list and the current
 * key. onCreate builds the views, marks the current key's radio image and wires each row. A tap on
 * a row updates the images, stores the new key, runs getSortedFiles and passes the result and key
 * to sortListener before dismissing. setSortListener must be called before a row is tapped, or the
 * default no-op listener receives the result.
 */
package com.android.mp3cutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.AudioListNamedListener;
import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortDialog extends Dialog {

    /**
     * Holds the caller's list after construction; sorting works on a copy, so this list keeps its
     * order.
     */
    ArrayList<AudioTrack> audioFiles = new ArrayList<>();
    AudioListNamedListener sortListener;
    /**
     * Expected to be sort_name, sort_size, sort_date or sort_type; any other value leaves the list
     * unsorted and no radio image picked.
     */
    private String sortKey;

    public SortDialog(Context context, ArrayList<AudioTrack> audioFiles, String sortKey) {
        super(context);
        this.audioFiles = audioFiles;
        this.sortKey = sortKey;

        // A no-op default, so row taps have a listener to call before setSortListener replaces it.
        sortListener = new AudioListNamedListener() {
            @Override
            public void onAudioListNamed(ArrayList<AudioTrack> audioFiles, String sortKey) {

            }
        };
    }

    /**
     * Copies the list first, so only the copy is reordered. Collections.sort is stable, so tracks
     * with equal keys keep their input order. An unknown key returns the copy unchanged.
     */
    private ArrayList<AudioTrack> getSortedFiles() {
        ArrayList<AudioTrack> sortedList = new ArrayList<>();
        sortedList.addAll(audioFiles);
        switch (sortKey) {
            case "sort_name":

                // Example: a track titled "beta" against an untitled track named "Alpha.mp3"
                // compares "alpha.mp3" with "beta", so the untitled track comes first.
                Collections.sort(sortedList, new Comparator<AudioTrack>() {
                    public int compare(AudioTrack cmpAudio, AudioTrack cmpAudioAgainst) {
                        final String lhsSortKey, rhsSortKey;

                        // Uses the lowercased title, or the lowercased display name when the title
                        // is null or empty, on each side independently. An untitled track is
                        // therefore ranked by its display name against another track's title.
                        // getDisplayName must be non-null whenever the title is empty.
                        if (!TextUtils.isEmpty(cmpAudio.getTitle()) && !TextUtils.isEmpty(cmpAudioAgainst.getTitle())) {
                            lhsSortKey = cmpAudio.getTitle().toLowerCase();
                            rhsSortKey = cmpAudioAgainst.getTitle().toLowerCase();
                        } else if (TextUtils.isEmpty(cmpAudio.getTitle()) && !TextUtils.isEmpty(cmpAudioAgainst.getTitle())) {
                            lhsSortKey = cmpAudio.getDisplayName().toLowerCase();
                            rhsSortKey = cmpAudioAgainst.getTitle().toLowerCase();
                        } else if (!TextUtils.isEmpty(cmpAudio.getTitle()) && TextUtils.isEmpty(cmpAudioAgainst.getTitle())) {
                            lhsSortKey = cmpAudio.getTitle().toLowerCase();
                            rhsSortKey = cmpAudioAgainst.getDisplayName().toLowerCase();
                        } else {
                            lhsSortKey = cmpAudio.getDisplayName().toLowerCase();
                            rhsSortKey = cmpAudioAgainst.getDisplayName().toLowerCase();
                        }

                        // String compareTo orders by UTF-16 code units with no numeric awareness,
                        // so "track10" sorts before "track2".
                        return lhsSortKey.compareTo(rhsSortKey);
                    }
                });

                break;

            case "sort_size":

                Collections.sort(sortedList, new Comparator<AudioTrack>() {
                    public int compare(AudioTrack file1, AudioTrack file2) {
                        // Both branches give the same ascending order by getSize. Long.compare
                        // only exists from API 19.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Ascending, so the smallest file comes first.
                            return Long.compare(file1.getSize(), file2.getSize());
                        } else {
                            if (file1.getSize() == file2.getSize()) {
                                return 0;
                            } else if (file1.getSize() > file2.getSize()) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    }
                });

                break;

            case "sort_date":

                Collections.sort(sortedList, new Comparator<AudioTrack>() {
                    public int compare(AudioTrack file1, AudioTrack file2) {
                        // The difference is a long, and signum reduces it to -1, 0 or 1 so the
                        // comparator can return an int; smaller date values sort first.
                        return Long.signum(file1.getDate() - file2.getDate());
                    }
                });
                break;

            case "sort_type":

                Collections.sort(sortedList, new Comparator<AudioTrack>() {
                    public int compare(AudioTrack file1, AudioTrack file2) {
                        // getType must be non-null on both elements, or compareTo throws.
                        return file1.getType().compareTo(file2.getType());
                    }
                });
                break;
            default:
                break;
        }

        return sortedList;
    }

    public void setSortListener(AudioListNamedListener listener) {
        this.sortListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView adds content to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sort_popup);
        final ImageView rbDate = (ImageView) findViewById(R.id.rbDate);
        final ImageView rbSize = (ImageView) findViewById(R.id.rbSize);
        final ImageView rbName = (ImageView) findViewById(R.id.rbName);
        final ImageView rbType = (ImageView) findViewById(R.id.rbType);

        LinearLayout layoutDate = (LinearLayout) findViewById(R.id.layoutDate);
        LinearLayout layoutSize = (LinearLayout) findViewById(R.id.layoutSize);
        LinearLayout layoutName = (LinearLayout) findViewById(R.id.layoutName);
        LinearLayout layoutType = (LinearLayout) findViewById(R.id.layoutType);

        // All four images are reset before the current key is marked, so at most one shows as
        // picked.
        rbName.setImageResource(R.mipmap.radio_empty);
        rbDate.setImageResource(R.mipmap.radio_empty);
        rbSize.setImageResource(R.mipmap.radio_empty);
        rbType.setImageResource(R.mipmap.radio_empty);

        switch (sortKey) {
            case "sort_name":
                rbName.setImageResource(R.mipmap.radio_pick);
                break;
            case "sort_date":
                rbDate.setImageResource(R.mipmap.radio_pick);
                break;
            case "sort_size":
                rbSize.setImageResource(R.mipmap.radio_pick);
                break;
            case "sort_type":
                rbType.setImageResource(R.mipmap.radio_pick);
                break;
            default:
                break;
        }

        // Each row handler follows the same order. The key is stored before getSortedFiles runs
        // because that method reads the sortKey field rather than taking an argument.
        layoutDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbDate.setImageResource(R.mipmap.radio_pick);
                rbName.setImageResource(R.mipmap.radio_empty);
                rbType.setImageResource(R.mipmap.radio_empty);
                rbSize.setImageResource(R.mipmap.radio_empty);
                sortKey = "sort_date";
                sortListener.onAudioListNamed(getSortedFiles(), sortKey);
                dismiss();
            }
        });
        layoutName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbDate.setImageResource(R.mipmap.radio_empty);
                rbName.setImageResource(R.mipmap.radio_pick);
                rbType.setImageResource(R.mipmap.radio_empty);
                rbSize.setImageResource(R.mipmap.radio_empty);
                sortKey = "sort_name";
                sortListener.onAudioListNamed(getSortedFiles(), sortKey);
                dismiss();
            }
        });
        layoutSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbDate.setImageResource(R.mipmap.radio_empty);
                rbName.setImageResource(R.mipmap.radio_empty);
                rbType.setImageResource(R.mipmap.radio_empty);
                rbSize.setImageResource(R.mipmap.radio_pick);
                sortKey = "sort_size";
                sortListener.onAudioListNamed(getSortedFiles(), sortKey);
                dismiss();
            }
        });
        layoutType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbDate.setImageResource(R.mipmap.radio_empty);
                rbName.setImageResource(R.mipmap.radio_empty);
                rbType.setImageResource(R.mipmap.radio_pick);
                rbSize.setImageResource(R.mipmap.radio_empty);
                sortKey = "sort_type";
                sortListener.onAudioListNamed(getSortedFiles(), sortKey);
                dismiss();
            }
        });
    }
}
