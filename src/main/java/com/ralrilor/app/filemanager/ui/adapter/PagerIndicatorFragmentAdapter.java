/*
 * Backs a view pager with a list of title and fragment pairs. The pair's first value is the page
 * title and its second is the page fragment, and the pages are held by reference.
 */
package com.ralrilor.app.filemanager.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;

import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;

import java.util.List;

public class PagerIndicatorFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Pair<String, ? extends BaseFragment>> pages;


    public PagerIndicatorFragmentAdapter(FragmentManager fm, List<Pair<String, ? extends BaseFragment>> pages) {
        super(fm);
        this.setPages(pages);
    }

    @Nullable
    public BaseFragment getFragment(int position) {
        try {
            // Any exception, such as an out-of-range position or a null pages list, returns null
            // instead.
            return pages.get(position).second;
        } catch (Exception ignored) {

        }
        return null;
    }


    /**
     * Only replaces the reference; getCount reads its size.
     */
    public void setPages(List<Pair<String, ? extends BaseFragment>> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    @Nullable
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unlike getFragment, an out-of-range position throws here.
        return pages.get(position).first;
    }

}
