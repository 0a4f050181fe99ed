/*
 * Footer for a list that loads more items, showing one of three states stacked inside a
 * FrameLayout: a tappable load-error text, a loading text and a "no more" row. initView builds all
 * three at full size, hides each one and fixes the footer at 48dp tall. After that, onLoadMore,
 * showNoMore and showLoadMoreErr each switch to one state by toggling visibilities. Tapping the
 * error text moves to the loading state and then notifies the registered
 * SuperRecycleView.LoadMoreListener, and the texts can be replaced through setNoMoreTips and
 * setErrorTips.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class LoadFooterStateLayout extends FrameLayout {

    public TextView loadMoreErrorTv;
    public TextView loadingTv;
    public RelativeLayout noMoreLayout;
    public SuperRecycleView.LoadMoreListener loadMoreListener;
    public TextView mTipsTv;

    /**
     * Builds the no-more row on the first call and returns the cached instance after that.
     * initView calls it once, so mTipsTv and noMoreLayout exist before any setter runs.
     */
    private RelativeLayout getNoMoreLayout() {
        if (noMoreLayout == null) {
            noMoreLayout = new RelativeLayout(getContext());
            mTipsTv = new TextView(getContext());
            // The id lets the divider lines position themselves against this text with LEFT_OF and
            // RIGHT_OF.
            mTipsTv.setId(R.id.id_recyleview_end_text);
            mTipsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mTipsTv.setTextColor(ContextCompat.getColor(getContext(),R.color.colorTextLightMinorDisable));
            mTipsTv.setGravity(Gravity.CENTER);
            String tip = getResources().getString(R.string.tip_no_more);
            mTipsTv.setText(tip);
            RelativeLayout.LayoutParams tipsLayoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = Util.dipToPixel(PluginRely.getAppContext(), 5);
            tipsLayoutParam.leftMargin = margin;
            tipsLayoutParam.rightMargin = margin;
            tipsLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            noMoreLayout.addView(mTipsTv, tipsLayoutParam);

            View leftLine = new View(getContext());
            leftLine.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.common_divider));
            // One-pixel-tall divider stretching from the parent's left edge up to the tip text. It
            // is created GONE, as is its right-hand twin.
            RelativeLayout.LayoutParams leftLineLayoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            leftLineLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftLineLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
            leftLineLayoutParam.addRule(RelativeLayout.LEFT_OF, R.id.id_recyleview_end_text);
            noMoreLayout.addView(leftLine, leftLineLayoutParam);
            leftLine.setVisibility(GONE);

            View rightLine = new View(getContext());
            rightLine.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.common_divider));
            RelativeLayout.LayoutParams rightLineLayoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            rightLineLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLineLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
            rightLineLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.id_recyleview_end_text);
            noMoreLayout.addView(rightLine, rightLineLayoutParam);
            rightLine.setVisibility(GONE);
        }
        return noMoreLayout;
    }

    private void initView(Context context) {
        setBackgroundDrawable(null);

        loadMoreErrorTv = new TextView(getContext());
        loadMoreErrorTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        loadMoreErrorTv.setTextColor(ContextCompat.getColor(getContext(),R.color.colorTextLightMinorDisable));
        loadMoreErrorTv.setGravity(Gravity.CENTER);
        loadMoreErrorTv.setText(R.string.tip_load_more_error);
        // Switches to the loading state before calling the listener, so the tap shows feedback
        // even when no listener is set.
        loadMoreErrorTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadMore();
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
        LayoutParams tipsLayoutParam = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.addView(loadMoreErrorTv, tipsLayoutParam);

        loadingTv = new TextView(getContext());
        loadingTv.setText(getResources().getString(R.string.common_loadind_desc));
        loadingTv.setTextColor(getResources().getColor(R.color.common_text_hint));
        loadingTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        loadingTv.setGravity(Gravity.CENTER);
        LayoutParams loadingTvLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.addView(loadingTv, loadingTvLayoutParams);

        getNoMoreLayout();
        LayoutParams noMoreLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Side margins scale with screen width at 15/360 of it; a display 1080px wide gives 45px
        // on each side.
        noMoreLayoutParams.leftMargin = DeviceInfor.DisplayWidth(getContext()) * 15 / 360;
        noMoreLayoutParams.rightMargin = DeviceInfor.DisplayWidth(getContext()) * 15 / 360;
        this.addView(noMoreLayout, noMoreLayoutParams);
        // The footer sets its own size, full width and 48dp tall, so a parent that adds it without
        // explicit params uses these.
        ViewGroup.LayoutParams realLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(PluginRely.getAppContext(), 48));
        setLayoutParams(realLayoutParam);

        // All three states start hidden, and nothing shows until one of the state methods is
        // called.
        loadMoreErrorTv.setVisibility(INVISIBLE);
        loadingTv.setVisibility(INVISIBLE);
        noMoreLayout.setVisibility(INVISIBLE);
    }

    public LoadFooterStateLayout(@NonNull Context context) {
        this(context, null);
    }

    public LoadFooterStateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setNoMoreTips(String tip_no_more) {
        if (mTipsTv != null) {
            mTipsTv.setText(tip_no_more);
        }
    }

    public void setErrorTips(String tip) {
        if (loadMoreErrorTv != null) {
            loadMoreErrorTv.setText(tip);
        }
    }

    /**
     * The listener is only stored here; it is called from the error-text tap, after the footer has
     * switched to loading.
     */
    public void setLoadMoreListener(SuperRecycleView.LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * 准备加载更多
     */
    public void onLoadMore() {
        // Only the children change here and the footer's own visibility is left alone. After
        // showLoadMoreErr(true) has hidden the footer, the loading text stays out of sight until
        // showNoMore or showLoadMoreErr(false) makes the footer visible again.
        this.loadMoreErrorTv.setVisibility(INVISIBLE);
        this.loadingTv.setVisibility(VISIBLE);
        noMoreLayout.setVisibility(INVISIBLE);
    }

    /**
     * 显示没有更多数据
     */
    public void showNoMore() {
        // Makes the footer visible first, since showLoadMoreErr(true) may have hidden it.
        this.setVisibility(VISIBLE);

        if (loadMoreErrorTv != null) {
            loadMoreErrorTv.setVisibility(INVISIBLE);
        }

        if (loadingTv != null) {
            loadingTv.setVisibility(INVISIBLE);
        }

        if (noMoreLayout != null) {
            Util.showViews(noMoreLayout);
        }
    }

    /**
     * @param error 为 false 时显示加载失败提示，为 true 时隐藏整个布局
     */
    public void showLoadMoreErr(boolean error) {
        if (!error) {
            this.setVisibility(VISIBLE);
            this.loadMoreErrorTv.setVisibility(VISIBLE);
            this.loadingTv.setVisibility(INVISIBLE);
            // The no-more row is hidden as well, so the error text is the only state on screen.
            noMoreLayout.setVisibility(INVISIBLE);
        } else {
            this.setVisibility(INVISIBLE);
        }
    }

}
