/*
 * Runs the batch-download chapter selection screen: it binds the list, the select-all box, the
 * download button, the free-space line and a drop-down of chapter ranges, then hands all loading,
 * checking and downloading to SelectionsPresenter. The presenter is set in the instance
 * initializer, so it exists before onViewCreated passes it to the adapter as its listener. Results
 * come back through showDownloadList, refreshSelectionState and updateSelectionInfo,
 * showLoadResult and updateBubble. currentIndex is the state the two sides share: it names the
 * chapter range that is shown, is passed to checkAll and getCheckedStatus, and decides whether a
 * new page is appended or replaces the list.
 */
package com.torbedor.iReader.batch.ui;

import app.reader.ThemeColorHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.adapter.BatchDownloadAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BubbleView;
import com.torbedor.iReader.batch.ui.view.ButtonBorderView;
import com.torbedor.iReader.batch.ui.view.ChapterLayout;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;
import com.torbedor.iReader.ui.view.widget.OverallRefreshView;

import java.util.List;

import app.batch.selection.SelectionsPresenter;

import app.util.StorageUtils;

import app.asset.AssetUtil;

/**
 * 批量下载选集页面
 *
 * @param <T> 下载数据类型
 */
public class SelectionsFragment<T extends DownloadData> extends BaseFragment<SelectionsPresenter> implements OverallRefreshView.OnRefreshLoadMoreListener {
    public static final String TAG = SelectionsFragment.class.getSimpleName();
    public ThreeStateCheckBox selectAllCheckBox;
    public TextView selectAllText;
    public TextView selectionCountText;
    public ButtonBorderView buyButton;
    public OverallRefreshView refreshView;
    public LinearLayoutManager linearLayoutManager;
    public CommonEmptyView emptyView;
    public BatchDownloadAdapter downloadAdapter;
    public TextView freeSpaceText;
    public BubbleView bubbleView;

    /**
     * Index of the chosen chapter range label. At 0, pages are appended on load more; any other
     * value makes each loaded page replace the list.
     */
    public int currentIndex = 0;
    /**
     * Set on each updateSelectionInfo call when the selected size reaches the free bytes; it is
     * checked last there and forces the button off.
     */
    public boolean outOfSpace = false;
    public ImageView chapterArrow;
    public TextView totalChapterText;
    public LinearLayout chapterBar;
    public TextView chapterRangeText;
    public LinearLayout chapterListContainer;
    public ChapterLayout chapterLayout;
    public ScrollView chapterParentLayout;
    /**
     * Y of the last ACTION_DOWN on the chapter overlay, compared with the ACTION_UP Y against
     * touchSlop to tell a tap from a drag.
     */
    public float touchDownY;
    public int touchSlop;
    public boolean firstLoad = true;//记录第一次显示章节列表需要定位到哪一章
    /**
     * Top and bottom padding of each chapter label, 10dp converted to pixels in onViewCreated.
     */
    public int chapterItemPadding;

    {
        // Creating the presenter here, before any view exists, lets initRecyclerView pass it to
        // the adapter and lets every listener call it without waiting for a view callback.
        setPresenter(new SelectionsPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selections, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //章节列表移除页面后需要移除已经显示的章节
        if (chapterLayout != null && chapterLayout.getChildCount() != 0) {
            chapterLayout.removeAllViews();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chapterItemPadding = Util.dipToPixel(10);
        selectAllCheckBox = (ThreeStateCheckBox) findViewById(R.id.cb_selections_select_all);
        selectAllCheckBox.setState(ThreeStateCheckBox.STATE_UNCHECKED);
        selectAllText = (TextView) findViewById(R.id.tv_select_all);
        refreshView = (OverallRefreshView) findViewById(R.id.content_recycler_view);
        emptyView = (CommonEmptyView) findViewById(R.id.download_empty_layout);
        selectionCountText = (TextView) findViewById(R.id.tv_selections_count);
        buyButton = (ButtonBorderView) findViewById(R.id.tv_selections_buy_for_download);
        freeSpaceText = (TextView) findViewById(R.id.tv_selections_free_space);
        totalChapterText = (TextView) findViewById(R.id.tv_total_chapter_num);
        chapterBar = (LinearLayout) findViewById(R.id.rl_chapter_layout);
        chapterArrow = (ImageView) findViewById(R.id.iv_chapter_down);
        chapterRangeText = (TextView) findViewById(R.id.tv_chapter_range);
        chapterLayout = (ChapterLayout) findViewById(R.id.chapter_layout);
        chapterParentLayout = (ScrollView) findViewById(R.id.chapter_parent_layout);
        // Same id as chapterBar, so both fields hold one view; hiding the container in
        // buildChapterList also hides the bar that opens the list.
        chapterListContainer = (LinearLayout) findViewById(R.id.rl_chapter_layout);
        // Alpha 0 marks the overlay as hidden; hideChapterList and showChapterList use alpha and
        // visibility for their early returns.
        chapterParentLayout.setAlpha(0);
        //章节列表移除页面后需要移除已经显示的章节
        if (chapterLayout != null && chapterLayout.getChildCount() != 0) {
            chapterLayout.removeAllViews();
        }
        // Smallest finger movement, in pixels, that counts as a drag rather than a tap on the
        // chapter overlay.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        int defaultColor = getResources().getColor(R.color.color_FF808080);
        // Pressed color is the default gray at half alpha; disabled color applies when the
        // select-all text is disabled.
        int pressedColor = ThemeColorHelper.withAlpha(defaultColor, 0.5f);
        int disableColor = getResources().getColor(R.color.color_common_text_disable);
        ColorStateList colorSelection = Util.createColorStateList(defaultColor, pressedColor, disableColor);
        selectAllText.setTextColor(colorSelection);

        // Order matters: the adapter must exist before listeners run, and updateSelectionInfo(0,
        // 0, 0) takes the zero-selection branch, so the button starts disabled and the storage
        // line starts hidden.
        initRecyclerView();
        setupListeners();
        updateSelectionInfo(0, 0, 0);

        // Tapping the error view shows loading again and retries through the same path as a
        // refresh.
        emptyView.mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.loading();
                onRefresh();
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // 只需要对Recycler状态恢复
        if (savedInstanceState == null) return;

        // Keys written by onSaveInstanceState; when they were never written getInt gives 0, so the
        // list goes to position 0 with no offset.
        final int scrollY = savedInstanceState.getInt("SAVE_SCROLLY");
        final int position = savedInstanceState.getInt("SAVE_POSITION");
        if (mPresenter != null && mPresenter.isViewAttached()) {
            getLinearLayoutManager().scrollToPositionWithOffset(position, scrollY);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 只需要对Recycler状态恢复
        if (mPresenter != null && mPresenter.isViewAttached() && refreshView != null && refreshView.getSuperRecycleView() != null
                && refreshView.getSuperRecycleView().getChildCount() > refreshView.getSuperRecycleView().getFooterAndHeadCount()) {
            // Saves the last visible item and its top. Example: item 12 with top 800 is restored
            // by scrolling item 12 to 800 pixels from the list's start.
            int Position = getLinearLayoutManager().findLastVisibleItemPosition();
            //保存最后一个可见项的位置和顶部偏移
            outState.putInt("SAVE_SCROLLY", getLinearLayoutManager().findViewByPosition(Position).getTop());
            outState.putInt("SAVE_POSITION", Position);
        }
    }

    @Override
    public void onRefresh() {
        if (mPresenter == null) return;
        // With no network a toast is shown, but the load is still asked for; the presenter handles
        // the failure.
        if (PluginRely.isNetInvalid()) {
            PluginRely.showToast(getResources().getString(R.string.tip_no_Net));
        }
        mPresenter.loadPageData();
    }

    @Override
    public void onLoadMore() {
        if (mPresenter == null) return;
        // Load more and refresh both call loadPageData; which page is fetched comes from the
        // presenter's page state.
        mPresenter.loadPageData();
    }

    /**
     * Skips when the overlay is already transparent or gone. Fades the overlay to 0 and slides the
     * labels up by their own height; the view becomes GONE only when the fade ends, and withAnim
     * false makes both steps run with zero duration.
     */
    private void hideChapterList(boolean withAnim) {
        if (chapterParentLayout.getAlpha() == 0 || chapterParentLayout.getVisibility() == View.GONE) return;
        cancelChapterAnimations();
        chapterParentLayout.animate().alpha(0)
                .setDuration(withAnim ? 200 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        chapterParentLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        rotateArrow();
                    }
                })
                .start();
        chapterLayout.animate().translationY(-chapterLayout.getHeight())
                .setDuration(withAnim ? 200 : 0)
                .start();
    }

    /**
     * Skips when the overlay is already opaque or visible. It becomes VISIBLE as the fade starts;
     * this listener replaces the one set by hideChapterList, so an earlier hide listener no longer
     * sets GONE after the overlay is shown.
     */
    private void showChapterList(boolean withAnim) {
        if (chapterParentLayout.getAlpha() == 1 || chapterParentLayout.getVisibility() == View.VISIBLE) return;
        cancelChapterAnimations();
        chapterParentLayout.animate().alpha(1)
                .setDuration(withAnim ? 200 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        chapterParentLayout.setVisibility(View.VISIBLE);
                        // Flips the arrow on each open, as hideChapterList does on each close.
                        rotateArrow();
                    }
                })
                .start();
        chapterLayout.animate().translationY(0)
                .setDuration(withAnim ? 200 : 0)
                .start();
    }

    /**
     * Clears an unfinished view Animation on the overlay or the label column before a new fade
     * starts.
     */
    private void cancelChapterAnimations() {
        if (chapterParentLayout.getAnimation() != null && !chapterParentLayout.getAnimation().hasEnded()) {
            chapterParentLayout.clearAnimation();
        }
        if (chapterLayout.getAnimation() != null && !chapterLayout.getAnimation().hasEnded()) {
            chapterLayout.clearAnimation();
        }
    }


    private void buildChapterList() {

        // With no page labels the whole chapter bar is hidden, and no labels are built.
        if (mPresenter == null || mPresenter.pageLabels == null || mPresenter.pageLabels.size() == 0) {
            chapterListContainer.setVisibility(View.GONE);
            return;
        }
        chapterListContainer.setVisibility(View.VISIBLE);
        // Each call clears the old labels, then adds one label per page label.
        chapterLayout.removeAllViews();
        for (int i = 0; i < mPresenter.pageLabels.size(); i++) {
            TextView label2 = new TextView(getActivity());
            label2.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            label2.setLayoutParams(params1);
            label2.setTextColor(0xFF808080);
            label2.setPadding(0, chapterItemPadding, 0, chapterItemPadding);
            label2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            label2.setText(mPresenter.pageLabels.get(i).toString());
            // Tag is the 1-based label index; the click handler subtracts 1 to match the child
            // index j.
            label2.setTag(i + 1);
            label2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every label: the clicked one is highlighted and its text copied to the
                    // bar, and all the others go back to gray.
                    for (int j = 0; j < mPresenter.pageLabels.size(); j++) {
                        TextView pageLabel = (TextView) chapterLayout.getChildAt(j);
                        if (j == (int) v.getTag() - 1) {
                            chapterRangeText.setText(pageLabel.getText());
                            pageLabel.setTextColor(0xFFDFC190);
                            if (mPresenter != null && mPresenter.page != null) {
                                // Label 0 and label 1 both set page 0; label j for j >= 2 sets j -
                                // 1. Example: the third label (j = 2) sets mCurrentPage to 1
                                // before loadPageData runs.
                                mPresenter.page.mCurrentPage = j == 0 ? j : j - 1;
                                // A non-zero index makes showDownloadList replace the list instead
                                // of appending to it.
                                currentIndex = j;
                                mPresenter.loadPageData();
                            }
                        } else {
                            pageLabel.setTextColor(0xFF808080);
                        }
                    }
                    // Every label click closes the overlay, even when the presenter or its page is
                    // null and nothing reloads.
                    hideChapterList(true);
                }
            });
            chapterLayout.addView(label2);
        }
        // The label at currentIndex sets the range text only on the first build. Later rebuilds
        // only highlight the label at currentIndex again.
        if (firstLoad) {
            final TextView pageLabel = (TextView) chapterLayout.getChildAt(currentIndex);
            chapterRangeText.setText(pageLabel.getText());
            pageLabel.setTextColor(0xFFDFC190);
            firstLoad = false;
        } else if (currentIndex < chapterLayout.getChildCount()) {
            ((TextView) chapterLayout.getChildAt(currentIndex)).setTextColor(0xFFDFC190);
        }
        // Tapping the overlay outside a label closes the list when it is open.
        chapterParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chapterParentLayout.getVisibility() == View.VISIBLE) {
                    hideChapterList(true);
                }
            }
        });
    }

    private void setupListeners() {
        selectAllCheckBox.setListener(new ThreeStateCheckBox.ThreeStateCheckBoxListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // The range index is passed along so the presenter checks or unchecks only the
                // items of the shown range.
                mPresenter.checkAll(currentIndex, checked);
            }
        });

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text acts as a second handle for the box: it flips the state and passes the
                // new value to checkAll.
                selectAllCheckBox.toggleState();
                mPresenter.checkAll(currentIndex, selectAllCheckBox.isChecked());
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps so one download request goes out per quick burst.
                if (Util.inQuickClick()) {
                    return;
                }
                mPresenter.download();
            }
        });

        chapterBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar toggles the overlay; any other visibility, such as INVISIBLE, is
                // ignored.
                if (chapterParentLayout.getVisibility() == View.GONE) {
                    showChapterList(true);
                } else if (chapterParentLayout.getVisibility() == View.VISIBLE) {
                    hideChapterList(true);
                }
            }
        });

        chapterParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: with touchSlop 16, a finger that moved 20 pixels between down
                        // and up counts as a scroll, so the list is not toggled.
                        if ((int) Math.abs((event.getY() - touchDownY)) > touchSlop) {
                            //移动距离超过 touchSlop 视为滑动，不切换章节列表
                            return false;
                        }
                        if (chapterParentLayout.getVisibility() == View.GONE) {
                            showChapterList(true);
                        } else if (chapterParentLayout.getVisibility() == View.VISIBLE) {
                            hideChapterList(true);
                        }
                        break;
                }
                //返回false,让事件继续向下传递
                return false;
            }
        });

        //第一次进入界面时显示loading界面
        emptyView.loading();
    }

    private void initRecyclerView() {
        // The refresh view gets this fragment as its refresh and load-more listener;
        // pull-to-refresh is turned off below, so reloads come from load more and the error view.
        refreshView.initView(getIsImmersive(), false, true);
        refreshView.setRefreshListener(this);

        downloadAdapter = new BatchDownloadAdapter();
        // Item events from the adapter go straight to the presenter.
        downloadAdapter.setListener(mPresenter);

        refreshView.getSwipeLayout().setEnabled(false);
        refreshView.setAdapter(downloadAdapter);
    }

    /**
     * Fetched once from the recycler and cached; the cast expects the recycler to use a
     * LinearLayoutManager.
     */
    public LinearLayoutManager getLinearLayoutManager() {
        if (linearLayoutManager == null) {
            linearLayoutManager = (LinearLayoutManager) refreshView.getSuperRecycleView().getLayoutManager();
        }
        return linearLayoutManager;
    }

    /**
     * Shows or hides the storage line with a 200 ms fade and a 24dp slide. Show returns when the
     * line is already visible and skips the animation when its translation is already 0. Hide
     * returns when the line is gone, skips when it already sits 24dp down, and sets GONE once the
     * slide ends.
     */
    private void animateFreeSpaceWarning(boolean show) {
        int spaceWarn = Util.dipToPixel(getActivity(), 24);
        AnimatorSet set = new AnimatorSet();
        if (show) {
            if (freeSpaceText.getVisibility() == View.VISIBLE) {
                return;
            }
            freeSpaceText.setVisibility(View.VISIBLE);
            if (freeSpaceText.getTranslationY() == 0 || set.isRunning()) return;
            ObjectAnimator alpha = ObjectAnimator.ofFloat(freeSpaceText, "alpha", 0f, 1f);
            ObjectAnimator trans = ObjectAnimator.ofFloat(freeSpaceText, "translationY", spaceWarn, 0f);
            set.play(alpha).with(trans);
            set.setDuration(200);
            set.start();
        } else {
            if (freeSpaceText.getVisibility() == View.GONE) {
                return;
            }
            if (freeSpaceText.getTranslationY() == spaceWarn || set.isRunning()) return;
            ObjectAnimator alpha = ObjectAnimator.ofFloat(freeSpaceText, "alpha", 1f, 0f);
            ObjectAnimator trans = ObjectAnimator.ofFloat(freeSpaceText, "translationY", 0f, spaceWarn);
            set.play(alpha).with(trans);
            set.setDuration(200);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    freeSpaceText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
    }

    /**
     * Turns the arrow about its center between 0 and 180 degrees; it is called at the start of
     * each show and hide animation, so it follows the overlay state.
     */
    private void rotateArrow() {
        if (chapterArrow.getVisibility() == View.VISIBLE) {
            chapterArrow.setPivotX(chapterArrow.getWidth() / 2);
            chapterArrow.setPivotY(chapterArrow.getHeight() / 2);
            if (chapterArrow.getRotation() == 180) {
                chapterArrow.setRotation(0);
            } else {
                chapterArrow.setRotation(180);
            }
        }
    }

    /**
     * Posted so setButtonState runs after the current message, after the setText and setEnabled
     * calls made in the same updateSelectionInfo pass. State 1 is used when items are selected and
     * 2 when none are or space is short.
     */
    private void postButtonState(final int state) {
        buyButton.post(new Runnable() {
            @Override
            public void run() {
                buyButton.setButtonState(state);
            }
        });
    }

    public int getCurrentIndex() {
        return currentIndex;
    }



    /**
     * Builds the count text, the button label and state, and the storage line from the counts the
     * presenter gives. The free bytes are read on every call; the method returns early if the
     * views are not yet bound.
     */
    public void updateSelectionInfo(int selectedCount, int requirePurchaseCount, long selectedSize) {
        long availableStorageSize = StorageUtils.getSdCardAvailableBytes();
        String availStorageSizeFormat = StorageUtils.formatSize(availableStorageSize);
        String downloadSizeFormat = StorageUtils.formatSize(selectedSize);
        if (freeSpaceText == null) return;

        // Uses >=, so a selection that exactly fills the free space also counts as out of space.
        // Example: 500 MB selected with 400 MB free shows the red warning and later disables the
        // button.
        if (selectedSize >= availableStorageSize) {
            outOfSpace = true;
            // 存储空间不足时字体使用红色
            String storage = String.format(getString(R.string.warn_out_of_space), downloadSizeFormat);
            freeSpaceText.setText(storage);
            freeSpaceText.setTextColor(getResources().getColor(R.color.color_ffD12E33));
        } else {
            outOfSpace = false;
            // 非存储空间不足时恢复默认色彩
            String storage = String.format(getString(R.string.warn_storage_space), downloadSizeFormat, availStorageSizeFormat);
            freeSpaceText.setText(storage);
            freeSpaceText.setTextColor(getResources().getColor(R.color.color_FF808080));
        }
        // Enabled first so the branches below can turn it off again.
        buyButton.setEnabled(true);

        // Shrinks the count text once either count passes 999, such as 1000; nothing here sets it
        // back to a larger size.
        if (selectedCount > 999 || requirePurchaseCount > 999) {
            selectionCountText.setTextSize(12);
        }
        // When some selected chapters must be bought and the book is not an asset, the button
        // reads as download and buy and the count text shows both numbers.
        if (requirePurchaseCount > 0 && !AssetUtil.isAsset(mPresenter.getBookId())) {
            String template = getString(R.string.warn_download_selection_count_not_asset);
            String warnDl = String.format(template, selectedCount, requirePurchaseCount);
            buyButton.setText(getString(R.string.warn_download_and_buy));
            selectionCountText.setText(Html.fromHtml(warnDl));
            animateFreeSpaceWarning(true);
            postButtonState(1);
        } else if (selectedCount > 0) {
            String warnDl = String.format(getString(R.string.warn_download_selection_count), selectedCount);
            buyButton.setText(getString(R.string.download));
            selectionCountText.setText(Html.fromHtml(warnDl));
            animateFreeSpaceWarning(true);
            postButtonState(1);
        } else {//selectedCount == 0 无选中文字
            postButtonState(2);
            buyButton.setText(getString(R.string.download));
            buyButton.setEnabled(false);
            animateFreeSpaceWarning(false);
            selectionCountText.setText("");
        }

        // Checked last so a lack of space wins over the branches above; its state 2 post runs
        // after any state 1 post from the same call.
        if (outOfSpace) {
            postButtonState(2);
            buyButton.setEnabled(false);
        }
    }

    /**
     * 更新已下载气泡数字
     */
    public void updateBubble(int downloadedCount) {
        // Updates are dropped while the fragment is stopped, and before assembleToolbar has
        // created the bubble.
        if (isStoped()) {
            return;
        }
        if (bubbleView == null) {
            return;
        }
        bubbleView.setCount(downloadedCount);
    }

    /**
     * 展示批量下载数据
     */
    public void showDownloadList(List<T> data, boolean loadMore) {
        // Empty data ends loading and returns early. The adapter and the selection info are then
        // left as they were. Null data is reported as a load error below.
        if (data != null && data.isEmpty()) {
            refreshView.loadDataDone(false);
            refreshView.mFooterLoadingLayout.setVisibility(View.INVISIBLE);
            return;
        }
        if (data != null) {
            // On the first range, load more appends the page and the footer keeps loading while
            // the page reports a next page. Any other range replaces the list and ends loading,
            // since a range is loaded as a single page.
            if (this.currentIndex == 0) {
                if (loadMore) {
                    downloadAdapter.addData((List) data);
                } else {
                    downloadAdapter.setData((List) data);
                }
                refreshView.loadDataDone(mPresenter.page == null ? false : mPresenter.page.hasNextPage());
                refreshView.mFooterLoadingLayout.setVisibility(View.INVISIBLE);
            } else {
                downloadAdapter.setData((List) data);
                refreshView.loadDataDone(false);
                refreshView.mFooterLoadingLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Null data is shown as a load error in the list.
            refreshView.loadError(0, "");
        }
        // Also recomputes the select-all state and the selection info through
        // refreshSelectionState.
        notifyDataSetChanged();
        // Only when the presenter flags a page change: the total chapter count is updated and the
        // range labels are rebuilt.
        if (mPresenter != null && mPresenter.pageChanged && mPresenter.getPage() != null) {
            //更新总章节数
            totalChapterText.setText(getResources().getString(R.string.chapter_info_total_chapter, "" + mPresenter.getPage().mTotalRecord));
            buildChapterList();
        }
    }

    /**
     * @param selectAllState 设置全选框状态 - 勾选|不勾选|不可全选
     */
    public void setSelectAllState(int selectAllState) {
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setState(selectAllState);
        }
    }

    /**
     * 一次性刷新全选框状态和选中信息
     */
    public void refreshSelectionState() {
        // The box state is read for the current range; selectInfo[0] is the selected count and
        // selectInfo[1] the count that needs purchase, in updateSelectionInfo's order.
        setSelectAllState(mPresenter.getCheckedStatus(currentIndex));

        int[] selectInfo = mPresenter.getSelectCounts();
        updateSelectionInfo(selectInfo[0], selectInfo[1], mPresenter.getSelectStorageSpace());
    }

    public void notifyAndRefresh() {
        this.refreshView.notifyDataSetChanged();
        refreshSelectionState();
    }

    public void notifyDataSetChanged() {
        refreshView.notifyDataSetChanged();
        refreshSelectionState();
    }

    /**
     * 记录当前章节区间索引
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * 更改页面页面加载成功失败UI
     */
    public void showLoadResult(boolean disableSelect, boolean isLoadError) {
        // On success the box and the bubble follow disableSelect. On error the box shows the
        // partial state and the bubble stays enabled, so the downloads page can still be opened.
        if (!isLoadError) {
            emptyView.loadSuccess();
            selectAllCheckBox.setEnabled(!disableSelect);
            bubbleView.setEnabled(!disableSelect);
        } else {
            emptyView.loadError();
            refreshView.loadError(0, "");
            selectAllCheckBox.setState(ThreeStateCheckBox.STATE_PARTIAL);
            bubbleView.setEnabled(true);
        }
    }

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();
        mToolbar.setImmersive(this.getIsImmersive());
        mToolbar.setTitle(getString(R.string.selections_title));

        // The bubble is made here, in the toolbar, not in the layout; tapping it asks the
        // presenter to open the download page.
        bubbleView = new BubbleView(getActivity());
        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openDownloadFragment();
            }
        });
        mToolbar.addCustomView(bubbleView);
    }

    public void onDownloadListChanged(List<DownloadData> datas) {
    }

    public RecyclerView getRecyclerView() {
        return refreshView.getSuperRecycleView();
    }

    /**
     * Puts the button into the zero-selection look at once, without posting, as
     * updateSelectionInfo does when nothing is selected.
     */
    public void resetDownloadButton() {
        buyButton.setText(getString(R.string.download));
        buyButton.setButtonState(2);
        buyButton.setEnabled(false);
    }
}
