package com.android.mp3cutter.callback;

public interface TextPairListener {
    /**
     * Receives a track's path and its title.
     */
    void onPair(String path, String title);
}
