/*
 * Adds a banner ad to the screen inherited from ChooseFileActivity: once the parent's onCreate has
 * built the layout, the extension_container view is looked up and passed to AdManager.
 */
package com.meldevex.mp3cutter.ringtone.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.android.mp3cutter.activities.ChooseFileActivity;
import com.meldevex.mp3cutter.ringtone.R;
import com.meldevex.mp3cutter.ringtone.a.AdManager;

public class ChooseAudioFileActivity2 extends ChooseFileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the layout exists; the layout must give extension_container
        // as a LinearLayout, or this cast fails.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.extension_container);
        AdManager.getInstance().showBanner(this, adContainer);
    }
}
