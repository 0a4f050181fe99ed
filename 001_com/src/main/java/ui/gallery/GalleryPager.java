/*
 * Turns a horizontal GalleryRecyclerView into a paged gallery. It sums every scroll dx into
 * currentOffset and derives the centred item from it. It then scales and fades that item and its
 * two neighbours by how far the offset sits from the item's page. Page width comes from the static
 * onePageWidth written by GalleryItemLayout, so it is shared by every pager. Call setCurrentItem
 * before attach to start somewhere other than item 0. attach then scrolls there and hands snapping
 * to CustomSnapHelper, whose atEdge flag it updates whenever the scroll state changes.
 */
package ui.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.themeDetail.CustomSnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;

/**
 * Desc  在GalleryRecycleView作为画廊 中的逻辑管理器
 * <p>
 */

public class GalleryPager {
    // 当前item的位置
    public int currentItem;

    // 画廊总共偏移量
    public int currentOffset;

    // 每页宽度
    public static int onePageWidth;

    /**
     * Snapping rules live in CustomSnapHelper; this class only tells it whether the gallery rests
     * at either end.
     */
    public CustomSnapHelper snapHelper;

    public RecyclerView recyclerView;

    public Context context;

    /**
     * The scale given to a neighbour when the gallery rests exactly on a page, while the centred
     * item stays at full scale. Only the vertical scale is changed.
     */
    public float scaleFactor = 0.9f;

    /**
     * The alpha counterpart of scaleFactor: with the default, neighbours fade to 0.5 when the
     * gallery rests on a page.
     */
    public float alphaFactor = 0.5f;


    public GalleryPager() {
        snapHelper = new CustomSnapHelper();
    }

    public void attach(final GalleryRecyclerView mRecyclerView) {
        recyclerView = mRecyclerView;
        this.context = mRecyclerView.getContext();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At rest, the offset is compared with the page offsets of the first and last
                    // items. For example, with 761px pages and 5 items, the edges are 0 and 3044.
                    snapHelper.atEdge = currentOffset == 0
                            || currentOffset == pageOffsetOf(mRecyclerView.getAdapter().getItemCount() - 1);

                    mRecyclerView.setScrolling(false);
                } else {
                    snapHelper.atEdge = false;
                    mRecyclerView.setScrolling(true);
                }

                // Runs on every state change, so the view learns the current item after each drag,
                // fling or settle.
                mRecyclerView.setCurrentPosition(currentItem);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The offset is the running sum of dx since attach; nothing else sets or resets
                // it.
                super.onScrolled(recyclerView, dx, dy);

                // 更新画廊中心滚动偏移量
                currentOffset += dx;
                // 更新画廊中心点位置
                updateCurrentItemPos();

                LOG.d(String.format(
                        "=======onScrolled  mOnePageWidth=%d, mCurrentItemPos=%s,mCurrentItemOffset=%d,mRecyclerView.getHeight()=%d", onePageWidth, currentItem, currentOffset, mRecyclerView.getHeight()));

                // 调整view的缩放
                applyScaleEffect();
            }
        });

        // 启动动画
        scrollToCurrent();

        snapHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * 更新当前项
     */
    private void updateCurrentItemPos() {

        // Before GalleryItemLayout has set a width there are no pages to count, so the position
        // stays unchanged.
        if (onePageWidth <= 0) {
            return;
        }

        // The position changes only once the offset is 0.9 page away from the current one. It then
        // becomes the offset divided by one page, rounded. Example: page 500, offset 460: 460 ≥
        // 450, so position = round(460/500) = 1.
        double v = Math.abs(currentOffset - currentItem * onePageWidth);

        if (v >= onePageWidth * 0.9) {
            int tempPos = (int) Math.round(currentOffset / (double) onePageWidth);
            currentItem = tempPos;

            LOG.d(String.format(
                    "=======onCurrentItemPos Changed======= tempPos=%s, mCurrentItemPos=%s", tempPos,
                    currentItem));
        }
    }

    private int pageOffsetOf(int currentItemPos) {
        return (currentItemPos * onePageWidth);
    }

    private void scrollToCurrent() {
        // Posted so the scroll runs after attach returns, once the snap helper is attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(currentItem);
                applyScaleEffect();
            }
        });
    }

    private void applyScaleEffect() {

        // The ratio is the distance from the current page as a fraction of one page, floored at
        // 0.0001. Example: page 500, offset 1250, item 2 gives |1250-1000|/500 = 0.5. With factors
        // 0.9 and 0.5, the neighbours and the centre all get scale 0.95 and alpha 0.75.
        float ratio = (float) Math.max(Math.abs(currentOffset - currentItem * onePageWidth) * 1.0d / onePageWidth, 0.0001D);

        View leftView = null;
        View centralView = null;
        View rightView = null;

        // Neighbours are looked up only inside the adapter range; views not currently laid out
        // come back null and are skipped.
        if (currentItem > 0) {
            leftView = recyclerView.getLayoutManager().findViewByPosition(currentItem - 1);
        }

        centralView = recyclerView.getLayoutManager().findViewByPosition(currentItem);

        if (currentItem < recyclerView.getAdapter().getItemCount() - 1) {
            rightView = recyclerView.getLayoutManager().findViewByPosition(currentItem + 1);
        }

        LOG.d(String.format(
                "=======onCurrentItemPos percent=%s,scale=%s, mCurrentItemPos=%s,leftView=%s,currentView=%s,rightView=%s", ratio, ((1f - scaleFactor) * ratio + scaleFactor), currentItem,
                leftView, centralView, rightView));

        if (leftView != null) {
            leftView.setScaleY((1f - scaleFactor) * ratio + scaleFactor);
            leftView.setAlpha((1f - alphaFactor) * ratio + alphaFactor);
        }

        if (centralView != null) {
            centralView.setScaleY((scaleFactor - 1f) * ratio + 1f);
            centralView.setAlpha((alphaFactor - 1f) * ratio + 1f);
        }

        if (rightView != null) {
            rightView.setScaleY((1f - scaleFactor) * ratio + scaleFactor);
            rightView.setAlpha((1f - alphaFactor) * ratio + alphaFactor);
        }
    }

    // 设置初始位置
    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    // 获取当前位置
    public int getCurrentItem() {
        return currentItem;
    }

    // 设置缩放比例
    public void setScaleFactor(float factor) {
        // Takes effect on the next scroll event; views already scaled keep their current values.
        scaleFactor = factor;
    }
}
