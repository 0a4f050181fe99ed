/*
 * Pager adapter over prebuilt ItemViews pages, each carrying its view, a title label and a
 * subtitle detail. The page view doubles as the key that isViewFromObject compares by identity.
 */
package com.torbedor.iReader.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.model.ItemViews;

import java.util.List;

public class ViewsPageAdapter extends BaseTabPagerAdapter {
    public List<ItemViews> pages;

    public ViewsPageAdapter(List<ItemViews> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).label;
    }

    @Override
    public String getSubTitle(int position) {
        return pages.get(position).detail;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position).view;
        if (view == null) {
            return null;
        }

        // A view can have only one parent, so it is detached from any earlier container before
        // being added here.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        view.setTag(position);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view stored for the position rather than the passed key; both are the same
        // view when instantiateItem added it.
        container.removeView(pages.get(position).view);
    }
}
