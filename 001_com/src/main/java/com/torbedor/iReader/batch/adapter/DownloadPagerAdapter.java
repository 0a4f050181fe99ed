/*
 * Feeds a ViewPager with one page per DownloadPanel. Each page is a new full-size FrameLayout that
 * stacks the panel's manage view, recycler view, delete view and empty view in that order, so
 * later views are drawn on top. Positions 0 and 1 get the downloaded and downloading empty texts;
 * any other position keeps whatever its empty view already shows. Page titles come from the panels
 * themselves.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

import app.download2.DownloadPanel;

/**
 * 下载管理页面的适配器，用于管理已下载和下载中两个Tab页面
 */
public class DownloadPagerAdapter extends PagerAdapter {
    // Tab页索引常量
    public static final int TAB_DOWNLOADED = 0;    // 已下载Tab的索引
    /**
     * The indices match the page order in the list passed in, and instantiateItem uses them to
     * choose the empty text.
     */
    public static final int TAB_DOWNLOADING = 1;   // 下载中Tab的索引

    // 初始Tab索引，默认为下载中
    public int tabIndex = TAB_DOWNLOADING;

    // 存储两个页面的视图容器
    public List<DownloadPanel> pages;

    /**
     * 构造函数
     *
     * @param entities 页面视图列表，包含已下载和下载中两个页面的视图容器
     * @param index    初始选中的Tab索引
     */
    public DownloadPagerAdapter(List<DownloadPanel> entities, int index) {
        pages = entities;
        tabIndex = index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the wrapper FrameLayout that instantiateItem returned, so removing it
        // drops all four panel views together.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout layout = new FrameLayout(container.getContext());
        ViewGroup.LayoutParams params = 
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        // The order of these four calls sets the stacking, with the empty view added last so it
        // covers the list when shown.
        layout.addView(pages.get(position).getManageView());
        layout.addView(pages.get(position).getRecyclerView());
        layout.addView(pages.get(position).getDeleteView());
        layout.addView(pages.get(position).getEmptyView());

        if (position == TAB_DOWNLOADED){
            pages.get(position).getEmptyView().setEmptyText(APP.getString(R.string.downloaded_empty));
        }else if (position == TAB_DOWNLOADING){
            pages.get(position).getEmptyView().setEmptyText(APP.getString(R.string.downloading_empty));
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container,
                               int position,
                               Object object) {
        // Only delegates to the default behaviour.
        super.setPrimaryItem(container, position, object);
    }

    /**
     * 获取指定位置的页面标题
     *
     * @param position 页面位置
     * @return 页面的标题文本
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come straight from the panel at that position.
        return pages.get(position).getTitle();
    }
}
