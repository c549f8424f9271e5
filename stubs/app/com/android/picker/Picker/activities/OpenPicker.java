/*
 * Stand-in for the OpenPicker entry point of the file picker library the app was built with, which
 * no registry here serves. Each open call starts PickerActivity at the given folder; the listener
 * waits in PickerActivity until the user picks.
 */
package com.android.picker.Picker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.picker.Picker.FilePickListener;
import com.android.picker.Picker.PickerListener;

public class OpenPicker {
    public static void open(Context context, String dir, FilePickListener listener) {
        start(context, dir, listener);
    }

    public static void open(Context context, String dir, PickerListener listener) {
        start(context, dir, listener);
    }

    /**
     * Folder mode: the screen gets a "Select this folder" button and lists folders only.
     */
    public static void open(Context context, String dir, PickerCallback callback) {
        start(context, dir, callback);
    }

    private static void start(Context context, String dir, Object listener) {
        PickerActivity.pendingListener = listener;
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_DIR, dir);
        // A plain Context (SettingsActivity passes its base context) can only start an activity
        // in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
