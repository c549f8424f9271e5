/*
 * Callback that passes an AudioTrack list together with a sortKey string.
 */
package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;

public interface AudioListNamedListener {
    void onAudioListNamed(ArrayList<AudioTrack> sortedTracks, String sortKey);
}
