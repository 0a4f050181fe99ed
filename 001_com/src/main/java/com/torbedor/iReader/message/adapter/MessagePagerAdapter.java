/*
 * Pages through message fragments by adding each fragment's existing root view to the pager rather
 * than attaching the fragments themselves. Each page's key object is that view, so
 * isViewFromObject compares by identity, and destroyItem only detaches the view and leaves the
 * fragment alive. Page titles come from each fragment's getTitle.
 */
package com.torbedor.iReader.message.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.message.fragment.MessageCommonFragment;

import java.util.List;

public class MessagePagerAdapter extends PagerAdapter {

    public List<MessageCommonFragment> fragments;

    public MessagePagerAdapter(List<MessageCommonFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // getView is null until the fragment's onCreateView has run; errors from addView, such as
        // a null view or one that already has a parent, are printed and skipped, and the view is
        // still returned.
        View view = fragments.get(position).getView();
        try {
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        if (object == null) return;

        container.removeView((View) object);

    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
