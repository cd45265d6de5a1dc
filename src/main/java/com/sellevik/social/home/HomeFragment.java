/*
 * Hosts the three home tabs, dynamic, people nearby and recommend, in a ViewPager2 that changes
 * page only through the tab bar. On each page change it tells an OnValueChangeListener whether the
 * selected page is not the recommend tab. It also keeps a reference to the CityFragment page so
 * the owner can pause and resume it by hand.
 */
package com.sellevik.social.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sellevik.social.R;
import com.sellevik.social.message.NearbyFragment;
import com.sellevik.social.utils.AppUtils;

public class HomeFragment extends Fragment {
    private ViewPager2 homeViewPager;
    private TabLayout homeTopTab;

    private CityFragment cityFragment;

    /**
     * Receives false when the recommend tab at index 2 is selected, and true for the other two.
     */
    public interface OnValueChangeListener {
        void onValueChanged(boolean isVisible);
    }

    private OnValueChangeListener mListener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        int statusHeight = AppUtils.getStatusBarHeight(requireContext());
        View statusBarView = v.findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(statusBarView, statusHeight);

        homeTopTab = v.findViewById(R.id.home_top_tab);
        homeViewPager = v.findViewById(R.id.home_view_pager);
        // Swiping is turned off, so pages change only through the tabs.
        homeViewPager.setUserInputEnabled(false);
        homeViewPager.setAdapter(new FragmentStateAdapter(getChildFragmentManager(), getLifecycle()) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new MomentFragment();
                    case 1:
                        return new NearbyFragment();
                    case 2:
                        // This is the only place the reference is set, so it stays null until the
                        // adapter first builds the recommend page, and again after onDestroyView.
                        // newInstance receives the page index 2.
                        cityFragment=CityFragment.newInstance(2);
                        return cityFragment;
                    default:
                        return new NearbyFragment();
                }
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });

        // Tab labels must stay in the same index order as createFragment.
        new TabLayoutMediator(homeTopTab, homeViewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(R.string.dynamic);
                    break;
                case 1:
                    tab.setText(R.string.people_nearby);
                    break;
                case 2:
                    tab.setText(R.string.recommend);
                    break;
            }
        }).attach();
        homeViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                boolean isVisible = position != 2;

                sendValueToActivity(isVisible);

            }
        });
        return v;
    }




    /**
     * Lets the owner forward pause and resume by hand when it hides or shows this fragment, which
     * the lifecycle does not report to the pages. The fragment's own onPause and onResume already
     * reach the current page through the child fragment manager.
     */
    public void onFragmentPause() {
        // 当前页为推荐页时，同步暂停CityFragment
        if (homeViewPager != null && homeViewPager.getCurrentItem() == 2 && cityFragment != null) {
            cityFragment.onPause();
        }
    }

    /**
     * Uses the same condition as onFragmentPause, so a resume reaches the recommend page only
     * while it is current and has been built.
     */
    public void onFragmentResume() {
        // 当前页为推荐页时，同步恢复CityFragment
        if (homeViewPager != null && homeViewPager.getCurrentItem() == 2 && cityFragment != null) {
            cityFragment.onResume();
        }
    }

    /**
     * A listener set here replaces the one from onAttach. If the fragment is attached again to a
     * context that implements the interface, onAttach overwrites it.
     */
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity that implements the interface becomes the listener without calling
        // setOnValueChangeListener.
        if (context instanceof OnValueChangeListener) {
            mListener = (OnValueChangeListener) context;
        }
    }

    /**
     * Page changes made before any listener is set are dropped, not queued.
     */
    private void sendValueToActivity(boolean newValue) {
        if (mListener != null) {
            mListener.onValueChanged(newValue);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 清理视图和页面引用; the listener set in onAttach or by the owner stays for the next view and is
        // released in onDetach.
        homeViewPager = null;
        cityFragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
