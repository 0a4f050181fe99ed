/*
 * Shows a full-screen overlay listing the note bubbles attached to one tapped highlight, placed
 * above or below that highlight on the reading page. The constructor runs initFields, which sorts
 * the highlights, measures the first card to pick an alignment and header/footer heights, fills
 * the adapter and starts paged requests for like and comment counts. build later runs initViews,
 * which attaches the RecyclerView and close button using those precomputed values, so the sizing
 * must finish before build. Deletes and edits come back through notifyDataDelete and
 * notifyDataUpdate by list position, and background taps fade the overlay before the caller is
 * told.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import idea.IdeaManager;

import app.reader.notes.BookSession;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.ReboundFrameLayout;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import app.util.StringUtil;

/**
 * The adapter, the page loader and the delete path all share the highLights list, so removing an
 * entry here also removes it from the rows the adapter draws.
 */
public class WindowReadNoteBubble extends AbsWindow {
    public static final int                     DEFAULT_MIN_HEIGHT = 150;
    public static final int                     DEFAULT_MAX_HEIGHT = 300;
    public               FrameLayout            rootLayout;
    public               RecyclerView           recyclerView;
    public               LinearLayoutManager    layoutManager;
    public               ImageView              closeButton;
    public               List<BookHighLight>    highLights;
    public               NoteBubbleAdapter      adapter;
    public               OnReadNoteBubbleClickListener clickListener;
    public               OnReadNoteBubbleClickListener wrappedListener;
    public               boolean                isTopAligned; // 是否显示在顶部
    public               int                    viewWidth;
    public               int                    viewHeight;
    public               int                    topPadding; //top距上的距离
    public               int                    topOffset;  // top距上的偏移
    public               int                    horizontalPadding;
    public               int                    headerTopMargin;
    public               int                    bottomMargin;
    public               int                    bottomOffset;
    public               Drawable               normalBackground;
    public               Drawable               secondaryBackground;
    public               WindowControl          windowControl;
    /**
     * Open notes gathered by fetchNoteInfo, in highLights order, whose like and comment counts are
     * filled in from the server.
     */
    public               List<IdeaNote>         notes = new ArrayList<>();
    /**
     * One flag per request page, set to true when that page succeeds or fails, so the list
     * refreshes once after every page has answered.
     */
    public               List<Boolean>          loadedFlags = new ArrayList<>();
    public               LayoutCore             layoutCore;
    public               IdeaManager            ideaManager;
    public               BookSession noteController;
    /**
     * Running sum of negated scroll deltas, so scrolling the content upward makes it more
     * negative; it drives the close button background.
     */
    public               int scrollOffset;
    /**
     * Copy of the footer height handed to the adapter, kept for the scroll threshold in initViews.
     */
    public               int                    footerHeight;

    /**
     * Stores the inputs before initFields runs, because initFields measures against viewWidth and
     * viewHeight and reads layoutCore and highLights.
     */
    public WindowReadNoteBubble(Context context, List<BookHighLight> highLights,
                                OnReadNoteBubbleClickListener clickListener, int viewWidth,
                                int viewHeight,
                                LayoutCore layoutCore,
                                WindowControl control,
                                BookSession controller) {
        super(context);
        this.highLights = highLights;
        this.clickListener = clickListener;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.layoutCore = layoutCore;
        windowControl = control;
        noteController = controller;
        initFields();
    }

    /**
     * True when every page flag is set; with no pages at all it also returns true.
     */
    private boolean isAllLoaded() {
        for (int i = 0; i < loadedFlags.size(); i++) {
            if (!loadedFlags.get(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps only highlights that are notes and open, then requests their public counts in pages of
     * up to 20 ids joined by commas.
     */
    private void fetchNoteInfo() {
        if (highLights == null || highLights.size() == 0) {
            return;
        }
        for (int i = 0; i < highLights.size(); i++) {
            IdeaNote note = highLights.get(i);
            if (note != null && note.isNote() && note.isOpen()) {
                notes.add(note);
            }
        }
        if (notes == null || notes.size() == 0) {
            return;
        }
        // 每次最多请求20条笔记的信息
        int pageCount;
        if (notes.size() % 20 == 0) {
            pageCount = notes.size() / 20;
        } else {
            pageCount = notes.size() / 20 + 1;
        }
        for (int i = 0; i < pageCount; i++) {
            loadedFlags.add(false);
        }
        // The flags list is fully sized before any request starts, so a callback's set(pageIndex,
        // …) always has a slot to write to.
        for (int i = 0; i < pageCount; i++) {
            final int pageIndex = i;
            StringBuilder ids = new StringBuilder();
            int start = pageIndex * 20;
            int to;
            if (notes.size() > start + 20) {
                to = start + 20;
            } else {
                to = notes.size();
            }
            for (int j = start; j < to; j++) {
                ids.append(notes.get(j).openNoteId).append(",");
            }
            // Drops the trailing comma; a page always holds at least one id, so the builder is
            // never empty here.
            if (ids.length() > 1) {
                ids.deleteCharAt(ids.length() - 1);
            }
            // Requests are sent straight to the network, not to the cache, and each callback
            // captures its own pageIndex to mark only its page as done.
            NetHelper.getInstance().get(
                    URL.URL_PUBLIC_NOTE_INFO + ids,
                    new IRequestCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result, boolean cached) {
                            // The page is marked done before the result is checked, so a null or
                            // malformed reply still counts toward the single refresh.
                            loadedFlags.set(pageIndex, true);
                            if (result == null) {
                                if (isAllLoaded()) {
                                    adapter.notifyDataSetChanged();
                                }
                                return;
                            }
                            JSONObject data = result.optJSONObject("data");
                            if (data == null) {
                                if (isAllLoaded()) {
                                    adapter.notifyDataSetChanged();
                                }
                                return;
                            }
                            // The reply's data object is keyed by openNoteId, so every note is
                            // looked up; ids from other pages are simply absent and leave those
                            // notes unchanged.
                            for (int i = 0; i < notes.size(); i++) {
                                IdeaNote dat = notes.get(i);
                                if (dat != null) {
                                    JSONObject ju = data.optJSONObject(dat.openNoteId);
                                    if (ju != null) {
                                        dat.likeNum = ju.optInt("likeNum");
                                        dat.commentNum = ju.optInt("commentNum");
                                    }
                                }
                            }
                            if (isAllLoaded()) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailed(NetException arg0) {
                            loadedFlags.set(pageIndex, true);
                            if (isAllLoaded()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, NetProxy.CacheMode.NET_ONLY, "usr", "ids");
        }
    }

    /**
     * Queues the note's unique value under the current book's key for the cloud manager; if the
     * book has no key, nothing is queued.
     */
    private void reportNoteUnique(IdeaNote item) {
        String key = CloudUtils.getBookKey(noteController.getBookItem());
        if (StringUtil.isEmpty(key)) {
            return;
        }
        // 上报该条笔记的key
        String extensionType = item.unique;
        ArrayList<String> list = new ArrayList<>();
        list.add(extensionType);
        CloudManager.getInstance().queueItems(2, key, list);
    }


    /**
     * Order matters: report and update the chapter first while the note is still known, then
     * remove it by position, refresh the rows, and close the window once the list is empty.
     */
    private void deleteNote(IdeaNote note, int position) {
        //上报删除笔记书
        reportNoteUnique(note);
        noteController.updateChapterNote(note);
        deleteLocalNote(note, position);
        adapter.notifyDataSetChanged();
        APP.sendEmptyMessage(300);
        if (highLights.size() == 0) {
            windowControl.dissmiss(900000013);
        }
        // The toast wording depends on whether the removed entry was a note or a plain underline.
        APP.showToast(note.isNote() ?
                getResources().getString(R.string.tips_delete_annotate_done) :
                getResources().getString(R.string.tips_delete_line_done));
    }

    /**
     * Pill-shaped fill; a 24 dp radius on the 48 dp close button makes it a full circle.
     */
    private Drawable createRoundBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        int radius = Util.dipToPixel(24);
        gd.setCornerRadius(radius);
        gd.setColor(color);
        return gd;
    }

    /**
     * Computes every size and decides where the list sits relative to the highlight, before any
     * view exists; initViews reads the results later.
     */
    private void initFields() {
        topPadding = Util.dipToPixel(10);
        topOffset = -Util.dipToPixel(2);
        horizontalPadding = Util.dipToPixel(24);
        headerTopMargin = Util.dipToPixel(38);
        bottomMargin = Util.dipToPixel(84);
        bottomOffset = Util.dipToPixel(64);

        // The wrapped listener must exist before the adapter is built, because the adapter keeps
        // the reference it is given.
        initClickListener();

        normalBackground = createRoundBackground(APP.getResources().getColor(R.color.common_text_primary));
        secondaryBackground = createRoundBackground(APP.getResources().getColor(R.color.common_text_secondary));

        adapter = new NoteBubbleAdapter(wrappedListener, topPadding);

        // With no highlights, no alignment is computed and the adapter never receives data.
        if (highLights != null && highLights.size() != 0) {
            isTopAligned = true; //默认不需要调整位置
            // 根据边距适应
            Collections.sort(highLights, new Comparator<IdeaNote>() {
                @Override
                public int compare(IdeaNote o1, IdeaNote o2) {
                    // Sorts by style, largest first; the same field is formatted as the card's
                    // time in updateData.
                    float diff = o2.style - o1.style;
                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                }
            });
            int bottom = bottomMargin;
            // 设置需要强调的笔记item
            HighLighter.sNoteIdForStrong = highLights.get(0).id;
            // Measures the first card at the width left after the root's side padding, to test
            // whether it fits above or below the highlight.
            int height = adapter.measureItemHeight(highLights.get(0),
                    viewWidth - horizontalPadding * 2);
            int top = headerTopMargin;
            // Default placement is top-aligned with a 38 dp header and an 84 dp footer; the
            // highlight's rectangle can change both.
            if (layoutCore != null) {
                RectF rectF = layoutCore.getHighlightRectF(highLights.get(0).id, highLights.get(0).getType());
                TwoPointF point = new TwoPointF();
                point.mPoint1 = new PointF(rectF.left, rectF.top);
                point.mPoint2 = new PointF(rectF.left + rectF.right, rectF.top + rectF.bottom);
                int pointTop = (int) point.mPoint1.y;
                int pointBottom = (int) point.mPoint2.y + HighLighter.LINE_OFFSET + HighLighter.DASH_OFFSET;
                // Room above: with top 114, topOffset −6 and card height 200, 308 < pointTop 600,
                // so the list is bottom-aligned and the footer grows to viewHeight − 606, ending
                // the list just above the highlight.
                if (topOffset + top + height < pointTop) {
                    isTopAligned = false;
                    top = headerTopMargin;
                    bottom = viewHeight - (pointTop - topOffset);
                } else if (topOffset + top + height < viewHeight - pointBottom) {
                    top = pointBottom + topOffset;
                    bottom = bottomMargin;
                }
            }
            // If neither test passes, the defaults stay, and the list may overlap the highlight.
            footerHeight = bottom;
            adapter.setHeaderBottomHeight(top, bottom);
            // For a bottom-aligned list the order is flipped to ascending, so the first-measured
            // card lands last, next to the highlight.
            if (!isTopAligned) {
                Collections.sort(highLights, new Comparator<IdeaNote>() {
                    @Override
                    public int compare(IdeaNote o1, IdeaNote o2) {
                        float diff = o1.style - o2.style;
                        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                    }
                });
            }
            adapter.setData(highLights);

            fetchNoteInfo();
        }
    }

    /**
     * Item taps reach the caller at once; any other menu id first fades the root out over 150 ms,
     * and the caller is called only when the fade ends.
     */
    private void initClickListener() {
        if (clickListener != null) {
            wrappedListener = new OnReadNoteBubbleClickListener() {
                @Override
                public void onClick(final int menuId, final BookHighLight item, final int position) {
                    if (menuId == OnReadNoteBubbleClickListener.MENU_ID_ITEM) {
                        clickListener.onClick(menuId, item, position);
                    } else {
                        Animator alphaAnim = ObjectAnimator.ofFloat(
                                rootLayout, "alpha", 1.0f, 0.0f);
                        alphaAnim.setDuration(150);
                        alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                        alphaAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                clickListener.onClick(menuId, item, position);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        alphaAnim.start();
                    }
                }
            };
        } else {
            wrappedListener = null;
        }
    }

    /**
     * Builds the view tree from the values initFields set: a masked root with side padding, the
     * list aligned to top or bottom, and a round close button pinned 16 dp above the bottom.
     */
    private void initViews() {
        rootLayout = new ReboundFrameLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(getResources().getColor(R.color.common_mask));
        rootLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        addRoot(rootLayout);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Gravity has to match the header and footer sizes chosen in initFields, or the list would
        // not line up with the highlight.
        params.gravity = (isTopAligned ? Gravity.TOP : Gravity.BOTTOM);
        recyclerView.setLayoutParams(params);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rootLayout.addView(recyclerView);

        closeButton = new ImageView(getContext());
        int buttonSize = Util.dipToPixel(48);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
                buttonSize, buttonSize);
        btnParams.bottomMargin = Util.dipToPixel(16);
        btnParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The close button and a tap on the root both send MENU_ID_BG with no item and position
        // −1, so the same fade-then-notify path runs.
        closeButton.setBackgroundDrawable(normalBackground);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.icon_close);
        rootLayout.addView(closeButton, btnParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wrappedListener != null) {
                    wrappedListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                }
            }
        });
        if (wrappedListener == null) {
            rootLayout.setOnClickListener(null);
        } else {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wrappedListener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                }
            });
        }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset -= dy;
                // Normal background once scrollOffset is at least footerHeight + topPadding −
                // bottomOffset, otherwise the secondary one; with an 84 dp footer, 10 dp padding
                // and 64 dp offset the limit is 30 dp.
                if (scrollOffset >= footerHeight + topPadding - bottomOffset) {
                    closeButton.setBackgroundDrawable(normalBackground);
                } else {
                    closeButton.setBackgroundDrawable(secondaryBackground);
                }
            }
        });
    }

    /**
     * Claims every touch point, so the overlay takes all touches while it is shown.
     */
    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    /**
     * The views are created only after the base window's build has run.
     */
    @Override
    public void build(int msg) {
        super.build(msg);
        initViews();
    }

    /**
     * Removes by position only; the note argument is not used here, and an empty list dismisses
     * the window.
     */
    public void deleteLocalNote(IdeaNote idea, int position) {
        highLights.remove(position);
        if (highLights.size() <= 0) {
            windowControl.dissmiss(900000013);
        }
    }

    /**
     * Ignores positions past the end and calls before the adapter exists; otherwise it runs the
     * full delete path.
     */
    public void notifyDataDelete(int position) {
        if (adapter == null || highLights == null || highLights.size() <= position) {
            return;
        }
        deleteNote(highLights.get(position), position);
    }

    /**
     * Applies an edited remark and open state to the entry at position, then redraws every row.
     */
    public void notifyDataUpdate(int position, String data, boolean isOpen) {

        if (highLights == null || highLights.size() <= position) {
            return;
        }
        BookHighLight item = highLights.get(position);
        if (item == null) {
            return;
        }
        item.remark = data;
        item.isOpen = isOpen;
        // The notes type follows the open flag, 3 when open and 2 when not.
        item.notesType = isOpen ? 3 : 2;
        adapter.notifyDataSetChanged();
        if (ideaManager == null) {
            return;
        }

        // Runs only if setIdeaManager was called earlier; without a manager the edit stops at the
        // in-memory update.
        ideaManager.deleteHighLight(item);
    }

    public void setIdeaManager(IdeaManager manager) {
        this.ideaManager = manager;
    }

    @Override
    public void onCloseAnimation() {
        closeWithoutAnimation();
    }

    /**
     * Fades the root in while the list slides 36 dp into place: from above for a top-aligned list,
     * from below for a bottom-aligned one, over 300 ms.
     */
    @Override
    public void onEnterAnimation() {
        if (!isTopAligned) {
            // A bottom-aligned list is scrolled to its footer first, so the cards next to the
            // highlight are visible instead of the header.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
        int minOffset = -Util.dipToPixel(36);
        int offset = isTopAligned ? minOffset : -minOffset;
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rootLayout, "alpha", 0.0f, 1.0f);
        ObjectAnimator vertAnim = ObjectAnimator.ofFloat(recyclerView, "translationY", offset, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnim, vertAnim);
        set.setDuration(300);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The app message is sent only when the enter animation ends.
                APP.sendEmptyMessage(920036);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Callback used for both kinds of tap: MENU_ID_ITEM carries the tapped highlight and its row
     * position, MENU_ID_BG carries null and −1.
     */
    public interface OnReadNoteBubbleClickListener {
        int MENU_ID_BG = 1;
        int MENU_ID_ITEM = 2;
        void onClick(int menuId, BookHighLight item, int position);
    }

    /**
     * Rows are a spacer header at position 0, the highlights at positions 1 through n, and a
     * spacer footer at n + 1, so a list of three gives five rows.
     */
    public static class NoteBubbleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_ITEM = 2;
        public static final int VIEW_TYPE_FOOTER = 3;

        public OnReadNoteBubbleClickListener clickListener;
        public List<BookHighLight> items;
        public int itemPadding;
        public int headerTopHeight;
        public int footerHeight;

        public NoteBubbleAdapter(OnReadNoteBubbleClickListener clickListener, int padding) {
            this.clickListener = clickListener;
            itemPadding = padding;
        }

        private Drawable createBgDrawable() {
            GradientDrawable gd = new GradientDrawable();
            int radius = Util.dipToPixel(8);
            gd.setCornerRadius(radius);
            int color = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ? APP.getResources().getColor(R.color.nightPopBg) : APP.getResources().getColor(R.color.common_text_secondary);
            gd.setColor(color);
            return gd;
        }

        @Override
        public int getItemCount() {
            // Reads items directly, so setData must be called before the RecyclerView asks for the
            // count.
            return items.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            if (position == items.size() + 1) {
                return VIEW_TYPE_FOOTER;
            }
            return VIEW_TYPE_ITEM;
        }

        /**
         * Inflates a throwaway card, binds it, and measures it at an exact width with unbounded
         * height, giving the height it would take before any RecyclerView layout exists.
         */
        public int measureItemHeight(BookHighLight item, int fixedWidth) {
            if (item == null) {
                return 0;
            }
            View view = View.inflate(APP.getAppContext(), R.layout.read_note_bubble_item, null);
            NoteItemHolder holder = new NoteItemHolder(view);
            holder.updateData(0, item);
            int wSpec = View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.itemView.measure(wSpec, hSpec);
            return holder.itemView.getMeasuredHeight();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only item rows bind data; position − 1 skips the header, and spacer rows have
            // nothing to bind.
            if (holder instanceof NoteItemHolder) {
                ((NoteItemHolder) holder).updateData(position, items.get(position - 1));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (VIEW_TYPE_ITEM == viewType) {
                View view = LayoutInflater.from(APP.getAppContext()).
                        inflate(R.layout.read_note_bubble_item, parent, false);
                return new NoteItemHolder(view);
            } else if (VIEW_TYPE_HEADER == viewType) {
                View view = new View(APP.getAppContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, headerTopHeight));
                return new HeaderBottomHolder(view);
            } else {
                View view = new View(APP.getAppContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
                return new HeaderBottomHolder(view);
            }
        }

        /**
         * A null list becomes an empty one, so the count is still 2 for the header and footer.
         */
        public void setData(List<BookHighLight> data) {
            items = data;
            if (items == null) {
                items = new ArrayList<>();
            }
        }

        public void setHeaderBottomHeight(int headerTopHeight, int footerHeight) {
            this.headerTopHeight = headerTopHeight;
            this.footerHeight = footerHeight;
        }

        /**
         * Holds one card's views; the card background uses 8 dp corners, with a night-mode color
         * when night reading is on.
         */
        public class NoteItemHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public View layoutItem;
            public TextView timeView;
            public ImageView privacyIcon;
            public TextView contentView;
            public View divider;
            public ViewGroup ugcLayout;
            public TextView likeCountView;
            public TextView commentCountView;

            public NoteItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                // Vertical padding equal to topPadding separates cards; taps in that padding go to
                // itemView rather than the card.
                itemView.setPadding(0, itemPadding, 0, itemPadding);
                layoutItem = this.itemView.findViewById(R.id.note_bubble_layout_item);
                timeView = (TextView) this.itemView.findViewById(R.id.note_bubble_time);
                privacyIcon = (ImageView) this.itemView.findViewById(R.id.iv_privacy);
                contentView = (TextView) this.itemView.findViewById(R.id.note_bubble_content);
                divider = this.itemView.findViewById(R.id.note_bubble_divider);
                ugcLayout = (ViewGroup) this.itemView.findViewById(R.id.layer_ugc);
                likeCountView = (TextView) this.itemView.findViewById(R.id.note_bubble_like_count);
                commentCountView = (TextView) this.itemView.findViewById(R.id.note_bubble_comment_count);

                layoutItem.setBackgroundDrawable(createBgDrawable());
            }

            /**
             * Tapping the padding around a card acts as a background tap, tapping the card acts as
             * an item tap; with no listener or item both are cleared.
             */
            private void bindClick(final OnReadNoteBubbleClickListener listener,
                                   final BookHighLight item, final int position) {
                if (listener == null || item == null) {
                    itemView.setOnClickListener(null);
                    layoutItem.setOnClickListener(null);
                    return;
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(OnReadNoteBubbleClickListener.MENU_ID_BG, null, -1);
                    }
                });
                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(OnReadNoteBubbleClickListener.MENU_ID_ITEM, item, position);
                    }
                });
            }

            /**
             * Sets click handling even for a null item, so a recycled holder cannot keep an
             * earlier item's handler.
             */
            public void updateData(int position, BookHighLight item) {
                bindClick(clickListener, item, position);
                if (item == null) {
                    return;
                }
                timeView.setText(Util.getFormatTimeForUgc(item.style));
                contentView.setText(item.remark);
                if (item.isOpen()) {
                    privacyIcon.setVisibility(View.GONE);
                    // An open note with no likes and no comments hides the count row and its
                    // divider; otherwise each count is shown only when it is above zero.
                    if (item.likeNum == 0 && item.commentNum == 0) {
                        ugcLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    } else {
                        ugcLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        if (item.likeNum > 0) {
                            likeCountView.setVisibility(View.VISIBLE);
                            likeCountView.setText(APP.getAppContext().getResources()
                                    .getString(R.string.public_note_like_count,
                                            Util.formatLikeNum(item.likeNum)));
                        } else {
                            likeCountView.setVisibility(View.GONE);
                        }
                        if (item.commentNum > 0) {
                            commentCountView.setVisibility(View.VISIBLE);
                            commentCountView.setText(APP.getAppContext().getResources()
                                    .getString(R.string.public_note_comment_count,
                                            Util.formatLikeNum(item.commentNum)));
                        } else {
                            commentCountView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A note that is not open shows the privacy icon and never shows counts.
                    ugcLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    privacyIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Spacer rows above and below the cards; a tap on them is reported as a background tap,
         * which closes the overlay.
         */
        public class HeaderBottomHolder extends RecyclerView.ViewHolder {

            public HeaderBottomHolder(View itemView) {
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
