/*
 * Callback that passes three ints named hour, minute and second.
 */
package com.android.mp3cutter.callback;

public interface TripleIntListener {
    void onThreeInts(int hour, int minute, int second);
}
