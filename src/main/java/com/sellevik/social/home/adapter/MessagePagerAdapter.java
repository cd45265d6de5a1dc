/*
 * Serves ViewPager2 pages from the fragment list given at construction: position n returns the nth
 * fragment, and the page count is the list size.
 */
package com.sellevik.social.home.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * ViewPager2 的页面适配器，页面为传入的 Fragment 列表
 */
public class MessagePagerAdapter extends FragmentStateAdapter {

    /**
     * The caller's list is stored as is, not copied, and each position must be within its bounds.
     */
    private final List<Fragment> mFragments;

    public MessagePagerAdapter(@NonNull FragmentActivity activity, List<Fragment> fragments) {
        super(activity);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragments.size();
    }
}
