/*
 * Shows a fixed about screen: newInstance builds the fragment with an empty argument bundle, and
 * onCreateView inflates the about layout, leaving attachment to the fragment manager.
 */
package com.android.mp3cutter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.mp3cutter.R;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_layout, container, false);
    }
}
