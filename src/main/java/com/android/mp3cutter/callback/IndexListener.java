/*
 * Single-method callback that passes one int position to onIndex.
 */
package com.android.mp3cutter.callback;

public interface IndexListener {
    void onIndex(int position);
}
