/*
 * Callback that passes a file name string and an int file type.
 */
package com.android.mp3cutter.callback;

public interface NamedIntListener {
    void onNamedInt(String fileName, int fileType);
}
