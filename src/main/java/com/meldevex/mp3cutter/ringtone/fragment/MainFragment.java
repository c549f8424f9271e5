/*
 * Overrides HomeFragment's three navigation hooks so that each one starts the ad-bearing variant
 * of its screen. All three run onBeforeNavigate first and then start the activity.
 */
package com.meldevex.mp3cutter.ringtone.fragment;

import android.content.Intent;

import com.android.mp3cutter.fragment.HomeFragment;
import com.meldevex.mp3cutter.ringtone.activity.ChooseAudioFileActivity2;
import com.meldevex.mp3cutter.ringtone.activity.ConvertActivity2;
import com.meldevex.mp3cutter.ringtone.activity.StudioActivity2;

/**
 * The home screen of the app: the cutter, converter and studio entries open the "...2" screens,
 * which add a banner. Merge keeps the base screen.
 */
public class MainFragment extends HomeFragment {
    @Override
    protected void openCutter() {
        // Runs before startActivity in every entry, so HomeFragment's pre-navigation step still
        // happens.
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), ChooseAudioFileActivity2.class);
        // Same "action" extra as the base cutter entry.
        intent.putExtra("action", "cut_music");
        startActivity(intent);
    }

    @Override
    protected void openConvert() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), ConvertActivity2.class);
        // No extras here, unlike the cutter entry.
        startActivity(intent);
    }

    @Override
    protected void openStudio() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), StudioActivity2.class);
        startActivity(intent);
    }
}
