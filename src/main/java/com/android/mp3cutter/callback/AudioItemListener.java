/*
 * Single-method callback that passes one AudioTrack to onAudioItem.
 */
package com.android.mp3cutter.callback;

import com.android.mp3cutter.model.AudioTrack;

public interface AudioItemListener {
    void onAudioItem(AudioTrack audioTrack);
}
