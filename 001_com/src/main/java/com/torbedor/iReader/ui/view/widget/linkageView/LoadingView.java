/*
 * Builds in code a tip text row, an empty-state block of image and text, and a thin divider line,
 * all inside one RelativeLayout. The tip starts invisible and the empty block starts gone, so
 * callers must switch them on. The setters restyle the parts after construction. Vertical moves of
 * the view are reported through an optional IOnOffsetTopAndBottomListener.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

public class LoadingView extends RelativeLayout {
    public LinearLayout mLlEmptyView;

    public ImageView emptyImage;
    public TextView emptyTipsView;

    public TextView mTvTips;
    public View mLine;

    /**
     * Pixel sizes are computed once, at class initialization, with Util.dipToPixel and the app
     * context from PluginRely, and every instance shares them.
     */
    public static final int imageWidth = Util.dipToPixel(PluginRely.getAppContext(), 150);
    public static final int imageHeight = Util.dipToPixel(PluginRely.getAppContext(), 100);
    public static final int minHeight = Util.dipToPixel(PluginRely.getAppContext(), 50);
    public static final int textPaddingTop = Util.dipToPixel(PluginRely.getAppContext(), 10);
    public static final int lineHeight = Util.dipToPixel(PluginRely.getAppContext(), 0.33f);


    public LoadingView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        // 提示文字
        mTvTips = new TextView(context);
        mTvTips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvTips.setTextColor(0xFF999999);
        // The tip row spans the full width at minHeight and starts INVISIBLE, so it keeps its
        // space while hidden.
        mTvTips.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight));
        mTvTips.setGravity(Gravity.CENTER);
        mTvTips.setVisibility(INVISIBLE);

        // 空view
        mLlEmptyView = new LinearLayout(context);
        LayoutParams llLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which centres the empty block vertically. The block starts
        // GONE and takes no space until it is shown.
        llLayoutParams.addRule(CENTER_VERTICAL, -1);
        mLlEmptyView.setLayoutParams(llLayoutParams);

        mLlEmptyView.setOrientation(LinearLayout.VERTICAL);
        mLlEmptyView.setGravity(Gravity.CENTER_HORIZONTAL);
        mLlEmptyView.setVisibility(GONE);
        // 空view中的图片
        emptyImage = new ImageView(context);
        emptyImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        // 给出空view的默认图片，如果要修改，请调用 setEmptyIcon()方法
        emptyImage.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.empty_nonet));

        // 空view中的文字
        emptyTipsView = new TextView(context);
        emptyTipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        emptyTipsView.setTextColor(0xFF999999);
        emptyTipsView.setGravity(Gravity.CENTER);
        emptyTipsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyTipsView.setText(R.string.tip_no_data);
        emptyTipsView.setPadding(0, textPaddingTop, 0, 0);

        mLlEmptyView.addView(emptyImage);
        mLlEmptyView.addView(emptyTipsView);

        //分割线
        mLine = new View(context);
        mLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
        mLine.setBackgroundColor(0xFFE5E5E5);

        // The view's own default params are full width and wrap content, with minHeight as the
        // minimum height. A parent may replace these params when it adds the view.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMinimumHeight(minHeight);

        //顺序不要乱
        addView(mLine);
        // In a RelativeLayout, later children are drawn above earlier ones and receive touches
        // first. So the empty block covers the tip, and the tip covers the line.
        addView(mTvTips);
        addView(mLlEmptyView);
    }

    /**
     * Optional; while null, offsets are not reported.
     */
    public IOnOffsetTopAndBottomListener offsetListener;

    @Override
    public void offsetTopAndBottom(int offset) {
        // Runs whenever the view is moved vertically, for example when a parent RecyclerView
        // scrolls it, so the listener can react at every step.
        super.offsetTopAndBottom(offset);
        if (offsetListener != null) {
            offsetListener.onOffsetTopAndBottom();
        }
    }

    public void setEmptyIcon(int resId) {
        // A resource id of 0 hides the image instead of loading it. Any other id is loaded through
        // VolleyLoader and the image is shown again, undoing an earlier hide.
        if (resId == 0) {
            emptyImage.setVisibility(GONE);
        } else {
            emptyImage.setImageBitmap(VolleyLoader.getInstance().get(getContext(), resId));
            emptyImage.setVisibility(VISIBLE);
        }
    }

    /**
     * 描述：设置空数据提示颜色. <br/>
     */
    @VersionCode(11100)
    public void setEmptyTipColor(@ColorInt int color) {
        emptyTipsView.setTextColor(color);
    }

    /**
     * 描述：设置空数据提示文字. <br/>
     */
    public void setEmptyTips(String emptyTips) {
        emptyTipsView.setText(emptyTips);
    }

    /**
     * 描述：设置分割线颜色. <br/>
     */
    @VersionCode(11100)
    public void setLineColor(@ColorInt int color) {
        mLine.setBackgroundColor(color);
    }

    public void setOffsetTopAndBottomListener(IOnOffsetTopAndBottomListener listener) {
        offsetListener = listener;
    }

    /**
     * 描述：设置提示颜色. <br/>
     */
    @VersionCode(11100)
    public void setTipColor(@ColorInt int color) {
        mTvTips.setTextColor(color);
    }

    /**
     * Callback fired after each offsetTopAndBottom call on this view.
     */
    public interface IOnOffsetTopAndBottomListener {
        void onOffsetTopAndBottom();
    }
}
