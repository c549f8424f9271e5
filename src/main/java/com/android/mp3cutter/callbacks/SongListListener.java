/*
 * Empty-default callback; subclasses override updateSongs to receive a new track list.
 */
package com.android.mp3cutter.callbacks;

import com.android.mp3cutter.model.AudioTrack;

import java.util.ArrayList;

public class SongListListener {
    public void updateSongs(ArrayList<AudioTrack> songList) {
    }
}
