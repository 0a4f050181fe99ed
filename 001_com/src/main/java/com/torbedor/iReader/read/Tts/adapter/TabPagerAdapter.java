/*
 * Each page is added to the container in instantiateItem and removed in destroyItem. The object
 * returned for a page is the view itself, so isViewFromObject can match pages by identity.
 */
package com.torbedor.iReader.read.Tts.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import tab.TabPage;

/**
 * Pager over TabPages. Each page is the tab's container if it has one, otherwise the tab's bare
 * view.
 */
public class TabPagerAdapter extends PagerAdapter {

    public List<TabPage> tabs;

    public TabPagerAdapter(List<TabPage> tabs) {
        this.tabs = tabs;
    }

    public List<TabPage> getTabs() {
        return tabs;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null tab list gives zero pages.
        return tabs == null ? 0 : tabs.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A tab's container takes precedence over its bare view, and the same object that is added
        // is the one returned.
        ViewGroup viewGroup = tabs.get(position).getContainer();
        if (viewGroup == null) {
            container.addView(tabs.get(position).getView());
            return tabs.get(position).getView();
        }
        container.addView(viewGroup);
        return viewGroup;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works here because instantiateItem returns the added view as the page object.
        return view == object;
    }
}
