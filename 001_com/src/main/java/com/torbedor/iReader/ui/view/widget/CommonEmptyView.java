/*
 * A white FrameLayout that stacks three full-size pages (empty, network error and loading) and
 * shows at most one at a time. loading, loadSuccess and loadError all go through updateState. For
 * each state it shows this container with one page and hides the other two, and on success it
 * hides the whole container. The view starts in the loading state. Taps on the error page are
 * forwarded to whatever OnViewClickListener is registered at click time.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

/*****************************************************
 * @description:通用空页面+loading combine + network2failed + 无内容Failed &网络错误Failed图
 */
public class CommonEmptyView extends FrameLayout {
    /**
     * State codes accepted only by updateState; any value without a case there changes nothing.
     */
    public static final int stateLoading = 0;//加载中
    public static final int stateEmpty = 1;//空
    public static final int stateError = 2;//加载错误
    public static final int stateSuccess = 4;//加载成功


    public CommonDefaultPage mEmptyView;
    public CommonDefaultPage mErrorView;
    public CommonLoadingPage loadingPage;

    public OnViewClickListener onViewClickListener;

    public CommonEmptyView(@NonNull Context context) {
        this(context, null);
    }

    public CommonEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Each visible state also passes this container to Util.showViews, because stateSuccess hides
     * the container itself; a loading or error call after success must bring it back.
     */
    private void updateState(int state) {
        switch (state) {
            case stateLoading:
                Util.showViews(this, loadingPage);
                Util.hideView(mErrorView, mEmptyView);
                break;
            case stateError:
                Util.showViews(this, mErrorView);
                Util.hideView(loadingPage, mEmptyView);
                break;
            case stateEmpty:
                Util.showViews(this, mEmptyView);
                Util.hideView(loadingPage, mErrorView);
                break;
            case stateSuccess:
                // Success hides only the container and leaves the child pages as they were.
                Util.hideView(this);
                break;
        }
    }

    private void initViews(Context context) {

        // Gives the container an opaque white backing behind whichever page is showing.
        setBackgroundColor(getResources().getColor(R.color.white));

        mEmptyView = new CommonDefaultPage(context);
        mEmptyView.setImageTips(com.vellelor.iReaderFree.R.drawable.empty_user_related, com.vellelor.iReaderFree.R.string.tips_commont_data_empty);
        addView(mEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mErrorView = new CommonDefaultPage(context);
        mErrorView.setImageTips(com.vellelor.iReaderFree.R.drawable.empty_nonet, com.vellelor.iReaderFree.R.string.common_error_page_net);
        addView(mErrorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loadingPage = new CommonLoadingPage(context);
        // Added last, the loading page sits above the other two in the FrameLayout's drawing
        // order.
        addView(loadingPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        bindErrorClick();
        // Construction ends in the loading state, so a caller must call loadSuccess or loadError
        // to leave it.
        loading();
    }

    private void bindErrorClick() {
        if (mErrorView != null) {
            mErrorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after construction still
                    // applies; with none set, taps do nothing.
                    if (onViewClickListener != null) {
                        onViewClickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void loading() {
        updateState(stateLoading);
    }

    public void loadSuccess() {
        loadSuccess(false);
    }

    public void loadSuccess(boolean needEmptyData) {
        // true shows the empty page; false hides the whole view.
        updateState(needEmptyData ? stateEmpty : stateSuccess);
    }

    public void loadError() {
        updateState(stateError);
    }

    public void setEmptyImage(@DrawableRes int pictureResId) {
        if (mEmptyView != null) {
            mEmptyView.setImage(pictureResId);
        }
    }

    public void setEmptyTips(String emptyTips) {
        if (mEmptyView != null) {
            mEmptyView.setTips(emptyTips);
        }
    }

    public void setErrorImage(@DrawableRes int pictureResId) {
        if (mErrorView != null) {
            mErrorView.setImage(pictureResId);
        }
    }

    public void setErrorTips(String errorTips) {
        if (mErrorView != null) {
            mErrorView.setTips(errorTips);
        }
    }

    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    public static OnViewClickListener getOnViewClickListener(CommonEmptyView v){
        // Static accessor with the same result as reading the field; a null v throws
        // NullPointerException.
        return v.onViewClickListener;
    }

    /**
     * 设置loading页背景色
     */
    @VersionCode(11100)
    public void setLoadingBackgroundColor(@ColorInt int color) {
        if (loadingPage != null){
            loadingPage.setBackgroundColor(color);
        }
    }

    /**
     * 设置loading的样式
     */
    @VersionCode(11100)
    public void setLoadingStyle(int mode) {
        if (loadingPage != null){
            // The mode goes unchecked to the loading page's LoadingView.
            loadingPage.getLoadingView().setStyle(mode);
        }
    }

    /**
     * Receives the tapped view, which is the error page.
     */
    public interface OnViewClickListener {
        void onClick(View v);
    }
}
