package com.android.mp3cutter.callback;

public interface TextPairListener {
    /**
     * Receives two paths, named for a cut output and a merge output.
     */
    void onPair(String cutPath, String mergePath);
}
