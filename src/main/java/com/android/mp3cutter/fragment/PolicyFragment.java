/*
 * Shows the static policy page: newInstance attaches an empty argument bundle, and onCreateView
 * only inflates policy_layout without attaching it to the container.
 */
package com.android.mp3cutter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.mp3cutter.R;

public class PolicyFragment extends Fragment {

    public static PolicyFragment newInstance(){
        Bundle args = new Bundle();
        PolicyFragment fragment = new PolicyFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.policy_layout,container,false);

    }
}
