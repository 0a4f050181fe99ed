/*
 * Hosts a pager of caller-supplied pages under a tab strip. The constructor inflates the layout
 * and wires the pager's adapter. Afterwards callers assign tabColor, call setMarks to build the
 * tabs, and call setPages to hand over the page views. The inner adapter reads those views
 * directly from the shared pages list.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.View.box.ZYTabView;

import java.util.List;

public class ReadChapterMarkLayout extends LinearLayout {
    public List<View> pages;
    public ZYTabView tab;
    public IreaderViewPager viewPager;
    public PagerAdapter adapter;
    /**
     * Colour for unselected tabs and, at 10% alpha, for the divider; setMarks reads it, so assign
     * it before calling that.
     */
    public int tabColor;
    public int[] marks;

    public ReadChapterMarkLayout(Context context) {
        this(context, null);
    }

    public ReadChapterMarkLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void setMarks(int[] marks) {
        this.marks = marks;
        tab.setUnSelectedTabColor(tabColor);
        tab.buildTab(marks);
        // The unsigned shift keeps alpha in 0..255 even when the colour int is negative, and the
        // mask keeps the RGB bits unchanged.
        tab.setDivColor(((int) ((tabColor >>> 24) * 0.1F) << 24) + (tabColor & 0xffffff));
    }

    /**
     * The adapter reads this list each time it is asked and is notified here.
     */
    public void setPages(List<View> pages) {
        this.pages = pages;
        adapter.notifyDataSetChanged();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pop_read_chapter_bookmark, this);

        viewPager = (IreaderViewPager) findViewById(R.id.chapViewPager);

        adapter = new ChapterPagerAdapter();
        viewPager.setAdapter(adapter);

        tab = (ZYTabView) findViewById(R.id.aliquot_ex);
        tab.setTabTextSize(16);
        // This runs from the constructor, so tabColor is still 0 and marks still null; setMarks
        // applies the values set later to the tab. For the divider, 0xFF333333 gives 0x19333333: alpha 255 *
        // 0.1 = 25.5, truncated to 25.
        tab.setUnSelectedTabColor(tabColor);
        tab.buildTab(marks);
        // divider: tab color with alpha reduced to 10%
        tab.setDivColor(((int) ((tabColor >>> 24) * 0.1F) << 24) + (tabColor & 0xffffff));
    }

    public class ChapterPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero pages, so the pager shows nothing until setPages is
            // called.
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default PagerAdapter answer is POSITION_UNCHANGED, so notifyDataSetChanged keeps
            // pages already created in place.
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            if (view == null) return null;
            // A View may have only one parent, so a page still attached elsewhere is detached
            // first; otherwise addView would throw.
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
