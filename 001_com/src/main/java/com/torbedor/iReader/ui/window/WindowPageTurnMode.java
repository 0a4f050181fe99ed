/*
 * Shows a bottom panel listing five page-turn effects and applies the chosen one to the shared
 * read config. `build` inflates the footer. `buildView` then finds the five items in it, labels
 * them and tags each with an integer mode parsed from a string resource; all five share one click
 * listener. `initSelection` records the mode in effect at build time and highlights the matching
 * item. A click writes the new mode into the config and moves the highlight. On `close`, the
 * listener learns whether the mode now differs from the one recorded at build time.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.ui.view.LineItemWithSelectFrameLayout;

import event.EventTracker;

public class WindowPageTurnMode extends WindowBase {
    /**
     * Callback fired from close with whether the effect mode changed since the panel was built,
     * plus the mode in effect at close.
     */
    public interface IListener {
        void onClose(boolean changed, int effectMode);
    }

    public View mFooterView;
    public LineItemWithSelectFrameLayout mScrollHorItem;
    public LineItemWithSelectFrameLayout mPageItem;
    public LineItemWithSelectFrameLayout mScrollVerItem; // 滚动
    public LineItemWithSelectFrameLayout mCoverItem; // 全覆盖
    public LineItemWithSelectFrameLayout mNoneItem; // 无
    public View.OnClickListener mItemClickListener;
    public IListener mListener;
    /**
     * Effect mode read from the config in initSelection; close compares the config's mode against
     * it to compute the changed flag.
     */
    public int mCurrentMode;

    public WindowPageTurnMode(Context context) {
        super(context);
    }

    public WindowPageTurnMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowPageTurnMode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads every child from mFooterView, so build must inflate and assign it before calling this.
     */
    private void buildView(ViewGroup view) {
        mScrollHorItem = mFooterView.findViewById(R.id.page_turn_scroll_hor);
        mPageItem = mFooterView.findViewById(R.id.page_turn_fangzhen);
        mScrollVerItem = mFooterView.findViewById(R.id.page_turn_scroll_ver);
        mCoverItem = mFooterView.findViewById(R.id.page_turn_fugai);
        mNoneItem = mFooterView.findViewById(R.id.page_turn_none);

        View closeButton = mFooterView.findViewById(R.id.page_turn_close);

        mScrollHorItem.setData(APP.getString(R.string.pageturn_effect_scroll_hor));
        mPageItem.setData(APP.getString(R.string.pageturn_effect_page));
        mScrollVerItem.setData(APP.getString(R.string.pageturn_effect_scroll));
        mCoverItem.setData(APP.getString(R.string.pageturn_effect_full));
        mNoneItem.setData(APP.getString(R.string.pageturn_effect_null));

        // Each tag is the integer mode for its item; changeEffect and initSelection compare these
        // tags with the config's mBookEffectMode. Integer.parseInt throws NumberFormatException if
        // a resource is not numeric.
        mScrollHorItem.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_hor_value)));
        mPageItem.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        mScrollVerItem.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
        mCoverItem.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
        mNoneItem.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        // All five items receive the same listener instance, created on first use by
        // getItemClickListener.
        mScrollHorItem.setOnClickListener(getItemClickListener());
        mPageItem.setOnClickListener(getItemClickListener());
        mScrollVerItem.setOnClickListener(getItemClickListener());
        mCoverItem.setOnClickListener(getItemClickListener());
        mNoneItem.setOnClickListener(getItemClickListener());

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Creates the shared item listener lazily and caches it in mItemClickListener so every item
     * and later call reuse one object.
     */
    private View.OnClickListener getItemClickListener() {
        if (mItemClickListener == null) {
            mItemClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A click on the already highlighted item is ignored, so reselecting the
                    // current effect writes nothing and reports nothing.
                    if (v.isSelected()) {
                        return;
                    }

                    // The highlight moves only when changeEffect reports that it actually applied
                    // a different mode.
                    if (changeEffect(v)) {
                        setSelectedItem(v);
                    }
                }
            };
        }
        return mItemClickListener;
    }

    /**
     * Returns false without side effects when the tapped item's tag equals the stored mode.
     * Otherwise it stores the mode, switches the read mode, reports a click event matching one of
     * four item modes, and returns true. The none item's mode matches none of these branches, so
     * choosing it reports no event.
     */
    private boolean changeEffect(View view) {
        int mode = (Integer) view.getTag();
        if (mode == ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            return false;
        }

        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(mode);
        // A mode of exactly 3 switches the read mode to Scroll; every other mode switches it to
        // Read.
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(mode == 3 ? Config_Read.ReadMode.Scroll : Config_Read.ReadMode.Read);
        if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
            EventTracker.reportClick(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "pageturn_simulation", "设置翻页仿真");
        } else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
            EventTracker.reportClick(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "pageturn_vertical", "设置翻页竖滑");
        } else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
            EventTracker.reportClick(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "pageturn_cover", "设置翻页覆盖");
        } else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_hor_value))) {
            EventTracker.reportClick(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "pageturn_side", "设置翻页_横滑");
        }
        return true;
    }

    /**
     * Checks the four item tags in order; a mode matching none of them highlights mNoneItem.
     */
    private void initSelection() {
        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        this.mCurrentMode = mode;
        final View itemToSelect;
        if (mode == (Integer) mScrollHorItem.getTag()) {
            itemToSelect = mScrollHorItem;
        } else if (mode == (Integer) mPageItem.getTag()) {
            itemToSelect = mPageItem;
        } else if (mode == (Integer) mScrollVerItem.getTag()) {
            itemToSelect = mScrollVerItem;
        } else if (mode == (Integer) mCoverItem.getTag()) {
            itemToSelect = mCoverItem;
        } else { // 无翻页
            itemToSelect = mNoneItem;
        }

        setSelectedItem(itemToSelect);
    }

    /**
     * Clears all five items before selecting one, so exactly one item is shown as selected.
     */
    private void setSelectedItem(final View view) {
        mScrollHorItem.setSelected(false);
        mPageItem.setSelected(false);
        mScrollVerItem.setSelected(false);
        mCoverItem.setSelected(false);
        mNoneItem.setSelected(false);
        view.setSelected(true);
    }

    @Override
    public void build(int keyWord) {
        super.build(keyWord);
        enableAnimation();

        // The footer must be inflated and attached before buildView and initSelection, which both
        // depend on its children.
        mFooterView = mInflater.inflate(R.layout.read_footer_page_turn, null);
        addButtom(mFooterView);

        buildView((ViewGroup) mFooterView);
        initSelection();
    }

    @Override
    public void close() {
        if (mListener != null) {
            int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            // Changed is computed over the whole session: built with mode 1, switched to 2 and
            // back to 1 gives changed false. The listener runs before super.close.
            mListener.onClose((mCurrentMode != mode), mode);
        }

        super.close();
    }

    public void setListener(IListener listener) {
        this.mListener = listener;
    }
}
