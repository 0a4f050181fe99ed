/*
 * Pager adapter contract that adds a subtitle for each page beside the standard title.
 */
package com.torbedor.iReader.ui.adapter;

import androidx.viewpager.widget.PagerAdapter;

public abstract class BaseTabPagerAdapter extends PagerAdapter {

    public abstract String getSubTitle(int position);
}
