/*
 * Single-method callback that hands one AudioTrack to its implementer.
 */
package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.AudioTrack;

public interface AudioItemClickListener {
    void onAudioItemClick(AudioTrack audioTrack);
}
