/*
 * Builds the discover tab: a ViewPager holding two child fragments through
 * TabFragmentPagerAdapter, with a TabLayout tied to it. The titles given to the adapter label the
 * two tabs in the same order as the pages. Each view creation also shows the action bar and sets
 * its title. Page start and end events go to analytics from onResume and onPause.
 */
package com.velrorio.yicfjmmy.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.TabFragmentPagerAdapter;
import com.umeng.analytics.MobclickAgent;

/**
 * 发现
 * The discover tab: two pages, the picture feed (DiscoverPicturesFragment) and nearby users
 * (DiscoverNearbyFragment), switched with tabs.
 */
public class DiscoverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built anew on each call: the pages are child fragments, which keep their own views and
        // data.
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's, and lets them be found again when the view is rebuilt.
        viewPager.setAdapter(new TabFragmentPagerAdapter(getChildFragmentManager(),
                new Fragment[]{new DiscoverPicturesFragment(), new DiscoverNearbyFragment()},
                new CharSequence[]{getString(R.string.discover_tab_pictures), getString(R.string.discover_tab_nearby)}));
        // setupWithViewPager creates one tab per page from the adapter's page titles and keeps the
        // selected tab and page in step.
        tabLayout.setupWithViewPager(viewPager);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_discover);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible stretch counts as one page view.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
