/*
 * Supplies two fixed pages for a view pager: an all-audio page and a merge-list page. Both
 * fragments are created once, with the adapter, and getItem hands out the same instances on every
 * call.
 */
package com.android.mp3cutter.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.android.mp3cutter.fragment.MergeFragment;
import com.android.mp3cutter.fragment.MergeMusicFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private static int PAGE_COUNT = 2;

    public MergeFragment allAudioFragment = new MergeFragment();
    public MergeMusicFragment mergeFragment;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        mergeFragment = new MergeMusicFragment(context);

    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null.
        switch (position) {
            case 0:
                return allAudioFragment;
            case 1:
                return mergeFragment;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every position other than 0 gets the merge-list title.
        if (position == 0) {
            return "All Audio";
        } else {
            return "Merge List";
        }
    }
}
