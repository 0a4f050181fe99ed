/*
 * Pager adapter whose pages are the inner views of a list of tabs. Each tab supplies its page
 * view, title and subtitle, and the view itself serves as the page key.
 */
package com.torbedor.iReader.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.view.widget.linkageView.LinkageRecyclerViewPagerTab;

import java.util.List;

public class RecyclerViewPagerAdapter extends BaseTabPagerAdapter {
    public List<LinkageRecyclerViewPagerTab> tabs;

    public RecyclerViewPagerAdapter(List<LinkageRecyclerViewPagerTab> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the tab's view as the page
        // key.
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list or a position past the end of the list yields an empty title instead of
        // throwing.
        if (tabs != null && position < tabs.size()) {
            return tabs.get(position).getPageTitle();
        }
        return "";
    }

    @Override
    public String getSubTitle(int position) {
        return tabs.get(position).getPageSubTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (tabs.get(position) != null) {
            container.addView(tabs.get(position).getInnerView());
            return tabs.get(position).getInnerView();
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the view added in instantiateItem, so casting it back removes that exact
        // page.
        container.removeView((View) object);
    }
}
