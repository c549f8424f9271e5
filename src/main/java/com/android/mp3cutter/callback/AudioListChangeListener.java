/*
 * Single-method callback that passes an ArrayList of AudioTrack to onAudioListChanged.
 */
package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;

public interface AudioListChangeListener {
    void onAudioListChanged(ArrayList<AudioTrack> tracks);
}
