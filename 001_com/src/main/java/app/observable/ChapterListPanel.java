/*
 * Drives a chapter list shown inside a supplied container. bindChapters either shows a loading or
 * fallback state, or builds a grouped expandable-list adapter, selects the requested chapter and
 * scrolls to it. Later calls (notifyProgress, refreshChapters, setNightMode, setCurrentChapter)
 * act only while the empty flag is false, and they reuse the adapter, list view and container
 * saved during binding. Taps on a chapter go to a TTS presenter held through a weak reference, so
 * after clearCallback, or once the presenter is collected, taps are dropped without error.
 */
package app.observable;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.reader.notes.BookSession;
import app.chapter.EpubChapterCopy;
import app.reader.ReadCoverHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.ui.chap.widget.AnimatedExpandableListView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import reader.popup.ChapterItemHolder;
import reader.popup.ChapterListAdapter;
import listener.OnChapterClickListener;
import tts2.TtsPlayerPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChapterListPanel {

    /**
     * Receives a progress value; the panel's own implementation below restyles the visible row
     * whose chapter id is one less than that value.
     */
    public interface ProgressListener {

        void onProgress(int currentProgress);
    }

    // ==================== 常量 ====================

    private static final int    LIST_ITEM_DP          = 100;

    // ==================== 字段 ====================

    public ChapterItem                         currentChapter;
    /**
     * The list from the last non-empty bindChapters; chapter lookup by id and scroll positions
     * from indexOf both use it.
     */
    public ArrayList<ChapterItem>              chapters;
    public ChapterListAdapter                  adapter;
    public AnimatedExpandableListView          listView;
    /**
     * Weak so the panel does not keep the presenter alive; null after clearCallback, and then
     * chapter taps are ignored.
     */
    public WeakReference<TtsPlayerPresenter> callbackRef;
    /**
     * Set after binding null or empty chapters or a null book; the public methods that touch the
     * list return early while it is true.
     */
    public boolean    empty     = false;
    public ViewGroup container;

    /** 进度变化监听 */
    public final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int currentProgress) {
            // Only child views currently attached to the list are visited; chapters outside them
            // are not touched here.
            ListView        list  = (ListView) container.findViewById(R.id.list_id);
            ChapterItemHolder holder;
            int             count = list.getChildCount();
            // 只根据第一个有效章节判断是否为连载书
            Boolean         isSerialBook = null;

            for (int i = 0; i < count; i++) {
                holder = (ChapterItemHolder) list.getChildAt(i).getTag();
                if (holder.chapterItem == null) continue;

                // The type of the first row that carries a chapter decides for the whole pass; if
                // it is not a serial item, no row is restyled.
                if (isSerialBook == null) {
                    isSerialBook = holder.chapterItem instanceof SerialEpubChapterItem;
                }
                // Progress is one ahead of the id, so with progress 8 the row showing chapter id 7
                // is restyled.
                if (isSerialBook &&
                        holder.chapterItem.getId() + 1 == currentProgress) {
                    // Child rows and group rows have separate styling methods, so the holder's
                    // type picks which one is called.
                    if (holder instanceof ChapterListAdapter.ChildHolder) {
                        ((ChapterListAdapter.ChildHolder) holder).
                                styleText(holder.titleView, holder.chapterItem);
                    } else {
                        ((ChapterListAdapter.GroupHolder) holder).
                                styleGroupText(holder.titleView, holder.chapterItem);
                    }
                }
            }
        }
    };

    // ==================== 初始化与绑定 ====================

    /**
     * 绑定数据到视图。
     *
     * @param book      书籍会话，可为 null
     * @param items     章节列表，null 或空表示无数据
     * @param container 根容器
     * @param index     当前章节索引
     * @param callback  点击回调
     */
    public void bindChapters(BookSession book,
                             ArrayList<ChapterItem> items,
                             ViewGroup container,
                             int index, TtsPlayerPresenter callback) {
        // Stored before setupList, because setupList reads this.container for the chapter count
        // text.
        this.container = container;

        // A null book counts as no data even when chapters exist; toggleLoading then shows the
        // spinner, while a book with no chapters gets the fallback view.
        if (items == null || items.isEmpty() || book == null) {
            empty = true;
            toggleLoading(container, true, book);
        } else {
            empty       = false;
            // Replaced on every non-empty bind, so taps always reach the most recently supplied
            // presenter.
            callbackRef = new WeakReference<>(callback);
            chapters    = items;

            // Receives the previously stored currentChapter. The next call updates the field and
            // passes the requested chapter to the adapter, then scrolls to it.
            setupList(book, currentChapter, items, container);
            // Passing true makes the adapter highlight the chosen chapter, redraw, and scroll the
            // list to it.
            setCurrentChapter(index, true);
            toggleLoading(container, false, book);
        }
    }

    /**
     * Ignored while empty; otherwise it runs progressListener directly against the rows currently
     * on screen.
     */
    public void notifyProgress(int progress) {
        if (!empty) {
            progressListener.onProgress(progress);
        }
    }

    public void refreshChapters(int index) {
        // The list is redrawn only for an index of 1 or more; 0 or a negative index does nothing.
        if (!empty && container != null && adapter != null
                && index - 1 >= 0) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setNightMode(boolean isNight) {
        if (!empty && container != null && adapter != null) {
            adapter.setPlaying(isNight);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * From now on chapter taps do nothing until the next non-empty bind sets a new reference.
     */
    public void clearCallback() {
        callbackRef = null;
    }

    // ==================== 当前章节 ====================

    public void setCurrentChapter(int id, boolean needRefresh) {
        try {
            // Does nothing before a successful bind, because there is no adapter yet to hold the
            // highlight.
            if (chapters == null || empty || adapter == null) return;

            // Negative ids are clamped, so -3 selects the chapter whose id is 0, if one exists.
            id = id < 0 ? 0 : id;
            // Matches on chapter id, not on list position; if no chapter has the id, the
            // previously selected chapter stays current.
            for (ChapterItem item : chapters) {
                if (id == item.getId()) {
                    currentChapter = item;
                    break;
                }
            }

            // With needRefresh false only the field changes, and the adapter keeps its old
            // highlight.
            if (needRefresh && adapter != null) {
                adapter.setCurrentChapter(currentChapter);
                adapter.notifyDataSetChanged();
                scrollToCurrentChapter();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a bad id never reaches the caller.
            LOG.e(e);
        }
    }

    private void scrollToCurrentChapter() {
        // Posted to the list's queue so the scroll runs on a later pass of the UI thread, after
        // the redraw requested just before it.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Starts from the chapter's index in the flat list and subtracts one when mLevel
                // is not 1. For example, index 12 becomes 11, and that row is scrolled to sit 100
                // dp, converted to pixels, below the top of the list.
                int pos = chapters.indexOf(currentChapter);
                if (currentChapter != null
                        && currentChapter.mLevel != 1) {
                    pos -= 1;
                }
                listView.smoothScrollToPositionFromTop(
                        pos, Util.dipToPixel2(LIST_ITEM_DP));
            }
        });
    }

    // ==================== 列表与展开 ====================

    private void setupList(BookSession book,
                           ChapterItem currentChapter,
                           ArrayList<ChapterItem> chapters,
                           ViewGroup container) {
        // Reads the container field set by bindChapters rather than the parameter; in that call
        // path both are the same view.
        updateChapterCount(this.container, chapters, book);

        int            styleColor = Color.parseColor("#000000");
        // The grouping built here feeds both the adapter and setAllExpanded, which expects one
        // entry per adapter group.
        List<EpubChapterCopy> copies =
                ReadCoverHelper.groupChapters(chapters);
        adapter  = new ChapterListAdapter(
                chapters, currentChapter, styleColor, book, copies, false);
        // Adapter and list view are replaced on every bind; the click listener below checks the
        // adapter field at tap time.
        listView = container.findViewById(R.id.list_id);

        // Removes the default group indicator; group arrows are drawn by the group holders through
        // updateArrow.
        listView.setGroupIndicator(null);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);

        // Every group starts expanded after a bind.
        setAllExpanded(true, copies);
        container.setTag(adapter);
        adapter.setClickListener(new OnChapterClickListener() {
            @Override
            public void onChapterClick(ChapterItem item, View view) {
                // Rapid repeated taps are dropped, and so are taps after the presenter has gone.
                if (Util.inQuickClick()) return;
                if (adapter == null) return;
                if (callbackRef == null || callbackRef.get() == null) return;
                callbackRef.get().playChapter(item.getId());
            }
        });
    }

    /**
     * 设置所有分组展开或折叠状态。
     *
     * @param expanded true 展开，false 折叠
     * @param copies   分组列表
     */
    public void setAllExpanded(boolean expanded,
                               List<EpubChapterCopy> copies) {
        // Precondition: copies must hold at least getGroupCount() entries, or get(i) throws.
        if (adapter == null || listView == null) return;

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each copy's enabled flag mirrors whether its group is expanded.
            copies.get(i).enabled = expanded;
            if (expanded) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }

            // 更新可见项的箭头
            if (i < listView.getCount()
                    && listView.getChildAt(i) != null
                    && listView.getChildAt(i).getTag() instanceof ChapterListAdapter.GroupHolder) {
                ChapterListAdapter.GroupHolder holder =
                        (ChapterListAdapter.GroupHolder) listView.getChildAt(i).getTag();
                holder.updateArrow(holder, expanded);
            }
        }
    }

    // ==================== 加载状态 ====================

    private void toggleLoading(ViewGroup container,
                               boolean hasError, BookSession book) {
        // The container must contain loading_container, because the result is used without a null
        // check.
        View loading = container.findViewById(R.id.loading_container);

        // There are three outcomes. An error without a book shows the spinner. An error with a
        // book hides the list and shows list_scrooll. Success shows the list and hides both of the
        // others.
        if (hasError) {
            if (book == null) {
                if (container.findViewById(R.id.list_id) != null) {
                    container.findViewById(R.id.list_id).setVisibility(View.GONE);
                }
                loading.setVisibility(View.VISIBLE);
            } else {
                if (container.findViewById(R.id.list_id) != null) {
                    container.findViewById(R.id.list_id).setVisibility(View.GONE);
                }
                if (container.findViewById(R.id.list_scrooll) != null) {
                    container.findViewById(R.id.list_scrooll).
                            setVisibility(View.VISIBLE);
                }
                loading.setVisibility(View.GONE);
            }
        } else {
            if (container.findViewById(R.id.list_id) != null) {
                container.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            }
            if (container.findViewById(R.id.list_scrooll) != null) {
                container.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
            }
            loading.setVisibility(View.GONE);
        }
    }

    // ==================== 章节统计 ====================

    /**
     * 更新章节统计文案，根据书籍是否已完结显示不同文案。
     *
     * @param container 根容器
     * @param chapters  章节列表，null 或空时隐藏统计
     * @param book      书籍会话
     */
    @SuppressLint("StringFormatMatches")
    private void updateChapterCount(ViewGroup container,
                                    ArrayList chapters, BookSession book) {
        TextView updateText =
                (TextView) container.findViewById(R.id.tv_chap_update);
        // Layouts without the count view skip this step.
        if (updateText == null) return;

        // A null or empty chapter list hides the count instead of showing zero.
        if (chapters == null || chapters.size() == 0) {
            updateText.setVisibility(View.GONE);
            return;
        }

        updateText.setVisibility(View.VISIBLE);
        // For a chargeable book, the finished text is used when mBookOverStatus is 1 and the
        // updating text otherwise; any other book gets the plain count text. With 120 chapters,
        // 120 is formatted into whichever string was chosen.
        updateText.setText(String.format(
                isChargeableBook(book)
                        ? (book.getBookItem().mBookOverStatus == 1
                        ? APP.getResources().getString(R.string.read_chapter_count_desc_finish)
                        : APP.getResources().getString(R.string.read_chapter_count_desc_update))
                        : APP.getResources().getString(R.string.read_chapter_count_desc),
                chapters.size()));
    }

    /**
     * A book is chargeable only when it and its book item exist and mFeeUnit equals 20; a null
     * book or null item counts as not chargeable.
     */
    private boolean isChargeableBook(BookSession book) {
        return book != null && book.getBookItem() != null
                && 20
                == book.getBookItem().mFeeUnit;
    }
}
