/*
 * Empty-default callback; subclasses override onPathSelected to receive a chosen path.
 */
package com.android.mp3cutter.callbacks;

public class PathSelectListener {
    public void onPathSelected(String path) {

    }
}
