/*
 * Single-method callback that passes an ArrayList of AudioTrack to onAudioList.
 */
package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;

public interface AudioListListener {
    void onAudioList(ArrayList<AudioTrack> tracks);
}
