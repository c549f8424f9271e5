/*
 * Callback that passes a RecyclerView ViewHolder and its MotionEvent to the implementer.
 */
package com.android.mp3cutter.callback;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public interface TouchListener {
    void onTouch(RecyclerView.ViewHolder holder, MotionEvent motionEvent);
}
