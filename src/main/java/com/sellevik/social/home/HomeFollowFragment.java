/*
 * Hosts two tabs over the signed-in user's lists: the follow list, and a FansFragment created with
 * 1 as its first argument and labelled with the each_follow string. A spacer at the top is sized
 * to the status bar height.
 */
package com.sellevik.social.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sellevik.social.R;
import com.sellevik.social.home.adapter.MessagePagerAdapter;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.FansFragment;
import com.sellevik.social.me.FollowFragment;
import com.sellevik.social.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFollowFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_follow, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        int statusHeight = AppUtils.getStatusBarHeight(requireContext());
        View statusBarView = view.findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusHeight);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager =view.findViewById(R.id.view_pager);
        List<Fragment> fragmentList = new ArrayList<>();
        // Both pages are built for the current user's id when the view is created. Tab labels
        // follow the same order, index 0 then index 1.
        fragmentList.add(FollowFragment.newInstance(LoginManager.getUserInfo().userId));
        fragmentList.add(FansFragment.newInstance(1,LoginManager.getUserInfo().userId));
        viewPager.setAdapter(new MessagePagerAdapter(requireActivity(),fragmentList));
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if(position==0){
                tab.setText(R.string.follow);
            }else{
                tab.setText(R.string.each_follow);
            }
        }).attach();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
