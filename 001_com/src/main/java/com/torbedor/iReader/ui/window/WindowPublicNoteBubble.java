/*
 * Shows the public notes for one reading position as a full-screen mask with a bottom-aligned list
 * of note cards and a round close button, and pages in further notes from the server as the user
 * asks for more. The constructor stores the incoming data and runs initData, which builds the
 * click wrapper, the two button backgrounds and the adapter; build then calls initView, which
 * creates the views that use them, so onEnterAnimation and the scroll and drag handlers depend on
 * build having run first. The window and its adapter share one note list: paging prepends to it,
 * and deletion removes from it and can dismiss the window. Every background-type tap goes through
 * a wrapper that fades the window out before the caller's listener runs.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.notes.BookSession;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.model.PublicNoteBean;
import com.torbedor.iReader.ui.model.PublicNoteInfo;
import com.torbedor.iReader.ui.view.AdapterImageView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.LikeView;
import com.torbedor.iReader.ui.view.ReboundFrameLayout;
import com.torbedor.iReader.ui.view.widget.SwipeLoadMoreRecyclerView;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.StringUtil;

/**
 * Taps report a region id and, for cards, the note and its adapter position. The closed flag stops
 * network callbacks that arrive after the window closes from touching its views.
 */
public class WindowPublicNoteBubble extends AbsWindow {
    public static final int SHORT_ANIMATION_DURATION = 150;
    public static final int ANIMATION_DURATION = 300;
    public OnReadNoteBubbleClickListener clickListener;
    public OnReadNoteBubbleClickListener animatedClickListener;
    /**
     * The same list object as the incoming PublicNoteInfo.items, reversed in place, so the
     * caller's info object sees the reversed order too; it is also the adapter's item list
     * whenever it is not null.
     */
    public List<PublicNoteBean> noteItems;
    public String bookId;
    public String chapterId;
    /**
     * percents, snapshot, bookId and chapterId are sent unchanged as query values on every page
     * request in loadMore.
     */
    public String percents;
    public String snapshot;
    public int itemTopMargin;  // item 上方的间距
    public int horizontalPadding;  // 边距
    public NoteBubbleAdapter adapter;
    public Drawable primaryBackground;
    public Drawable secondaryBackground;
    public ReboundFrameLayout reboundLayout;
    public SwipeLoadMoreRecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ImageView closeButton;
    public int loadMoreHeight;  // load more 高度
    /**
     * Running sum of negated scroll deltas; content scrolled toward the top by dy = -30 raises it
     * by 30. The drag listener compares it with twice itemTopMargin.
     */
    public int scrollOffset;  // 整体滑动距离
    public WindowControl windowControl;
    public PublicNoteInfo noteInfo;
    public BookSession noteManager;
    public int maxHeight;  // 用于计算底部留白高度
    /**
     * Set by close and checked first in both network callbacks, so a late response or error after
     * closing is dropped.
     */
    public boolean closed = false;

    public WindowPublicNoteBubble(Context mContext, PublicNoteInfo info, OnReadNoteBubbleClickListener listener,
                                  WindowControl windowControl, BookSession noteManager, String bookId, String chapterId, String percents) {
        super(mContext);
        noteInfo = info;
        // A null info leaves noteItems and snapshot null; the adapter then gets an empty list and
        // paging is off.
        if (noteInfo != null) {
            noteItems = noteInfo.items;
            if (noteItems != null) {
                // Because the list is reversed and the window opens scrolled to its end, the first
                // note from the server sits nearest the bottom and later ones stack above it.
                Collections.reverse(noteItems);  // 将数据顺序翻转
            }
            snapshot = noteInfo.snapshot;
        }
        this.percents = percents;
        this.clickListener = listener;
        this.windowControl = windowControl;
        this.noteManager = noteManager;
        this.bookId = bookId;
        this.chapterId = chapterId;
        // Has to run here and not in build, since initView reads the adapter, backgrounds and
        // wrapped listener that it creates.
        initData();
    }

    private void initData() {
        itemTopMargin = Util.dipToPixel(10);
        horizontalPadding = Util.dipToPixel(24);
        loadMoreHeight = Util.dipToPixel(38);
        // Each value is converted from dp to pixels once; maxHeight only feeds the bottom spacer
        // height below.
        maxHeight = Util.dipToPixel(84);
        initClickListener();
        primaryBackground = createRoundedBackground(APP.getResources().getColor(R.color.common_text_primary));
        secondaryBackground = createRoundedBackground(APP.getResources().getColor(R.color.common_text_secondary));
        adapter = new NoteBubbleAdapter(animatedClickListener, itemTopMargin);
        if (noteItems != null && noteItems.size() != 0) {
            // The spacer is about 74 dp (84 dp minus the 10 dp margin), more than the 48 dp close
            // button plus its 16 dp margin, so the last card can scroll clear of the button. With
            // no notes it keeps height 0.
            adapter.setHeaderBottomHeight(maxHeight - itemTopMargin);
        }
        adapter.setData(noteItems);
    }

    private void initClickListener() {
        // With no caller listener, animatedClickListener stays null, and every click path below
        // checks for that and does nothing.
        if (clickListener != null) {
            // 包装一层监听实现动画
            animatedClickListener = new OnReadNoteBubbleClickListener() {
                @Override
                public void onClick(int id, PublicNoteBean bean, int position) {
                    // Only background taps are delayed; card and like taps go to the caller at
                    // once, while the window is still fully visible.
                    if (id == OnReadNoteBubbleClickListener.MENU_ID_BG) {
                        // 点击了背景区域，先播放渐隐动画再回调
                        Animator alpha = ObjectAnimator.ofFloat(reboundLayout, "alpha", 1f, 0f);
                        alpha.setDuration(SHORT_ANIMATION_DURATION);
                        alpha.setInterpolator(new AccelerateDecelerateInterpolator());
                        alpha.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The caller is told only after the 150 ms fade ends; a cancelled
                                // fade never reaches it, because onAnimationCancel is empty.
                                clickListener.onClick(id, bean, position);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        alpha.start();
                    } else {
                        clickListener.onClick(id, bean, position);
                    }
                }
            };
        } else {
            animatedClickListener = null;
        }
    }

    /**
     * Called from build, after initData, so the adapter and both backgrounds already exist.
     */
    private void initView() {
        // 整体背景
        reboundLayout = new ReboundFrameLayout(getContext());
        reboundLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The padded mask fills the window; its 24 dp side padding keeps cards and button away
        // from the screen edges.
        reboundLayout.setBackgroundColor(getResources().getColor(R.color.common_mask));
        reboundLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        addRoot(reboundLayout);

        // recyclerview 本身
        recyclerView = new SwipeLoadMoreRecyclerView(getContext());
        recyclerView.setLoadMoreListener(new SwipeLoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        recyclerView.setLoadMoreLayout(createLoadMoreLayout());
        // Paging starts off when there is no info, no page data, or the server said there are no
        // more pages.
        recyclerView.setIsNoMoreData(noteInfo == null || noteInfo.page == null || !noteInfo.page.hasMore());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT height plus bottom gravity keeps a short list at the bottom, leaving the
        // mask above it open to background taps.
        layoutParams.gravity = Gravity.BOTTOM;
        recyclerView.setLayoutParams(layoutParams);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);  // 禁用 recyclerview 越界效果
        reboundLayout.addView(recyclerView);

        // 底部关闭按钮
        closeButton = new ImageView(getContext());
        int closeButtonSize = Util.dipToPixel(48);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
        buttonLayoutParams.bottomMargin = Util.dipToPixel(16);
        buttonLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The button starts on the secondary background; the scroll and drag handlers below swap
        // it with the primary one.
        closeButton.setBackgroundDrawable(secondaryBackground);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.icon_close);
        reboundLayout.addView(closeButton, buttonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animatedClickListener != null) {
                    animatedClickListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                }
            }
        });

        // 空白区域点击
        if (animatedClickListener == null) {
            reboundLayout.setOnClickListener(null);
        } else {
            reboundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animatedClickListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                }
            });
        }

        // 滑动事件监听
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy is positive when content moves up, so scrollOffset grows as the user scrolls
                // back toward earlier items at the top.
                scrollOffset -= dy;
                int pos = layoutManager.findLastVisibleItemPosition();
                // A top of 0 or less means the button is not laid out yet, so the secondary
                // background is kept.
                if (closeButton.getTop() > 0) {
                    if (pos < adapter.getItemCount()) {
                        closeButton.setBackgroundDrawable(primaryBackground);
                    } else {
                        // Compares the bottom of the item just before the last visible one, minus
                        // the 10 dp item margin, with the button's top: at or above the button it
                        // gets the secondary background, overlapping it the primary one.
                        if (layoutManager.findViewByPosition(pos - 1).getBottom() - itemTopMargin
                                <= closeButton.getTop()) {
                            closeButton.setBackgroundDrawable(secondaryBackground);
                        } else {
                            closeButton.setBackgroundDrawable(primaryBackground);
                        }
                    }
                } else {
                    closeButton.setBackgroundDrawable(secondaryBackground);
                }
            }
        });
        reboundLayout.setListener(new ReboundFrameLayout.DragListener() {
            @Override
            public void onInnerViewTranslationYChanged(float offset) {
                // 拖动时根据位移更新关闭按钮背景
                if (recyclerView.getTranslationY() >= itemTopMargin * 2 ||
                        scrollOffset >= itemTopMargin * 2) {
                    closeButton.setBackgroundDrawable(primaryBackground);
                } else {
                    closeButton.setBackgroundDrawable(secondaryBackground);
                }
            }

            @Override
            public void onReleaseDrag() {
                // Releasing a drag retries paging only after a failed load, and isLoadingMore
                // keeps repeated releases from sending parallel requests.
                if (recyclerView.isLoadMoreEnable() && recyclerView.isLoadError()) {
                    // 直接加载更多
                    if (!recyclerView.isLoadingMore()) {
                        // The list is marked loading and its footer layout told before loadMore
                        // runs, so the footer shows the loading state during the retry.
                        recyclerView.setLoadingMore(true);
                        SwipeLoadMoreRecyclerView.ILoadMoreStatusChangeCallback loadMoreLayout =
                                recyclerView.getLoadMoreLayout();
                        if (loadMoreLayout != null) {
                            loadMoreLayout.onLoadMore();
                        }
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Builds the pill shape shared by the close button backgrounds: a 24 dp corner radius on a 48
     * dp button gives a circle.
     */
    private Drawable createRoundedBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Util.dipToPixel(24));
        gd.setColor(color);
        return gd;
    }

    private void loadMore() {
        // Runs only while the last response said more pages exist; otherwise the call is a no-op
        // and the footer keeps its current state.
        if (noteInfo != null && noteInfo.page != null && noteInfo.page.hasMore()) {
            // The next page is currentPage + 1 of the last response, so after page 1 the request
            // asks for page=2, and each success replaces noteInfo with that page's data.
            NetHelper.getInstance().get(URL.URL_PERCENT_NOTE_LIST +
                            "bookId=" + bookId + "&chapterId=" + chapterId +
                            "&percents=" + percents + "&snapshot=" + snapshot +
                            "&page=" + (noteInfo.page.currentPage + 1),
                    new IRequestCallback<PublicNoteInfo>() {

                        @Override
                        public void onFailed(NetException e) {
                            if (closed) {
                                return;
                            }
                            // Puts the footer into its error state, which is what lets
                            // onReleaseDrag retry.
                            recyclerView.notifyMoreError();
                        }

                        @Override
                        public void onSuccess(PublicNoteInfo data, boolean isCache) {
                            if (closed) {
                                return;
                            }
                            // The newest response becomes the source of page numbers and of
                            // hasMore, even when its fields are null, and a null page turns paging
                            // off.
                            noteInfo = data;
                            recyclerView.setIsNoMoreData(noteInfo == null || noteInfo.page == null
                                    || !data.page.hasMore());
                            if (noteInfo != null && noteInfo.items != null) {
                                // Each page is reversed and inserted at index 0, so with items [A,
                                // B] and a new page [C, D] the list becomes [D, C, A, B] and the
                                // new notes appear above the old ones.
                                Collections.reverse(data.items);
                                adapter.addData(data.items);
                            }
                            recyclerView.notifyMoreFinish();
                        }
                    },
                    NetProxy.CacheMode.NET_ONLY,
                    "bookId", "chapterId", "percents", "page", "usr");
        }
    }

    private SwipeLoadMoreRecyclerView.AbsLoadMoreLayout createLoadMoreLayout() {
        // The footer is an inner class of the list, so it is created through recyclerView and
        // needs initView to have set that field first.
        SwipeLoadMoreRecyclerView.DefaultLoadMoreLayout loadMoreLayout = recyclerView.new DefaultLoadMoreLayout(mContext);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, loadMoreHeight);
        // The footer gets the same 10 dp top gap as the cards, and tapping it counts as a
        // background tap.
        layoutParams.topMargin = itemTopMargin;
        loadMoreLayout.setLayoutParams(layoutParams);
        loadMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animatedClickListener != null) {
                    animatedClickListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                }
            }
        });
        return loadMoreLayout;
    }

    @Override
    public void build(int showType) {
        super.build(showType);
        initView();
    }

    @Override
    public void close() {
        super.close();
        // Set after the base close so any network callback still pending finds closed true and
        // returns without touching views.
        closed = true;
    }

    @Override
    public boolean contains(float x, float y) {
        // Reports every point as inside the window, whatever the coordinates.
        return true;
    }

    @Override
    public void onEnterAnimation() {
        // Starts at the last position, the bottom spacer, so the newest notes and the spacer are
        // visible above the close button.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        int offset = Util.dipToPixel(36);
        Animator alpha = ObjectAnimator.ofFloat(reboundLayout, "alpha", 0, 1f);
        // The list slides up from 36 dp below its place while the whole mask fades in, both over
        // 300 ms.
        Animator translate = ObjectAnimator.ofFloat(recyclerView, "translationY", offset, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, translate);
        set.setDuration(ANIMATION_DURATION);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posts message 920036 through APP only once the enter animation has finished.
                APP.sendEmptyMessage(920036);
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

    @Override
    public void onCloseAnimation() {
        // No closing animation runs here; background taps have already faded the window out
        // through the wrapped listener before the caller reacts.
        closeWithoutAnimation();
    }

    private void sendDeleteRequest(IdeaNote note) {
        // Does nothing when the book has no cloud key; otherwise queues the note's unique id in a
        // one-element list with CloudManager, passing the code 2.
        String key = CloudUtils.getBookKey(noteManager.getBookItem());
        if (StringUtil.isEmpty(key)) {
            return;
        }
        String id = note.unique;
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        CloudManager.getInstance().queueItems(
                2, key, ids);
    }

    /**
     * For background taps, bean is null and position is -1; card and like taps pass the note and
     * its adapter position.
     */
    public interface OnReadNoteBubbleClickListener {
        int MENU_ID_BG = 1;  // 灰色背景区域
        int MENU_ID_ITEM = 2;  // item 除点赞区域外的区域
        int MENU_ID_LIKE = 3;  // 点赞按钮区域

        void onClick(int id, PublicNoteBean bean, int position);
    }

    public void notifyDataDelete(int position, IdeaNote note) {
        // Positions at or past the end of the list are ignored, as is a call before the adapter or
        // the note list exists.
        if (adapter == null || noteItems == null || noteItems.size() <= position) {
            return;
        }
        removeNote(note, position);
    }

    /**
     * Order of steps: queue the cloud delete, update the book session, drop the local row, refresh
     * the list, post message 300, dismiss when nothing is left, then show a toast.
     */
    private void removeNote(IdeaNote note, int position) {
        sendDeleteRequest(note);
        noteManager.updateChapterNote(note);
        deleteLocalNote(note, position);
        recyclerView.getAdapter().notifyDataSetChanged();
        APP.sendEmptyMessage(300);
        if (noteItems.size() == 0) {
            windowControl.dissmiss(900000015);  // 想法没了，关闭窗口
        }
        String tip;
        // The toast text depends on whether the deleted IdeaNote reports itself as an annotation
        // through isNote or is a plain underline.
        if (note.isNote()) {
            tip = getResources().getString(R.string.tips_delete_annotate_done);
        } else {
            tip = getResources().getString(R.string.tips_delete_line_done);
        }
        APP.showToast(tip);
    }

    public void deleteLocalNote(IdeaNote note, int position) {
        // Removing from noteItems also removes from the adapter, because both hold the same list.
        noteItems.remove(position);
        // A count of 1 means only the bottom spacer is left, so no note cards remain and the
        // window is dismissed.
        if (adapter.getItemCount() <= 1) {
            windowControl.dissmiss(900000015);  // 想法没了，关闭窗口
        }
    }

    /**
     * Shows one card per note followed by a single bottom spacer row; items is never null once
     * setData has run.
     */
    public static class NoteBubbleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_ITEM = 2;
        public static final int TYPE_HEADER_BOTTOM = 3;
        public List<PublicNoteBean> items;
        public OnReadNoteBubbleClickListener clickListener;
        public int itemPadding;  // item 上下留白
        public int headerBottomHeight;

        public NoteBubbleAdapter(OnReadNoteBubbleClickListener listener, int itemPadding) {
            this.clickListener = listener;
            this.itemPadding = itemPadding;
        }

        @Override
        public int getItemViewType(int position) {
            // The slot one past the last note is the spacer; with 3 notes, positions 0 to 2 are
            // cards and position 3 is the spacer.
            return position == items.size() ? TYPE_HEADER_BOTTOM : TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Relies on setData having run, as the constructor of the window does, since items is
            // read without a null check.
            return items.size() + 1;  // 这里 +1 是给 headerBottom 预留的
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (TYPE_ITEM == viewType) {
                // Card views are inflated with the application context and no parent, so the
                // holder sets its own padding afterwards.
                View rootView = View.inflate(APP.getAppContext(), R.layout.read_public_note_bubble_item, null);
                NoteItemHolder holder = new NoteItemHolder(rootView);
                return holder;
            } else {
                // headerBottom
                View rootView = new View(APP.getAppContext());
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, headerBottomHeight);
                rootView.setLayoutParams(layoutParams);
                HeaderBottomHolder holder = new HeaderBottomHolder(rootView);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Spacer holders need no binding; their click handling is fixed at creation.
            if (holder instanceof NoteItemHolder) {
                NoteItemHolder bubbleItemHolder = (NoteItemHolder) holder;
                bubbleItemHolder.updateData(position, items.get(position));
            }
        }

        public void setData(List<PublicNoteBean> noteItems) {
            this.items = noteItems;
            // A null list is replaced by a new empty list, which is then no longer shared with the
            // window's noteItems field.
            if (items == null) {
                items = new ArrayList<>();
            }
        }

        public void setHeaderBottomHeight(int height) {
            headerBottomHeight = height;
        }

        /**
         * Inserts the whole page at the front without notifying the list.
         */
        public void addData(List<PublicNoteBean> noteItems) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.addAll(0, noteItems);
        }

        private Drawable createItemBackground() {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(Util.dipToPixel(8));
            // The night-mode check runs when a holder is created, so a mode change only restyles
            // holders created afterwards.
            gd.setColor(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ?
                    APP.getResources().getColor(R.color.nightPopBg) :
                    APP.getResources().getColor(R.color.common_text_secondary));
            return gd;
        }

        public class NoteItemHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public View layoutItem;  // 标注整体
            public AdapterImageView avatarView;
            public TextView nameText;
            public TextView timeText;
            public ViewGroup likeLayer;
            public LikeView likeView;
            public TextView likedNumText;
            public TextView contentText;
            public TextView quoteText;
            public ViewGroup ugcLayer;
            public TextView commentCountText;
            public TextView likeCountText;
            public View ugcDivider;  // 评论点赞个数区域的分割线

            public NoteItemHolder(View rootView) {
                super(rootView);
                this.itemView = rootView;
                // The top and bottom padding is the 10 dp gap between cards; taps in it land on
                // itemView and count as background taps.
                rootView.setPadding(0, itemPadding, 0, itemPadding);
                this.layoutItem = itemView.findViewById(R.id.note_bubble_layout_item);
                avatarView = itemView.findViewById(R.id.iv_avatar);
                nameText = itemView.findViewById(R.id.note_bubble_name);
                timeText = itemView.findViewById(R.id.note_bubble_time);
                likeLayer = itemView.findViewById(R.id.layer_like);
                likeView = itemView.findViewById(R.id.lv_like);
                likedNumText = itemView.findViewById(R.id.tv_liked_num);
                contentText = itemView.findViewById(R.id.note_bubble_content);
                quoteText = itemView.findViewById(R.id.note_bubble_quote);
                ugcLayer = itemView.findViewById(R.id.layer_ugc);
                commentCountText = itemView.findViewById(R.id.note_bubble_comment_count);
                likeCountText = itemView.findViewById(R.id.note_bubble_like_count);
                ugcDivider = itemView.findViewById(R.id.note_bubble_divider_ugc);
                // The avatar is forced square and drawn as a circle, with the night-mode setting
                // read once per holder.
                avatarView.setRatio(1, 1);
                avatarView.setShapeType(MultiShapeView.SHAPE_CIRCLE);
                avatarView.setNightMode(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
                layoutItem.setBackgroundDrawable(createItemBackground());
            }

            private void bindClickListeners(OnReadNoteBubbleClickListener listener,
                                            PublicNoteBean bean, int position) {
                // With no listener or no note, the card, the padding and both count labels stop
                // reacting to taps.
                if (listener == null || bean == null) {
                    itemView.setOnClickListener(null);
                    layoutItem.setOnClickListener(null);
                    commentCountText.setOnClickListener(null);
                    likeCountText.setOnClickListener(null);
                } else {
                    // Taps on the padding around the card count as background taps. The card
                    // itself reports MENU_ID_ITEM; the like area toggles the like, then reports
                    // MENU_ID_LIKE, each with this bean and position.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                        }
                    });
                    layoutItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick(OnReadNoteBubbleClickListener.MENU_ID_ITEM, bean, position);
                        }
                    });
                    // The like handler gets this holder as well, so it can reach the like and
                    // count views through the static accessors below.
                    likeLayer.setOnClickListener(new PublicNoteLikeClickListener(this, bean, listener, position));
                }
            }

            /**
             * Static accessors that return the given holder's like view, count labels, count row
             * and divider.
             */
            public static LikeView getLikeView(NoteItemHolder instance) {
                return instance.likeView;
            }

            public static ViewGroup getUgcLayer(NoteItemHolder instance) {
                return instance.ugcLayer;
            }

            public static View getUgcDivider(NoteItemHolder instance) {
                return instance.ugcDivider;
            }

            public static TextView getLikedNumText(NoteItemHolder instance) {
                return instance.likedNumText;
            }

            public static TextView getLikeCountText(NoteItemHolder instance) {
                return instance.likeCountText;
            }

            public void updateData(int position, PublicNoteBean bean) {
                // Listeners are bound before the null check, so binding a null note still clears
                // the old handlers of a reused holder.
                bindClickListeners(clickListener, bean, position);

                if (bean == null) {
                    return;
                }

                // Shows the default avatar until the image loads; RGB_565 stores two bytes per
                // pixel and no alpha.
                PluginRely.loadImage(avatarView, bean.avatar, 0, 0,
                        R.drawable.icon_default_avatar,
                        ThemeManager.getInstance().getDrawable(R.drawable.icon_default_avatar),
                        Bitmap.Config.RGB_565);
                nameText.setText(bean.nick);
                timeText.setText(bean.time);
                likeView.setLiked(bean.liked, false);

                // 点赞计数
                if (bean.likeNum > 0) {
                    likedNumText.setVisibility(View.VISIBLE);
                    likedNumText.setText(Util.formatLikeNum(bean.likeNum));
                } else {
                    likedNumText.setVisibility(View.GONE);
                }

                // contentText holds the reader's note and quoteText the quoted book text, taken
                // from bean.note and bean.content.
                contentText.setText(bean.note);
                quoteText.setText(bean.content);

                // ugc 展示
                if (bean.likeNum == 0 && bean.commentNum == 0) {
                    ugcLayer.setVisibility(View.GONE);  // 如果计数都不存在隐藏评论点赞展示区
                    ugcDivider.setVisibility(View.GONE);
                    commentCountText.setVisibility(View.GONE);
                    likeCountText.setVisibility(View.GONE);
                } else {
                    ugcLayer.setVisibility(View.VISIBLE);
                    ugcDivider.setVisibility(View.VISIBLE);
                    // 对于计数存在的：只显示不为 0 的计数
                    if (bean.likeNum > 0) {
                        likeCountText.setVisibility(View.VISIBLE);
                        String likeCount = APP.getAppContext().getResources().getString(R.string.public_note_like_count, Util.formatLikeNum(bean.likeNum));
                        likeCountText.setText(likeCount);
                    } else {
                        likeCountText.setVisibility(View.GONE);
                    }
                    if (bean.commentNum > 0) {
                        commentCountText.setVisibility(View.VISIBLE);
                        // The comment count goes through the same formatter as likes before being
                        // put into its string resource.
                        String commentCount = APP.getAppContext().getResources().getString(R.string.public_note_comment_count, Util.formatLikeNum(bean.commentNum));
                        commentCountText.setText(commentCount);
                    } else {
                        commentCountText.setVisibility(View.GONE);
                    }
                }
            }
        }

        public class HeaderBottomHolder extends RecyclerView.ViewHolder {
            /**
             * Taps on the bottom spacer count as background taps, so the empty space above the
             * close button also closes the window.
             */
            public HeaderBottomHolder(@NonNull View itemView) {
                super(itemView);
                if (clickListener == null) {
                    itemView.setOnClickListener(null);
                } else {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                        }
                    });
                }
            }
        }
    }
}
