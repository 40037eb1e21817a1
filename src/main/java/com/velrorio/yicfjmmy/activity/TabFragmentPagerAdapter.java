/*
 * Backs a ViewPager with a fixed set of ready-made fragments and their tab titles. setupTabs
 * builds the adapter on the activity's fragment manager, puts it on the activity's pager and links
 * the activity's TabLayout, so each tab's text comes from getPageTitle.
 */
package com.velrorio.yicfjmmy.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;

/**
 * Fixed list of titled fragment pages for the ViewPager + TabLayout screens.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Parallel to mTitles. getCount uses this length alone, so mTitles needs at least as many
     * entries or getPageTitle goes out of bounds.
     */
    private final Fragment[] mFragments;
    private final CharSequence[] mTitles;

    public TabFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments, CharSequence[] titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    /**
     * Fills the activity's R.id.viewpager with the pages, keeps them all alive, and ties
     * R.id.tab_layout to it.
     */
    public static ViewPager setupTabs(BaseActivity activity, Fragment[] fragments, CharSequence[] titles) {
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabFragmentPagerAdapter(activity.getSupportFragmentManager(), fragments, titles));
        // With three pages the limit is 2, so every page stays created while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(fragments.length - 1);
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Runs after the adapter is set, so the tabs are built from getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        return viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance passed in, never a new one.
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
