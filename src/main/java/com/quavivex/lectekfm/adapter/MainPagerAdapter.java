/*
 * Pager adapter over two lists supplied from outside. Page i shows mFragments[i] and takes its
 * title from the name of mTitles[i]. The page count comes from the fragment list only, so the
 * title list needs at least as many entries.
 */
package com.quavivex.lectekfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quavivex.lectekfm.bean.AudioType;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页频道页，标题为分类名
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private List<AudioType.AudioBean> mTitles = new ArrayList<>();
    private List<Fragment> mFragments = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTitles(List<AudioType.AudioBean> titles) {
        // Stores the caller's list itself. Neither setter calls notifyDataSetChanged.
        mTitles = titles;
    }

    public void setFragments(List<Fragment> fragments) {
        mFragments = fragments;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position).name;
    }
}
