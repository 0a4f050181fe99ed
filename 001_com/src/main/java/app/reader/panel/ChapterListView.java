/*
 * Builds the reader's table-of-contents panel: a book header, an expandable list where chapters
 * are nested under top-level groups, a floating bar that shows the group at the top of the list, a
 * fold/unfold-all toggle and a batch-download button. The constructor reads a per-book share flag
 * and calls initViews, which inflates the layout, wires the listeners and refreshes the download
 * button. setChapterList must run before any list interaction, because it creates chapterGroups
 * and adapter, which the click handlers, setAllGroupsExpanded and refreshToggleState all
 * dereference. selectedGroup, truncated and each group's enabled flag (which mirrors whether that
 * group is expanded) are shared by the scroll handlers, the float bar and the toggle. Download
 * progress from OnlineDownloadManager comes back through onDownloadProgress, which updates the
 * button and restyles the visible rows on the UI thread.
 */
package app.reader.panel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.View.box.NightView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.chap.widget.AnimatedExpandableListView;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import callback.CallbackTask;
import callback.DownloadCallback;
import app.chapter.EpubChapterCopy;
import app.db.TmpBookPrefs;
import event.EventTracker;
import read.file.ValviVioUtils;
import listener.OnChapterClickListener;
import reader.popup.ChapterListAdapter;
import reader.popup.PairCallback;
import app.reader.ReadCoverHelper;
import app.valvivio.ChapPackDownloadTask;
import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;
import app.util.StringUtil;

public class ChapterListView extends LinearLayout {
    /**
     * Values for the tag on contentToggleView; the handlers use the literals directly, 1 meaning
     * every group is folded (the button offers to open) and 0 meaning unfolded (the button offers
     * to fold).
     */
    public static final int TAG_FOLDED = 1;
    public static final int TAG_UNFOLDED = 0;

    private RenderConfig renderConfig;
    private BookSession bookProvider;


    RelativeLayout floatLayout;
    TextView floatContentView;
    ImageView floatOpenIcon;

    AnimatedExpandableListView listView;

    ChapterListAdapter adapter;
    private PairCallback clickListener;
    List<EpubChapterCopy> chapterGroups;

    private BookCoverView coverView;
    private TextView bookNameView;
    private TextView authorView;
    private TextView chapterCountView;
    /**
     * Last state reported by onScrollStateChanged; it is only written, never read, in this class.
     */
    int scrollState = 0;
    /**
     * Group currently shown in the float bar; set by updateFloatBar, by both scroll paths and by
     * the initial positioning in setChapterList.
     */
    private EpubChapterCopy selectedGroup;
    /**
     * True when grouping left fewer groups than chapters, so some chapters sit under a group;
     * gates the float bar, the fold toggle and fast scroll.
     */
    private boolean truncated;
    /**
     * Font color from renderConfig; updateFloatBar treats 0 as "leave the float text color as it
     * is".
     */
    private int textColor;
    private TextView downloadView;
    private View divider;
    private ChapPackDownloadTask.ProgressListener progressListener;
    private DownloadCallback packCallback;
    private TextView readTimeView;

    private int disabledColor;
    private int accentColor;
    private TextView contentToggleView;
    /**
     * Constructor's isFree flag; together with isFullyDownloaded it decides whether the download
     * button shows outside ordered mode.
     */
    private boolean feeEnabled;
    /**
     * One-shot flag read from per-book prefs: the first setAllGroupsExpanded call is forced to
     * collapse while it is set, and then clears it.
     */
    private boolean shareSupported;
    /**
     * Chapter being read, used to highlight the float bar and to tint the open icon.
     */
    private ChapterItem currentChapter;
    private int bodyColor;

    RelativeLayout bookLayout;

    /**
     * The provider must carry a book item here, since getBookItem().mBookID is read before any
     * null check; the share flag key is "supportChapShare_" followed by that id, defaulting to
     * false.
     */
    public ChapterListView(Context context, BookSession provider,
                           RenderConfig renderConfig, boolean isFree) {
        super(context, null);
        this.renderConfig = renderConfig;
        bookProvider = provider;
        feeEnabled = isFree;
        final String shareKey = "supportChapShare_" + provider
                .getBookItem().mBookID;
        shareSupported = TmpBookPrefs.getInstance().getBoolean(shareKey, false);
        initViews(context);
    }

    @Deprecated
    public ChapterListView(Context context, BookSession provider, RenderConfig renderConfig) {
        // Passes isFree false, so the download button can only appear in ordered mode.
        this(context, provider, renderConfig, false);
    }

    private View createFooterView() {
        // Produces an 88dp blank list footer whose background follows day/night mode, so the last
        // rows can be scrolled clear of the bottom edge.
        NightView nightModeView = new NightView(getContext());
        nightModeView.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        nightModeView.setNightBackground(getResources().getColor(R.color.nightReadLayout));
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel(88));
        nightModeView.setLayoutParams(lp);
        return nightModeView;
    }

    private void initViews(Context context) {
        // The disabled and accent colors are picked once from the night-mode setting and kept in
        // fields; later mode changes do not recompute them.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            disabledColor = APP.getResources().getColor(R.color.nightReadMenuTextDisable);
            accentColor = APP.getResources().getColor(R.color.nightColorTextAccent);
        } else {
            disabledColor = APP.getResources().getColor(R.color.colorTextLightMinorDisable);
            accentColor = Util
                    .getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
        }
        setOrientation(LinearLayout.VERTICAL); // 垂直排版
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_read_chapter, this);
        coverView = (BookCoverView) rootView.findViewById(R.id.book_iv);// 封面
        bookNameView = (TextView) rootView.findViewById(R.id.bookname_tv);
        authorView = (TextView) rootView.findViewById(R.id.author_tv);// 作者
        readTimeView = rootView.findViewById(R.id.readtime_tv);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.list_id);
        listView.setGroupIndicator(null);// 屏蔽自带箭头
        chapterCountView = (TextView) rootView.findViewById(R.id.chapter_count_tv);
        downloadView = rootView.findViewById(R.id.download_tv);
        divider = rootView.findViewById(com.vellelor.iReaderFree.R.id.divider);
        contentToggleView = rootView.findViewById(R.id.chapter_content_open_tv);
        // The toggle starts in the unfolded state (0), matching setChapterList's initial
        // expand-all call.
        contentToggleView.setTag(0);
        textColor = renderConfig.getFontColor();
        bookLayout = rootView.findViewById(R.id.book_layout);
        floatLayout = rootView.findViewById(R.id.chapter_float_layout);
        floatContentView = floatLayout.findViewById(R.id.item_content_id);
        floatOpenIcon = floatLayout.findViewById(R.id.item_open_view);
        // Flips the selected group's expansion from the float bar; this depends on setChapterList
        // having set chapterGroups and selectedGroup. Passing a null view makes setGroupExpanded
        // update the data and rebind through the adapter.
        floatOpenIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floatOpenIcon != null) {

                    int groupPosition = chapterGroups.indexOf(selectedGroup);
                    boolean isExpand = listView.isGroupExpanded(groupPosition);
                    setGroupExpanded(groupPosition, null, isExpand);
                    listView.setSelectedGroup(groupPosition);
                    // Sets enabled to the new expansion state, the same value setGroupExpanded
                    // just wrote through chapterGroups.
                    selectedGroup.enabled = !isExpand;
                    // fix if current in float chapter
                    // 如果按钮收起状态下，选中item是浮动item，再次点击展开按钮收起，需要将
                    // 浮动item 滑到列表item处，覆盖列表item
                    if (!selectedGroup.enabled && listView.getChildAt(0) != null && listView
                            .getChildAt(0).getTag() != null) {
                        scrollToCurrentGroup();
                    } else {
                        updateOpenIcon(selectedGroup);
                    }
                }
            }
        });
        floatLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击float，跳转该章节
                if (clickListener != null) {
                    // Tapping the float bar forwards the selected group to the listener exactly
                    // like a chapter row tap, with index 0.
                    clickListener.onPairRemoved(selectedGroup, adapter, 0);
                }
            }
        });

        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startBatchDownload();
            }
        });
        contentToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 (unfolded) collapses every group and switches to 1 with the "open" text;
                // tag 1 expands every group and switches back to 0. Example: tag 0 gives isExpand
                // false, so all groups fold.
                int tag = (int) v.getTag();
                boolean isExpand = tag == 1;
                boolean needFold = tag == 0;
                setAllGroupsExpanded(isExpand, true);
                if (needFold) {
                    contentToggleView.setTag(1);
                    contentToggleView.setText(APP.getString(R.string.contents_open));
                    // 收起操作
                    EventTracker.trackClick(EventTracker.getCurrentPage() == null ? "" :
                            EventTracker.getCurrentPage().getEventPageUrl(), "", "fold_the_contents_click",
                            "收起目录");
                } else if (tag == 1) {
                    contentToggleView.setTag(0);
                    contentToggleView.setText(APP.getString(R.string.contents_close));
                    // 展开操作
                    EventTracker.trackClick(EventTracker.getCurrentPage() == null ? "" :
                            EventTracker.getCurrentPage().getEventPageUrl(), "", "unfold_the_contents", "展开目录");
                }
            }
        });
        // The header is hidden without a provider or book item, or when ReadCoverHelper.isZeroType
        // matches the book id.
        if (bookProvider == null || bookProvider.getBookItem() == null ||
                ReadCoverHelper.isZeroType(bookProvider.getBookItem().mBookID)) {
            bookLayout.setVisibility(View.GONE);
        } else {
            bookLayout.setVisibility(View.VISIBLE);
            BookItem bookItem = bookProvider.getBookItem();
            bookNameView.setText(bookItem.mName);// 书籍名字
            authorView.setText(bookItem.mAuthor);// 作者
            coverView.setCoverWidth(CONSTANT.DP_48, false);
            coverView.setCover(bookItem.mType, bookItem.mBookID);

            bookLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Repeated taps within the quick-click window are dropped before the detail
                    // page opens.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (bookProvider != null && bookProvider.getBookItem() != null) {
                        Util.launchBookDetail(bookProvider.getBookItem().mBookID);
                        EventTracker.trackClick(EventTracker.getCurrentPage() == null ? "" :
                                        EventTracker.getCurrentPage().getEventPageUrl(), "", "book_details_on_" + "contents",
                                "目录-书籍详情页入口");
                    }
                }
            });
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Expansion is done here with animation, and returning true consumes the click so
                // the list does not toggle the group a second time.
                setGroupExpanded(groupPosition, v, listView.isGroupExpanded(groupPosition));
                return true;
            }
        });

        // Sets the download button's initial state and, for serialized EPUB books, subscribes to
        // download progress.
        refreshFooter();
    }


    /**
     * 刷新下载按钮显示
     */
    private void refreshFooter() {
        // The button is refreshed first for every book; progress is then subscribed only for
        // serialized EPUB books whose loadChapters(true) returns non-null.
        updateDownloadButton();
        if (bookProvider == null) {
            return;
        }
        BookItem book = bookProvider.getBookItem();
        if (book != null && book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            if (bookProvider.loadChapters(true) != null) {
                subscribeDownloadProgress();
            }
        }
    }

    @VersionCode(10500)
    private void updateDownloadButton() {
        // INVISIBLE rather than GONE keeps the button's space in the header; visible buttons are
        // reset to the idle accent color and labeled for ordered or whole-book download.
        if (shouldShowDownloadButton()) {
            downloadView.setVisibility(View.VISIBLE);
            applyDownloadTextColor(false);
            if (isFeeOrdered()) {
                downloadView.setText(R.string.chap_download_ordered);
            } else {
                downloadView.setText(R.string.download_all);
            }
        } else {
            downloadView.setVisibility(View.INVISIBLE);
        }
        updateDividerVisibility();
    }

    private void toggleFloatVisibility(boolean isTruncated) {
        // Without nested chapters neither the fold toggle nor the float bar is shown; the divider
        // is recomputed because it depends on the toggle.
        contentToggleView.setVisibility(isTruncated ? View.VISIBLE : View.GONE);
        floatLayout.setVisibility(isTruncated ? View.VISIBLE : View.GONE);
        updateDividerVisibility();
    }

    @VersionCode(10500)
    private boolean isFeeOrdered() {
        // Ordered mode means the book item's mFeeUnit equals 20.
        return bookProvider != null && bookProvider.getBookItem() != null &&
                20 == bookProvider.getBookItem().mFeeUnit;
    }

    private boolean isFullyDownloaded() {
        // No provider gives false and a zero-type book id gives true; for a ZyEpubBook, catalog
        // indexes from 1 to count-1 are checked and any missing one gives false. Example: a
        // chapter count of 1 skips the loop and returns true. getBookItem is dereferenced without
        // a null check.
        if (bookProvider == null) {
            return false;
        }
        if (ReadCoverHelper.isZeroType(bookProvider.getBookItem().mBookID)) {
            return true;
        }
        if (!(bookProvider instanceof ZyEpubBook)) {
            return false;
        }

        for (int i = 1; i < bookProvider.getChapterCount(); i++) {
            if (((ZyEpubBook) bookProvider).isCatalogMissing(i)) {
                return false;
            }
        }
        return true;
    }


    private void updateOpenIcon(EpubChapterCopy selectedGroup) {
        // The icon hides when the group has no children or nothing is nested. An expanded group
        // shows the arrow rotated 90 with no tint. A collapsed group is tinted with the accent
        // only when the current chapter lies inside it: with group id 10, last child id 15 and
        // current id 12 it is tinted, while current id 10 is the group row itself and stays
        // untinted.
        if (selectedGroup == null) {
            return;
        }
        if (selectedGroup.subChapters == null || selectedGroup.subChapters
                .isEmpty() || (!truncated)) {
            floatOpenIcon.setVisibility(GONE);
            return;
        }
        if (selectedGroup.enabled) {
            floatOpenIcon.setRotation(90);
            floatOpenIcon.setColorFilter(null);
        } else {
            int lastChildId = selectedGroup.subChapters.get(selectedGroup.subChapters.size() - 1)
                    .getId();
            int groupChapId = selectedGroup.getId();
            if (currentChapter != null && groupChapId < currentChapter.getId() && currentChapter
                    .getId() <= lastChildId) {
                floatOpenIcon.setColorFilter(accentColor);
            } else {
                floatOpenIcon.setColorFilter(null);
            }
            floatOpenIcon.setRotation(0);
        }
    }

    private void scrollToCurrentGroup() {
        // Runs only when the top row is a chapter row carrying a ChildHolder. Group headers
        // and untagged rows leave the float bar untouched.
        if (listView == null || listView.getChildAt(0) == null || listView.getChildAt(0).getTag
                () == null || !(listView.getChildAt(0).getTag() instanceof ChapterListAdapter.ChildHolder)) {
            return;
        }
        // Posted so it runs after the pending expand or collapse has been laid out; the top row is
        // read and checked again inside for that reason.
        post(new Runnable() {
            @Override
            public void run() {
                View topRow = listView.getChildAt(0);
                Object topTag = topRow == null ? null : topRow.getTag();
                if (!(topTag instanceof ChapterListAdapter.ChildHolder)) {
                    return;
                }
                ChapterListAdapter.ChildHolder holder = (ChapterListAdapter.ChildHolder) topTag;

                if (holder != null) {
                    ChapterItem chapterItem = holder.chapterItem;
                    if (chapterItem != null) {
                        if (selectedGroup == null || chapterItem.getId() != selectedGroup.getId()) {
                            // find another group
                            int n = chapterGroups.size() - 1;
                            int prev;
                            // Walks adjacent group pairs from the end and picks the earlier group
                            // whose id is at most the chapter's id while the later group's id is
                            // greater. Example: group ids [0, 5, 12] with chapter id 7 stop at i =
                            // 2 and select the group with id 5. A chapter at or past the last
                            // group's id matches no pair and keeps the previous selectedGroup.
                            for (int i = n; i > 0; i--) {
                                EpubChapterCopy group = chapterGroups.get(i);
                                prev = i - 1;
                                if (prev >= 0) {
                                    EpubChapterCopy group1 = chapterGroups.get(prev);
                                    // 数组中比当前选中group大的index最小的
                                    if (chapterItem.getId() < group.getId() && chapterItem
                                            .getId() >= group1.getId()) {
                                        selectedGroup = chapterGroups.get(prev);
                                        break;
                                    }
                                } else {
                                    selectedGroup = group;
                                }
                            }
                        }
                    }
                }
                updateFloatBar(selectedGroup);
            }
        });
    }


    private void updateFloatBar(final EpubChapterCopy tag) {
        // A null group, or a list with nothing nested, hides the bar.
        if (tag == null || !truncated) {
            floatLayout.setVisibility(GONE);
        } else {
            floatLayout.setVisibility(VISIBLE);
            // 目录名相同，展开状态未发生变化，不刷新
            if (TextUtils.equals(tag.getName(), floatContentView.getText()) &&
                    (!tag.enabled || floatOpenIcon.getRotation() == 90) &&
                    (tag.enabled || floatOpenIcon.getRotation() == 0)) {
                return;
            }
            floatContentView.setText(tag.getName());
            selectedGroup = tag;
            floatContentView.getPaint().setFakeBoldText(false);
            // Color priority: a missing group is disabled; the current chapter's group is accent
            // and bold; a group whose catalog entry is missing in a ZyEpubBook is disabled;
            // otherwise the font color applies when it is nonzero.
            if (tag.mMissing) {
                floatContentView.setTextColor(disabledColor);
            } else {
                if (currentChapter != null && currentChapter.getId() == tag.getId()) {
                    floatContentView.setTextColor(accentColor);
                    floatContentView.getPaint().setFakeBoldText(true);
                } else {
                    if (this.bookProvider instanceof ZyEpubBook && ((ZyEpubBook) this.bookProvider)
                            .isCatalogMissing(tag.getId())) {
                        floatContentView.setTextColor(disabledColor);
                    } else {
                        if (textColor != 0) {
                            floatContentView.setTextColor(textColor);
                        }
                    }
                }
            }

            // The open icon appears only for groups with children, and updateOpenIcon then sets
            // its rotation and tint.
            if (tag.subChapters == null || tag.subChapters.isEmpty() || (!truncated)) {
                floatOpenIcon.setVisibility(GONE);
            } else {
                floatOpenIcon.setVisibility(VISIBLE);
                updateOpenIcon(tag);
            }
        }
    }

    private boolean shouldShowDownloadButton() {
        // 订购模式下显示，或 feeEnabled 且书籍未下载完成时显示
        return isFeeOrdered() || (feeEnabled && !isFullyDownloaded());
    }

    private void startBatchDownload() {
        // With no network the user gets a toast and nothing is dispatched; only ZyEpubBook
        // providers can start a batch download.
        if (PluginRely.isNetInvalid()) {
            APP.showToast(R.string.network_general_error);
            return;
        }
        if (bookProvider == null) {
            return;
        }
        BookItem book = bookProvider.getBookItem();
        if (!(bookProvider instanceof ZyEpubBook)) {
            return;
        }

        int bookId = book.mBookID;
        // A download counts as busy while either the step-1 or the step-2 task id for this book is
        // running, and a busy book only gets a toast.
        String taskIdStep1 = ValviVioUtils.getTaskIdStep1(bookId + "");
        boolean taskBusy = ConfigManager.getInstance().isTaskRunning(taskIdStep1);
        if (!taskBusy) {
            String taskIdStep2 = ValviVioUtils.getTaskIdStep2(bookId + "");
            taskBusy = ConfigManager.getInstance().isTaskRunning(taskIdStep2);
        }

        if (taskBusy) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }

        // The scan starts at 0, or at the current catalog index in ordered mode, and steps past
        // chapters that are already present; the final increment makes startIndex one more than
        // the first missing index. Example: starting at 0 with indexes 0 to 2 present and 3
        // missing gives 3, then 4.
        int startIndex = 0;
        if (isFeeOrdered()) {
            // 购买后未下载完的，接着最后一次阅读的章节下载
            startIndex = bookProvider.getCurrentCatalogIndex();
        }
        for (int i = startIndex; i < bookProvider.getChapterCount() && !(((ZyEpubBook) bookProvider)
                .isCatalogMissing(i)); i++) {
            startIndex++;
        }
        startIndex++;
        // Rebinds the rows before the download is dispatched.
        adapter.notifyDataSetChanged();
        ChapPackFeeInfo pack = new ChapPackFeeInfo();
        pack.bookId = bookId;
        pack.bookName = book.mName;
        pack.startIndex = startIndex;
        String url = buildDownloadUrl(bookId);
        // Both the callback and the progress listener are created lazily and cached, so repeated
        // downloads reuse the same instances.
        OnlineDownloadManager.getInstance().dispatchChapPackDownload(
                1, url, pack, getPackCallback(), getProgressListener
                        ());
    }

    private void setGroupExpanded(int groupPosition, View view, boolean isExpand) {
        // isExpand is the group's current state, so true collapses it. With a row view, the
        // holder's item and arrow are updated directly; with a null view (float bar path), the
        // list data is changed and the adapter rebinds. The view's tag must be a GroupHolder.
        // refreshToggleState then syncs the fold toggle.
        if (isExpand) {
            listView.collapseGroupWithAnimation(groupPosition);
            if (view != null) {
                ChapterListAdapter.GroupHolder tag = (ChapterListAdapter.GroupHolder) view.getTag();
                ((EpubChapterCopy) tag.chapterItem).enabled = false;
                tag.updateArrow(tag, false);
            } else {
                chapterGroups.get(groupPosition).enabled = false;
                adapter.notifyDataSetChanged();
            }
        } else {
            listView.expandGroupWithAnimation(groupPosition);
            if (view != null) {
                ChapterListAdapter.GroupHolder tag = (ChapterListAdapter.GroupHolder) view.getTag();
                ((EpubChapterCopy) tag.chapterItem).enabled = true;
                tag.updateArrow(tag, true);
            } else {
                chapterGroups.get(groupPosition).enabled = true;
                adapter.notifyDataSetChanged();
            }
        }
        refreshToggleState();
    }

    @VersionCode(10500)
    private void applyDownloadTextColor(boolean isDownloading) {
        if (downloadView == null) {
            return;
        }
        int resId;
        // While downloading the text uses the hint color, and otherwise the accent color, each in
        // a day and a night variant.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            if (isDownloading) {
                resId = R.color.common_text_hint_night;
            } else {
                resId = R.color.common_accent_night;
            }

        } else {
            if (isDownloading) {
                resId = R.color.common_text_hint;
            } else {
                resId = R.color.common_accent;
            }
        }
        downloadView.setTextColor(getResources().getColor(resId));
    }

    private void updateDividerVisibility() {
        // The divider shows only when both the download button and the fold toggle are visible.
        divider.setVisibility(downloadView.getVisibility() == View.VISIBLE
                && contentToggleView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }


    /**
     * 传入一个chapterItem, 返回这个章节对应的在grouplist里面的position
     */
    public int[] findChapterPosition(ChapterItem item, List<EpubChapterCopy> groups) {
        // A group whose id equals the chapter's id returns {position, 0}, which the caller treats
        // as "select the group"; a match among subChapters returns a child index instead. A null
        // argument, or no match, falls back to {0, 0}.
        if (item != null && groups != null) {
            int size = groups.size();
            for (int position = 0; position < size; position++) {
                EpubChapterCopy futureGroup = groups.get(position);
                if (futureGroup.getId() == item.getId()) {
                    // 和group第一级
                    return new int[]{position, 0};
                }
                if (futureGroup.subChapters != null && !futureGroup.subChapters.isEmpty()) {
                    for (int i = 0; i < futureGroup.subChapters.size(); i++) {
                        ChapterItem chapterItem = futureGroup.subChapters.get(i);
                        if (chapterItem.getId() == item.getId()) {
                            return new int[]{position, i - 1};
                        }
                    }
                }
            }
        }


        return new int[]{0, 0};
    }

    /**
     * 拼接整本下载地址
     */
    public String buildDownloadUrl(int bookId) {
        // The base is the download key URL with the book id appended, passed through
        // appendURLParam. Query params are bookId, usr (only for a non-empty user name) and the
        // sign param, serialized with "usr" and "bookId" named. They are joined with "&" when the
        // base already has "?", and with "?" otherwise; an empty or null base is returned
        // unchanged.
        String urlHasParam = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("bookId", String.valueOf(bookId));
        String uid = PluginRely.getUserName();
        if (!TextUtils.isEmpty(uid)) {
            params.put("usr", uid);
        }
        PluginRely.addSignParam(params);
        String url = PluginRely.getUrledParamStr(params, "usr", "bookId");
        if (!TextUtils.isEmpty(urlHasParam)) {
            if (urlHasParam.contains("?")) {
                urlHasParam += "&" + url;
            } else {
                urlHasParam += "?" + url;
            }
        }
        return urlHasParam;

    }

    public void setAllGroupsExpanded(boolean expanded, boolean combineStatus) {
        // While the share flag is set, an expand request becomes a collapse; the flag is cleared
        // on every call. Example: a first setChapterList on a book with the flag set starts with
        // all groups folded.
        boolean isExpand = expanded && !shareSupported;
        shareSupported = false;
        // Groups change without animation and each group's enabled flag is set to match; arrows
        // are updated only on visible rows whose tag is a GroupHolder.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            chapterGroups.get(i).enabled = isExpand;
            if (isExpand) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }
            // 更新展开状态的箭头
            if (i < listView.getCount()) {
                if (listView.getChildAt(i) != null && listView.getChildAt(i).getTag() instanceof
                        ChapterListAdapter.GroupHolder) {
                    ChapterListAdapter.GroupHolder holder =
                            (ChapterListAdapter.GroupHolder) listView.getChildAt(i).getTag();
                    holder.updateArrow(holder, isExpand);
                }
            }
        }
        // With combineStatus the list jumps back to the selected group; the float bar is then
        // resolved from the new top row.
        if (combineStatus) {
            if (selectedGroup != null) {
                int groupPosition = chapterGroups.indexOf(selectedGroup);
                listView.setSelectedGroup(groupPosition);
            }
        }
        scrollToCurrentGroup();
    }

    /**
     * 检查是否为空,空显示异常图片
     */
    public void updateEmptyView() {
        TextView nullShowTxt = findViewById(R.id.list_null_show_content_id);
        ImageView nullShowImg = findViewById(R.id.list_null_show_img_id);
        // With no groups the list is replaced by the empty-state image and text, and the image is
        // tinted in night mode.
        if (adapter.getGroupCount() == 0) {
            findViewById(R.id.list_id).setVisibility(View.GONE);
            findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            nullShowImg.setImageResource(R.drawable.book_directory_empty_icon);
            if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                nullShowImg.setColorFilter(Util.getNightShadowColor());
            }
            nullShowTxt.setText(R.string.tip_book_no_chap);
        } else {
            findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public void subscribeDownloadProgress() {
        if (bookProvider != null) {
            // The book item must be non-null here. The listener is keyed by the book id as a
            // string and forwards endIndex as the count along with startIndex, turning
            // currentChapter into currentChapter - 1.
            BookItem book = bookProvider.getBookItem();
            if (book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
                OnlineDownloadManager.getInstance().attachListener(book.mBookID + "",
                        new ChapPackDownloadTask.ProgressListener() {
                            @Override
                            public void onEventProgress(ChapPackDownloadTask.ChapPackProgress cp,
                                                        boolean success) {
                                // 下载进度回调
                                onDownloadProgress(success, cp.endIndex, cp.startIndex,
                                        cp.currentChapter - 1);

                            }
                        });
            }
        }
    }

    /*
     *  设置章节数据
     */
    public void setChapterList(final ChapterItem currentChapter,
                               final List<ChapterItem> chapters) {
        // 创建目录分类
        chapterGroups = ReadCoverHelper.groupChapters(chapters);
        // Each call rebuilds the groups, the adapter, the listeners and the positioning. truncated
        // compares the group count with the chapter count: 40 chapters in 8 groups sets it, and
        // fast scroll turns off; if every chapter becomes its own group, fast scroll stays on. A
        // null chapter list counts as 0.
        int chapterTotalNum = chapters == null ? 0 : chapters.size(); // 章节总数
        truncated = chapterGroups.size() < chapterTotalNum;
        listView.setFastScrollEnabled((!truncated));

        // 创建适配器
        this.currentChapter = currentChapter;
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            bodyColor = getResources().getColor(R.color.nightReadMenuText);
        } else {
            bodyColor = getResources().getColor(R.color.colorTextLightBody);
        }
        // The night-mode body color picked just above is passed to the adapter for row text.
        adapter = new ChapterListAdapter(chapters, currentChapter, bodyColor, bookProvider,
                chapterGroups, true);
        String desc;
        // In ordered mode the count text says finished when mBookOverStatus is 1 and updating
        // otherwise; the total chapter count fills the format.
        if (isFeeOrdered()) {
            // 订购模式下
            boolean isFinished = bookProvider.getBookItem().mBookOverStatus == 1;
            desc = getResources().getString(isFinished ? R.string.read_chapter_count_desc_finish :
                    R.string.read_chapter_count_desc_update);
        } else {
            desc = getResources().getString(R.string.read_chapter_count_desc);
        }
        chapterCountView.setText(String.format(desc, chapterTotalNum));
        listView.setAdapter(adapter);
        // A footer is added on each call to setChapterList.
        listView.addFooterView(createFooterView());
        // Starts expanded, unless the one-shot share flag turns this into a collapse.
        setAllGroupsExpanded(true, false);

        adapter.setClickListener(new OnChapterClickListener() {
            @Override
            public void onChapterClick(ChapterItem chapItem, View view) {
                if (clickListener != null) {
                    // Chapter taps are forwarded to the listener with index 0, the same path the
                    // float bar uses.
                    clickListener.onPairRemoved(chapItem, adapter, 0);
                }
            }
        });
        // 长按事件响应
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if (clickListener != null) {
                    if (chapters != null) {
                        chapters.size();
                    }
                }
                // Returning true consumes the long press so it never turns into a click.
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirstVisibleItem = -1;
            int scrollDirection = 0;
            boolean topDecreasing = false;
            int lastTop = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Direction is inferred from the first visible position: a larger position means
                // scrolling forward (-1) and a smaller one means scrolling back (1). When the
                // position is unchanged, the change in the top row's pixel offset decides, through
                // topDecreasing.
                if (truncated) {
                    if (firstVisibleItem > lastFirstVisibleItem) {
                        scrollDirection = -1;
                        lastTop = 0;
                        lastFirstVisibleItem = firstVisibleItem;
                    } else if (firstVisibleItem < lastFirstVisibleItem) {
                        scrollDirection = 1;
                        lastTop = 0;
                        lastFirstVisibleItem = firstVisibleItem;
                    } else {
                        scrollDirection = 0;
                    }
                    // The logic needs at least two visible rows.
                    if (view.getChildAt(1) == null || view.getChildAt(0) == null) {
                        return;
                    }
                    // When the second row is a group header, the float bar is pushed up by the
                    // first row's top offset. Going forward and more than 3/4 of the bar pushed
                    // off, it switches to the incoming group; going back and more than 1/4 off, it
                    // switches to the previous group, or hides at the very top. Example: with an
                    // 80px bar, a top of -61 exceeds 60 and switches forward.
                    if (view.getChildAt(1).getTag() instanceof ChapterListAdapter.GroupHolder) {
                        int top = view.getChildAt(0).getTop();
                        // 手指停在原地的方向判定
                        if (scrollDirection == 0) {
                            if (lastTop < top) {
                                topDecreasing = false;
                            } else if (lastTop > top) {
                                topDecreasing = true;
                            }
                            lastTop = top;
                        }
                        floatLayout.setTranslationY(top);
                        ChapterListAdapter.GroupHolder holder =
                                (ChapterListAdapter.GroupHolder) view.getChildAt(1).getTag();
                        // 当前位置所在的group
                        int groupIndex = chapterGroups.indexOf(holder.chapterItem);
                        // 前一个group
                        int index = groupIndex == 0 ? 1 : groupIndex - 1;
                        // 根据滚动方向和浮动栏移出的比例，决定浮动栏显示的group
                        if ((scrollDirection == -1 || (scrollDirection == 0 && topDecreasing)) &&
                                Math.abs(floatLayout.getTranslationY()) > floatLayout.getHeight()
                                        *
                                        3 / 4) {
                            updateFloatBar((EpubChapterCopy) holder.chapterItem);
                        } else if ((scrollDirection == 1 || (scrollDirection == 0 &&
                                !topDecreasing)) &&
                                Math.abs(floatLayout.getTranslationY()) > floatLayout.getHeight() /
                                        4) {
                            if (firstVisibleItem != 0) {
                                updateFloatBar(chapterGroups.get(index));
                            } else {
                                updateFloatBar(null);
                            }
                        }
                        // 前一个group滑出屏幕到当前group滑出屏幕
                    } else if ((floatLayout.getTranslationY() != 0)) {
                        floatLayout.setTranslationY(0);
                        Object holderTag = view.getChildAt(0).getTag();
                        if (holderTag instanceof ChapterListAdapter.GroupHolder) {
                            updateFloatBar((EpubChapterCopy) ((ChapterListAdapter.GroupHolder) holderTag).chapterItem);
                        }
                    } else if (floatLayout.getVisibility() == View.GONE &&
                            firstVisibleItem < 2 &&
                            chapterGroups.size() > 1) {
                        updateFloatBar(chapterGroups.get(1));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListView.this.scrollState = scrollState;
                // On becoming idle, the float group comes from the top row: a header gives its own
                // group; a chapter row is matched by a scan for the group whose id is at most the
                // chapter's and whose successor's id is greater, falling back to the last group.
                // Example: ids [0, 5, 12] with chapter 7 give the group with id 5.
                if (ChapterListView.this.scrollState == SCROLL_STATE_IDLE) {
                    if (view.getChildAt(0) == null) {
                        return;
                    }
                    Object tag = view.getChildAt(0).getTag();
                    if (tag instanceof ChapterListAdapter.GroupHolder) {
                        updateFloatBar((EpubChapterCopy) ((ChapterListAdapter.GroupHolder) tag).chapterItem);
                    } else if (tag instanceof ChapterListAdapter.ChildHolder) {
                        ChapterItem chapterItem = ((ChapterListAdapter.ChildHolder) tag)
                                .chapterItem;
                        EpubChapterCopy group = null;
                        int n = chapterGroups.size();
                        for (int i = 0; i < n; i++) {
                            EpubChapterCopy g = chapterGroups.get(i);
                            if (i + 1 >= n) {
                                group = g;
                                break;
                            }
                            if (g.getId() <= chapterItem.getId() && chapterGroups.get(i + 1)
                                    .getId() > chapterItem.getId()) {
                                group = g;
                                break;
                            }
                        }
                        updateFloatBar(group);
                    }
                }
            }
        });
        // Posted so the selection happens after the adapter's rows exist: it jumps to the current
        // chapter's group or child, makes that group the float group and refreshes the bar.
        listView.post(new Runnable() {
            @Override
            public void run() {
                int[] position = findChapterPosition(currentChapter, chapterGroups);
                if (chapterGroups.size() > position[0]) {
                    if (position[1] == 0) {
                        listView.setSelectedGroup(position[0]);
                    } else {
                        listView.setSelectedChild(position[0], position[1], true);
                    }
                    selectedGroup = chapterGroups.get(position[0]);
                    scrollToCurrentGroup();
                }

            }
        });
        // The empty view and the float/toggle visibility are set after the adapter is attached; a
        // show event is logged only when chapters are nested.
        updateEmptyView();
        toggleFloatVisibility(truncated);
        if (truncated) {
            EventTracker.trackShow(EventTracker.getCurrentPage() == null
                    ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "fold_the_contents", "收起目录");
        }
    }

    public void refreshChildStates(int currentDownloadIndex) {
        // getChildAt returns only attached rows, so positions beyond the visible ones come back
        // null and are skipped. The first row with an item decides the mode: for
        // SerialEpubChapterItem rows, only the row whose id + 1 equals currentDownloadIndex is
        // restyled (index 8 restyles id 7); otherwise every visible row is restyled.
        int childCount = listView.getCount();
        int serialItems = -1;
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            if (child != null && child.getTag() != null) {
                if (child.getTag() instanceof ChapterListAdapter.ChildHolder) {
                    ChapterListAdapter.ChildHolder holder =
                            (ChapterListAdapter.ChildHolder) child.getTag();
                    if (holder.chapterItem == null) {
                        continue;
                    }
                    if (serialItems == -1) {
                        serialItems = holder.chapterItem instanceof SerialEpubChapterItem ? 1 : 0;
                    }

                    if (serialItems == 1) {
                        //相邻serialId+1==当前章节, 此章节变成可读
                        if (holder.chapterItem.getId() + 1 == currentDownloadIndex) {
                            holder.styleText(holder.titleView, holder.chapterItem);
                        }
                    } else {
                        //降级为文本的分章本刷新状态
                        holder.styleText(holder.titleView, holder.chapterItem);
                    }
                } else if (child.getTag() instanceof ChapterListAdapter.GroupHolder) {
                    ChapterListAdapter.GroupHolder holder =
                            (ChapterListAdapter.GroupHolder) child.getTag();
                    if (holder.chapterItem == null) {
                        continue;
                    }
                    if (serialItems == -1) {
                        serialItems = holder.chapterItem instanceof SerialEpubChapterItem ? 1 : 0;
                    }
                    if (serialItems == 1) {
                        //相邻serialId+1==当前章节, 此章节变成可读
                        if (holder.chapterItem.getId() + 1 == currentDownloadIndex) {
                            holder.styleGroupText(holder.titleView, holder.chapterItem);
                        }
                    } else {
                        //降级为文本的分章本刷新状态
                        holder.styleGroupText(holder.titleView, holder.chapterItem);
                    }

                }
            }
        }
    }

    public void refreshToggleState() {
        // Only groups with children are counted. allSelected stays true when no counted group is
        // expanded, and allUnSelected when every counted group is expanded. The toggle moves to
        // folded (1) or to unfolded (0) only from the opposite tag, and hides the float bar; a
        // mixed state leaves it unchanged. With no counted groups, both flags are true and only
        // the first branch can fire.
        boolean allSelected = true;
        boolean allUnSelected = true;
        for (EpubChapterCopy group : chapterGroups) {
            // 可以展开的才计算到里面。如果本组只有本身的章节，不计算到里面
            if (group == null || group.subChapters == null || group.subChapters.isEmpty()) {
                continue;
            }
            if (group.enabled) {
                allSelected = false;
            } else {
                allUnSelected = false;
            }
        }
        int tag = (int) contentToggleView.getTag();
        if (allSelected && tag == 0) {
            // 全部收起
            floatLayout.setVisibility(GONE);
            contentToggleView.setTag(1);
            contentToggleView.setText(APP.getString(R.string.contents_open));
        } else if (allUnSelected && tag == 1) {
            // 全部展开
            floatLayout.setVisibility(GONE);
            contentToggleView.setTag(0);
            contentToggleView.setText(APP.getString(R.string.contents_close));
        }
    }

    @Deprecated
    public void setFeeEnabled(boolean feeEnabled) {
        // Re-evaluates the download button after the flag changes.
        this.feeEnabled = feeEnabled;
        updateDownloadButton();
    }

    public void setClickListener(PairCallback listener) {
        this.clickListener = listener;
    }

    @VersionCode(10400)
    public void setDateText(String s) {
        // Shows the given read-time text in the header.
        if (readTimeView != null) {
            readTimeView.setText(s);
        }
    }


    public void onDownloadProgress(boolean success, int count, int startIndex,
                                   int currentDownloadIndex) {
        // Without a current activity the update is dropped; otherwise it runs on that activity's
        // UI thread, because progress events may arrive from another thread.
        if (APP.getCurrActivity() == null) {
            return;
        }
        APP.getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success shows a toast and restores the idle button; progress shows a percentage
                // and switches to the hint color. In both cases the visible rows are restyled so
                // newly available chapters look readable.
                if (success) {
                    APP.showToast(R.string.chap_download_success);
                    updateDownloadButton();
                } else {
                    String format = APP.getString(R.string.chap_download_progress);
                    downloadView.setText(String.format(format, formatPercent(count, startIndex,
                            currentDownloadIndex)));
                    applyDownloadTextColor(true);
                }
                refreshChildStates(currentDownloadIndex);
            }
        });
    }

    private String formatPercent(int count, int startIndex, int currentDownloadIndex) {
        // Passes count - startIndex and currentDownloadIndex - startIndex to StringUtil.toPercent
        // and appends "%". Example: endIndex 100, start 20 and current 60 pass 80 and 40.
        return StringUtil.toPercent(count - startIndex, currentDownloadIndex - startIndex) + "%";
    }

    public ChapPackDownloadTask.ProgressListener getProgressListener() {
        // Created once and reused; it maps progress exactly like subscribeDownloadProgress, with
        // currentChapter - 1 as the current index.
        if (progressListener == null) {
            progressListener = new ChapPackDownloadTask.ProgressListener() {
                @Override
                public void onEventProgress(ChapPackDownloadTask.ChapPackProgress cp,
                                            boolean success) {
                    onDownloadProgress(success, cp.endIndex, cp.startIndex, cp
                            .currentChapter - 1);
                }
            };
        }
        return progressListener;
    }

    public DownloadCallback getPackCallback() {
        // Created once and reused; only a failure is handled, by hiding the progress dialog and
        // showing a toast, while success is ignored here.
        if (packCallback == null) {
            packCallback = new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean success, Object result) {
                    if (!success) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return packCallback;
    }

}
