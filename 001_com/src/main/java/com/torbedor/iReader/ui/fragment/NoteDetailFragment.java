/*
 * Shows one note together with its comments and likes in a linked scrolling layout. An outer list
 * holds the note as row 0 and, in row 1, a ViewPager whose pages are inner lists: comments at
 * index 0 and likes at index 1. onCreateView builds the views, onViewCreated asks the presenter to
 * load or bind, and the presenter then calls back into the public methods here to fill rows,
 * append pages, change counts or show errors. Listeners on the floating tab strip, the outer list
 * and the bottom bar share the tabs, viewPager, header adapters, commentMode and scrollOffset
 * fields. Delete, edit and jump-to-book outcomes go back to the caller through setResult with
 * different codes.
 */
package com.torbedor.iReader.ui.fragment;

import app.reader.ShareNoteHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.model.Page;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.RecyclerViewPagerAdapter;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.model.CourserPage;
import com.torbedor.iReader.ui.model.NoteDetailBean;
import com.torbedor.iReader.ui.model.NoteDetailCommentBean;
import com.torbedor.iReader.ui.model.NoteDetailHeaderBean;
import com.torbedor.iReader.ui.model.NoteDetailLikeBean;
import com.torbedor.iReader.ui.view.LikeView;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.linkageView.HeaderAndFooterAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageInnerRecyclerView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageOutRecyclerViewAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageRecyclerViewPagerTab;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageViewPager;
import com.torbedor.iReader.ui.window.UGCOperationDialog;

import app.linkage.NoteDetailData;

import java.util.ArrayList;
import java.util.List;

import app.presenter.NoteDetailPresenter;

import app.util.StringUtil;
import app.util.NetworkTools;

import listener.ItemClickListener;

public class NoteDetailFragment extends BaseFragment<NoteDetailPresenter> {

    /**
     * Integer keys for View.setTag on the comment list's RecyclerView. scrollToTabItem stores the
     * scroll offset it applied and a collapsed or expanded state under them, and resetTagState
     * reads both back, undoes the scroll and writes 0 into each.
     */
    public static final int TAG_OFFSET_KEY = 536870911;
    public static final int TAG_STATE_KEY = 536870912;

    /**
     * Values stored under TAG_STATE_KEY. A missing tag is read as 0, meaning no state. Only
     * STATE_COLLAPSED makes resetTagState put the tab view back to WRAP_CONTENT height.
     */
    public static final int STATE_EXPANDED = 1;
    public static final int STATE_COLLAPSED = 2;

    /**
     * Indexes into tabs and into the presenter's tab data list. refreshViewPagerTabs and
     * updateTabTitles treat TAB_LIKE or TAB_COMMENT as the special case and send every other index
     * down the other branch.
     */
    public static final int TAB_COMMENT = 0;
    public static final int TAB_LIKE = 1;

    public LinearLayout tabContainer;
    public ViewGroup bottomLayer;
    public View bottomDivider;

    public LinearLayout postCommentLayer;
    public TextView postCommentText;
    public ViewGroup likeLayer;
    public LikeView likeView;
    public TextView likedNumText;
    public ViewGroup commentNumLayer;
    public ImageView commentIcon;
    public TextView commentNumText;
    public ViewPager viewPager;

    public LinkageView linkageView;
    public LinkageOutRecyclerViewAdapter outerAdapter;
    public List<LinkageRecyclerViewPagerTab> tabs;

    /**
     * True while the outer list is positioned on the tab area instead of the note. The comment
     * button toggles it, onFixed sets it, and onMove clears it when the note row is visible;
     * updateCommentIcon shows the scroll-to-top icon while it is true.
     */
    public boolean commentMode = false;
    public SlidingCenterTabStrip tabStrip;
    /**
     * Set by a tap on the comment button and cleared by onMove. While it is true, onFixed keeps
     * the scrollOffset that toggleCommentMode recorded, so a later collapse can put the note back
     * where it was.
     */
    public boolean fixedFlag = false;
    /**
     * Becomes true once initViewPager has built the tabs, so a later rebind of the pager row only
     * refreshes their data and does not build a second set.
     */
    public boolean viewPagerReady;
    /**
     * Created lazily by updateCommentIcon and reused, so each icon is loaded, mutated and tinted
     * only once.
     */
    public Drawable commentDrawable;
    public Drawable scrollTopDrawable;


    /**
     * The presenter is attached at construction, which lets isNightMode and the other presenter
     * reads work as early as onCreateView.
     */
    public NoteDetailFragment() {
        setPresenter(new NoteDetailPresenter(this));
    }


    /**
     * The reply window is requested 20 ms later through the hosting activity's handler;
     * getContext() must be an ActivityBase or the cast throws.
     */
    private void refreshPresenterDelayed() {
        ((ActivityBase) getContext()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.showReplyWindow();
            }
        }, 20);
    }

    /**
     * Re-notifies only the inner list of the page now shown. It returns quietly until both the
     * pager and the tabs exist.
     */
    private void refreshCurrentTab() {
        ViewPager pager = viewPager;
        if (pager == null || tabs == null) {
            return;
        }
        int currentIndex = pager.getCurrentItem();
        tabs.get(currentIndex).getRecyclerView().getAdapter().notifyDataSetChanged();
    }

    /**
     * Flips commentMode, or forces it on when forceComment is true. Entering comment mode records
     * the note row's top and jumps to row 1; leaving restores row 0 at the saved offset. For
     * example, with the note row's top at -120 px, entering stores scrollOffset = -120; leaving
     * goes back to -120 when isHeaderOverflow is true, and to 0 otherwise.
     */
    private void toggleCommentMode(boolean forceComment) {
        commentMode = !commentMode;
        if (forceComment) {
            commentMode = true;
        }
        //停止程序滑序
        linkageView.getOutRecyclerView().stopScroll();
        // Every inner list is stopped and moved to its first item, so whichever page is shown
        // after the switch starts at the top.
        if (tabs != null && tabs.size() > 0) {
            for (int i = 0; i < tabs.size(); i++) {
                LinkageInnerRecyclerView recyclerView = tabs.get(i).getRecyclerView();
                if (recyclerView != null) {
                    recyclerView.stopScroll();
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                }
            }
        }
        // The icon is switched before scrolling and always matches the new commentMode value.
        updateCommentIcon(commentMode);
        LinearLayoutManager rlm = (LinearLayoutManager) linkageView.getOutRecyclerView().getLayoutManager();
        // 查看评论
        if (commentMode) {
            // 重置
            scrollOffset = 0;
            if (rlm != null) {
                int position = rlm.findFirstVisibleItemPosition();
                if (position == 0) { // 笔记内容部分正在展示,做上偏移
                    View itemView = rlm.findViewByPosition(position);
                    if (itemView != null) {
                        scrollOffset = itemView.getTop();
                    }
                }
                // Row 1 of the outer list holds the ViewPager, so the tab area is brought to the
                // top of the list.
                rlm.scrollToPositionWithOffset(1, 0);
            }
        } else {// 收起评论
            // The saved offset is kept only when the header is taller than the area below the
            // toolbar. Otherwise the note is shown again from its top.
            if (!isHeaderOverflow()) {
                scrollOffset = 0;
            }
            // The floating tab container is hidden because the tab area is leaving its pinned
            // place as the note scrolls back into view.
            tabContainer.setVisibility(View.GONE);
            rlm.scrollToPositionWithOffset(0, scrollOffset);
        }
    }

    // 笔记内容item事件监听
    private void setItemClickListener(ViewHolderAdapter adapter) {
        // Plain item clicks are ignored. Only a "more" click on the note header opens the
        // operation menu, with its id passed along.
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, int id, int arg) {

            }

            @Override
            public void onMoreClick(final Object item, final int id, int vid, int kind) {
                if (item instanceof NoteDetailHeaderBean) {
                    showItemMenu(item, id);
                }
            }
        });
    }

    // 适配加载控件监听
    private void setHeaderClickListener(HeaderAndFooterAdapter adapter) {
        // Each tab's inner adapter gets a listener whose callbacks are empty, so row clicks in the
        // comment and like pages are not handled in this class.
        ViewHolderAdapter holderAdapter = (ViewHolderAdapter) adapter.getInnerAdapter();
        holderAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, int id, int kind) {
            }

            @Override
            public void onMoreClick(Object item, int id, int vid, int kind) {
            }
        });
    }

    /**
     * Wrappers around the comment and like inner adapters, captured in refreshViewPagerTabs. Until
     * the pager row has bound they are null; append and count methods then skip the list change
     * but still update titles and loading state.
     */
    public HeaderAndFooterAdapter commentsHeaderAdapter;
    public HeaderAndFooterAdapter likesHeaderAdapter;

    /**
     * change means liked. A liked view gets the accent tint (the night variant at night). An
     * unliked view gets the night icon tint at night and no filter by day.
     */
    private void applyLikeColor(boolean change) {
        if (change) {
            if (isNightMode()) {
                likeView.setColorFilter(PluginRely.getColor(R.color.common_accent_primary_night));
            } else {
                likeView.setColorFilter(PluginRely.getColor(R.color.common_accent_primary));
            }
        } else {
            if (isNightMode()) {
                likeView.setColorFilter(PluginRely.getColor(R.color.nightReadIcon));
            } else {
                likeView.clearColorFilter();
            }
        }
    }

    /**
     * 返回数据
     */
    private void setDetailResult() {
        // Returns the highlight and its original list position to the caller with result code
        // 8473. Only the delete flow calls this.
        Intent intent = new Intent();
        intent.putExtra("detailData", mPresenter.highLight);
        intent.putExtra("originPosition", mPresenter.originPosition);
        setResult(8473, intent);
    }

    /**
     * 编辑标注,通知更新笔记.
     */
    private void setEditResult() {
        // Same extras as setDetailResult but with result code 8481. saveNoteRemark calls it after
        // an annotation edit is saved.
        Intent intent = new Intent();
        intent.putExtra("detailData", mPresenter.highLight);
        intent.putExtra("originPosition", mPresenter.originPosition);
        setResult(8481, intent);
    }

    public IdeaNote note;

    /**
     * Each menu entry is shown or hidden by a presenter flag: edit by isClosed(), delete when
     * canEdit() is false or the note is the user's own, copy always, and share unless
     * isSpecialBook. The delete action casts item to NoteDetailHeaderBean, which both callers
     * pass.
     */
    private void showItemMenu(final Object item, final int id) {
        UGCOperationDialog dialog = new UGCOperationDialog(getActivity());
        dialog.setNightMode(isNightMode());
        // 编辑
        dialog.showEdit(mPresenter.isClosed(), new Runnable() {
                    @Override
                    public void run() {
                        openAnnotationEditor();
                    }
                })
                .showDelete(!mPresenter.canEdit() || mPresenter.isMyNote(), new Runnable() {
                    @Override
                    public void run() {
                        showDeleteConfirm((NoteDetailHeaderBean) item, id);
                    }
                })
                .showCopy(true, new Runnable() {
                    @Override
                    public void run() {
                        // Copies the header's note text to the clipboard and confirms with a
                        // toast; any other item type does nothing.
                        if (item instanceof NoteDetailHeaderBean) {
                            Util.setClipTxt(((NoteDetailHeaderBean) item).note);
                            PluginRely.showToast(R.string.content_copy);
                        }
                    }
                })
                .showShare(!mPresenter.isSpecialBook, new Runnable() {
                    @Override
                    public void run() {
                        shareNote();
                    }
                })
                .show();
    }

    private void openAnnotationEditor() {
        // Storing the highlight in note is required, because saveNoteRemark returns early while
        // note is null.
        note = mPresenter.highLight;
        if (note != null && !note.isOpen()) {
            String summary = note.summary;
            // When the read config's mLanguage flag is on, a non-empty summary goes through
            // core.convertStrFanJian with argument 1 before it reaches the editor.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
                summary = core.convertStrFanJian(summary, 1);
            }
            // Request code 8465 is the one handleResult checks for, so the editor's result comes
            // back through that method.
            PluginRely.jumpPublisherAnnotation(String.valueOf(mPresenter.getBookId()), String.valueOf(note.id),
                    note.getRemark(), summary, false, isNightMode(), 8465, true);
        }
    }

    public PlayTrendsView playTrendsView;

    /**
     * Puts a right-aligned PlayTrendsView into the toolbar and registers it as an audio play
     * entry; onDestroy removes the registration through the same helper.
     */
    private void addToolbarView() {
        playTrendsView = new PlayTrendsView(getActivity());
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        mToolbar.addCustomView(playTrendsView, lp);
        updateAudioPlayEntry(false, playTrendsView, this);
    }

    /**
     * Reached from both onActivityResult and onFragmentResult. It acts only on request 8465 with
     * RESULT_OK and non-null data.
     */
    private void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8465 && resultCode == Activity.RESULT_OK && data != null) {
            boolean publisherNoChangeResult = data.getBooleanExtra("publisherNoChange", false);//返回已开放，但未修改的标注；为编辑返回增加标志位
            if (!publisherNoChangeResult) {
                String id = data.getStringExtra("publisherId");
                String html = data.getStringExtra("publisherContent");
                boolean isVisibleNote = data.getBooleanExtra("isPublicNote", false);
                // On a device that NetworkTools reports as unknown, the note is saved as not
                // public whatever the editor returned.
                saveNoteRemark(id, html, NetworkTools.isUnknownDevice() ? false : isVisibleNote);
            }
        }
    }

    /**
     * Only footer button 11 acts, and only after the login check passes. A new note sends a delete
     * request and returns a result only if tryDeleteWithResult is set. Any other note always
     * returns a result without a request being sent here. Both paths then show a toast and close
     * the page.
     */
    private void showDeleteConfirm(final NoteDetailHeaderBean item, final int position) {
        APP.showDialog(APP.getString(R.string.tips_confirm_delete_note),
                R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object arg) {
                        if (which == 11) {
                            PluginRely.doWithCheckLogin(PluginRely.getCurrActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    if (mPresenter.isNewNote) {
                                        mPresenter.sendDeleteRequest();
                                        if (mPresenter.tryDeleteWithResult) {
                                            setDetailResult();
                                        }
                                    } else {
                                        setDetailResult();
                                    }
                                    PluginRely.showToast(R.string.tips_delete_annotate_done);
                                    finishWithoutAnimation();
                                }
                            });
                        }
                    }
                }, null);
    }

    /**
     * Builds one tab per presenter tab entry, titled from its bookName field. If the presenter or
     * its data is null, viewPagerReady stays false, so the next bind of the pager row tries again.
     */
    private void initViewPager(LinkageViewPager pager) {
        if (mPresenter == null) {
            return;
        }
        List<NoteDetailData> tabData = mPresenter.getTabs();
        if (tabData == null) return;
        tabs = new ArrayList<>();
        for (int i = 0; i < tabData.size(); i++) {
            String tabName = tabData.get(i).bookName;
            tabs.add(createTab(tabName, i));
        }
        RecyclerViewPagerAdapter pagerAdapter = new RecyclerViewPagerAdapter(tabs);
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the tab count, so every page stays attached and each inner
        // list can take appends while another page is shown.
        pager.setOffscreenPageLimit(tabs.size());
        // The strip is linked here only if it is already visible. setTabTitle links it again each
        // time a title changes.
        if (tabStrip != null && tabStrip.getVisibility() == View.VISIBLE) {
            tabStrip.setViewPager(pager);
        }
        pager.setCurrentItem(-1);
        viewPagerReady = true;
    }

    /**
     * Reads the presenter's flag, so it works before any view exists.
     */
    private boolean isNightMode() {
        return mPresenter.isNightMode;
    }

    /**
     * For each tab entry, captures the header adapter and fills the inner adapter from likeInfo or
     * commentInfo. It also sets the empty-state look and reports the loading state. tabs must
     * already hold one tab per entry, because tabs.get(i) is used without a bounds check.
     */
    private void refreshViewPagerTabs(final LinkageViewPager pager) {
        if (mPresenter == null) {
            return;
        }
        List<NoteDetailData> tabData = mPresenter.getTabs();
        if (tabData == null) return;
        for (int i = 0; i < tabData.size(); i++) {
            NoteDetailData notes = tabData.get(i);
            LinkageRecyclerViewPagerTab tab = tabs.get(i);
            HeaderAndFooterAdapter adapter = (HeaderAndFooterAdapter) tab.getRecyclerView().getAdapter();
            final ViewHolderAdapter detailAdapter = (ViewHolderAdapter) adapter.getInnerAdapter();
            setHeaderClickListener(adapter);
            boolean hasNext = false;
            // Any index other than TAB_LIKE is filled from commentInfo and becomes
            // commentsHeaderAdapter.
            if (i == TAB_LIKE) {
                likesHeaderAdapter = adapter;
                if (notes.likeInfo != null) {
                    if (notes.likeInfo.page != null) {
                        Page p = notes.likeInfo.page;
                        hasNext = p.hasNextPage();
                    }
                    // A null item list is replaced with an empty ArrayList before it is handed
                    // over, so later appends and inserts have a list to change.
                    if (notes.likeInfo.items == null) {
                        notes.likeInfo.items = new ArrayList<>();
                    }
                    detailAdapter.setData(notes.likeInfo.items);
                }
            } else {
                commentsHeaderAdapter = adapter;
                if (notes.commentInfo != null) {
                    if (notes.commentInfo.page != null) {
                        CourserPage p = notes.commentInfo.page;
                        hasNext = p.hasNextPage();
                    }
                    if (notes.commentInfo.items == null) {
                        notes.commentInfo.items = new ArrayList<>();
                    }
                    detailAdapter.setData(notes.commentInfo.items);
                }
            }
            // The empty-state icon and tip come from the entry's noteType and author fields as
            // given.
            tab.setEmptyIcon(notes.noteType);
            tab.setEmptyTips(notes.author);
            if (isNightMode()) {
                tab.setEmptyTipColor(getResources().getColor(R.color.common_text_tertiary_night));
            } else {
                tab.setEmptyTipColor(getResources().getColor(R.color.common_text_tertiary));
            }
            final HeaderAndFooterAdapter finalAdapter = adapter;

            // The full refresh is posted, so it runs after the current outer bind has returned.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    finalAdapter.notifyDataSetChanged();
                }
            });
            // An empty list reports state 2. Otherwise the state is 0 when the page info says more
            // pages exist and 1 when it does not; appendComments and appendLikes use the same 0/1
            // rule.
            if (detailAdapter.getItemCount() == 0) {
                onLoadingEnd(i, 1, 2);
            } else {
                onLoadingEnd(i, 1, hasNext ? 0 : 1);
            }
            updateTabTitles();
        }
    }

    /**
     * Does nothing without share info. The nickname is the current user's, replaced by the note's
     * own nick when canEdit() is true and the detail is loaded.
     */
    private void shareNote() {
        if (mPresenter == null || mPresenter.shareInfo == null) {
            return;
        }
        String bookName = mPresenter.shareInfo.bookName;
        String bookAuthor = mPresenter.shareInfo.author;
        String nick = PluginRely.getNickName();
        if (mPresenter.canEdit() && mPresenter.detailBean != null && mPresenter.detailBean.noteInfo != null) {
            nick = mPresenter.detailBean.noteInfo.nick;
        }
        ShareNoteHelper.shareNoteImageWithExtra(mPresenter.getBookId(), 24, bookName, bookAuthor, nick, mPresenter.highLight, getEventPageUrl());
    }

    /**
     * The tab's index is captured, so scrolling its list to the end asks the presenter for more of
     * that tab only. Its adapter shares the presenter and uses the simple layout.
     */
    private LinkageRecyclerViewPagerTab createTab(String name, final int index) {
        LinkageRecyclerViewPagerTab tab = new LinkageRecyclerViewPagerTab(getActivity(), name);
        tab.setNoMoreTip(getResources().getString(R.string.tip_load_all));
        tab.setRecyclerViewLoadListener(new LinkageInnerRecyclerView.OnLoadListener() {
            @Override
            public void loadMore() {
                if (mPresenter != null) {
                    mPresenter.loadMore(index);
                }
            }
        });
        ViewHolderAdapter adapter = new ViewHolderAdapter<>(getActivity(), mPresenter);
        //use simple layout
        adapter.setSimpleMode(true);
        tab.setRecyclerViewAdapter(getActivity(), adapter, isNightMode());
        return tab;
    }

    /**
     * A null entry view is ignored, for example when onDestroy runs before addToolbarView did.
     */
    private void updateAudioPlayEntry(boolean isDestroyView, PlayTrendsView entryView, BaseFragment fragment) {
        if (entryView != null) {
            if (isDestroyView) {
                PluginRely.removeViewAudioPlayEntry(entryView);
            } else {
                PluginRely.addViewAudioPlayEntry(entryView, fragment);
            }
        }
    }

    /**
     * tabContainer must exist before this runs; initViews calls setupTabStrip first. The float
     * position is the title bar height plus one pixel for the linkage view and the plain title bar
     * height for the outer adapter.
     */
    private void setupLinkageView(View rootView) {
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        linkageView = rootView.findViewById(R.id.linkage_view);
        linkageView.setFloatView(tabContainer, headerHeight + 1);

        // 笔记内容Adapter
        final ViewHolderAdapter adapter = new ViewHolderAdapter<>(getActivity(), mPresenter);
        adapter.setSimpleMode(true);
        // The same teenager-mode or special-book test that hides the tab divider is handed to the
        // outer adapter.
        outerAdapter = new LinkageOutRecyclerViewAdapter(getActivity(), linkageView.getOutRecyclerView()
                , adapter, TeenagerModeManager.getInstance().isTeenagerMode() || mPresenter.isSpecialBook);

        // Create builds the tabs; bind saves the pager, builds tabs only if not yet ready, and
        // always refreshes them. Data the presenter loaded before the row bound is shown at bind
        // time.
        outerAdapter.setViewPagerHolderListener(new LinkageOutRecyclerViewAdapter.IViewPagerHolderListener() {
            @Override
            public void onViewPagerHolderBind(LinkageViewPager pager) {
                viewPager = pager;
                if (!viewPagerReady) {
                    initViewPager(pager);
                }
                refreshViewPagerTabs(pager);
            }

            @Override
            public void onViewPagerHolderCreate(LinkageViewPager pager) {
                initViewPager(pager);
            }

            @Override
            public void onViewPagerHolderUnbind() {
            }
        });
        // 笔记内容item事件(编辑,复制,分享)
        setItemClickListener(adapter);
        outerAdapter.setFloatView(tabContainer, headerHeight);
        outerAdapter.setOnFloatViewStateChangeListener(new LinkageOutRecyclerViewAdapter.OnFloatViewStateChangeListener() {
            @Override
            public void onHide() {
            }

            @Override
            public void onFixed(int floatViewPosition) {
                // When the tab area pins, the page counts as comment mode and the scroll-to-top
                // icon shows. scrollOffset is cleared unless the pin came from the comment button.
                tabStrip.forceLayout();
                commentMode = true;
                if (!fixedFlag) {
                    scrollOffset = 0;
                }
                updateCommentIcon(true);
            }

            @Override
            public void onMove(int floatViewPosition) {
                // Any movement of the float view clears fixedFlag. Only when the note row
                // (position 0) is the first visible one is its top saved and comment mode left. At
                // other positions scrollOffset is set to 0 and commentMode is unchanged.
                fixedFlag = false;
                LinearLayoutManager rlm = (LinearLayoutManager) linkageView.getOutRecyclerView().getLayoutManager();
                // 列表第一项position
                int position = rlm.findFirstVisibleItemPosition();
                scrollOffset = 0;
                if (position == 0) { // 笔记内容部分正在展示,做上偏移
                    View itemView = rlm.findViewByPosition(position);
                    if (itemView != null) {
                        scrollOffset = itemView.getTop();
                    }
                    commentMode = false;
                    updateCommentIcon(false);
                }
            }
        });
        // The adapter is attached last, so the listeners above are in place before the pager row
        // is first created or bound.
        linkageView.getOutRecyclerView().setAdapter(outerAdapter);

    }

    /**
     * Builds the floating container: the tab strip at title bar height with a 4 dp left margin,
     * then a 1 px divider that is hidden in teenager mode or for a special book. Colours follow
     * night mode.
     */
    private void setupTabStrip() {
        //新增tab栏
        tabContainer = new LinearLayout(getActivity());
        tabContainer.setOrientation(LinearLayout.VERTICAL);
        tabStrip = new SlidingCenterTabStrip(getActivity());
        int tabHeight = PluginRely.getDimen(R.dimen.general_titlebar_height);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
        tabParams.leftMargin = Util.dipToPixel(4);
        tabContainer.addView(tabStrip, tabParams);

        //伴随着tab栏的横线
        View bottomLine = new View(getActivity());
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        boolean isTeenagerMode = TeenagerModeManager.getInstance().isTeenagerMode() || mPresenter.isSpecialBook;
        bottomLine.setVisibility(isTeenagerMode ? View.GONE : View.VISIBLE);
        tabContainer.addView(bottomLine, lineParams);

        tabStrip.useDefaultConfig();
        //夜间模式控制
        if (isNightMode()) {
            tabStrip.applyNightTheme();
            tabContainer.setBackgroundColor(PluginRely.getColor(R.color.common_bg_night));
            bottomLine.setBackgroundColor(PluginRely.getColor(R.color.common_divider_night));
        } else {
            tabStrip.applyDayTheme();
            tabContainer.setBackgroundColor(PluginRely.getColor(R.color.common_bg));
            bottomLine.setBackgroundColor(PluginRely.getColor(R.color.common_divider));
        }

        tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int position) {
                if (linkageView != null && linkageView.getOutRecyclerView() != null) {
                    linkageView.getOutRecyclerView().stopScroll();
                }
                // 同步滑动,设置动画效果
                if (Math.abs(viewPager.getCurrentItem() - position) < 2) {
                    // Tabs less than two apart switch with animation and farther jumps switch at
                    // once; for example, going from 0 to 1 animates.
                    viewPager.setCurrentItem(position, true);
                } else {
                    viewPager.setCurrentItem(position, false);
                }
            }
        });

        tabStrip.setDelegatePageListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While a page is being dragged, the pager's parent is told not to intercept
                // touches, so the vertical outer list does not take over the horizontal swipe.
                if (viewPager != null && viewPager.getParent() != null) {
                    viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The strip stays hidden until bindNoteDetail shows it. initViewPager links it to the
        // pager only while it is visible.
        tabStrip.setVisibility(View.GONE);
    }

    /**
     * Finds the bottom bar views, wires their clicks and styles them, and puts the empty view into
     * its loading state. It then builds the tab strip before the linkage view, which needs
     * tabContainer.
     */
    private void initViews(View rootView) {
        bottomLayer = rootView.findViewById(R.id.layer_bottom);
        bottomDivider = rootView.findViewById(R.id.view_bottom_divider);
        postCommentLayer = rootView.findViewById(R.id.layer_post_comment);
        postCommentText = rootView.findViewById(R.id.tv_post_comment);
        likeLayer = rootView.findViewById(R.id.layer_like);
        likeView = rootView.findViewById(R.id.v_like);
        likedNumText = rootView.findViewById(R.id.tv_liked_num);
        commentNumLayer = rootView.findViewById(R.id.layer_comment_num);
        commentIcon = rootView.findViewById(R.id.iv_comment);
        commentNumText = rootView.findViewById(R.id.tv_comment_num);
        postCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPresenterDelayed();
            }
        });
        commentNumLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting fixedFlag first lets a following onFixed keep the saved offset. The
                // pager jumps to the comments page without animation before the mode is toggled.
                fixedFlag = true;
                viewPager.setCurrentItem(0, false);
                toggleCommentMode(false);
            }
        });
        likeLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the tap only shows a toast.
                if (PluginRely.isNetInvalid()) {// 无网络
                    PluginRely.showToast(R.string.network_general_error);
                    return;
                }
                PluginRely.doWithCheckLogin(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // The local liked flag is flipped right after toggleLike, so the view
                        // shows the new state at once. updateLikeCount receives the flipped value,
                        // so true means a like was added.
                        mPresenter.toggleLike();
                        mPresenter.detailBean.noteInfo.liked = !mPresenter.detailBean.noteInfo.liked;
                        likeView.setLiked(mPresenter.detailBean.noteInfo.liked, true);
                        applyLikeColor(mPresenter.detailBean.noteInfo.liked);
                        likedNumText.setTextColor(PluginRely.getColor(mPresenter.detailBean.noteInfo.liked ? R.color.common_accent_primary : R.color.common_text_hint));
                        updateLikeCount(mPresenter.detailBean.noteInfo.liked); // 已经进行了一次反选
                    }
                });

            }
        });
        // The bottom bar appears only when canEdit() is true. Each colour is picked from a day or
        // night resource.
        if (mPresenter.canEdit()) { // 自己的笔记展示评论点赞等按钮
            bottomLayer.setVisibility(View.VISIBLE);
            bottomDivider.setBackgroundColor(isNightMode() ? getResources().getColor(R.color.common_divider_night) : getResources().getColor(R.color.common_divider));
            postCommentLayer.setBackgroundColor(isNightMode() ? getResources().getColor(R.color.common_bg_night) : getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            postCommentText.setBackgroundDrawable(isNightMode() ? getResources().getDrawable(R.drawable.bg_comment_night) : getResources().getDrawable(R.drawable.bg_comment));
            postCommentText.setTextColor(isNightMode() ? getResources().getColor(R.color.common_text_hint_night) : getResources().getColor(R.color.common_text_hint));
            likedNumText.setTextColor(isNightMode() ? getResources().getColor(R.color.common_text_hint_night) : getResources().getColor(R.color.common_text_hint));
            commentNumText.setTextColor(isNightMode() ? getResources().getColor(R.color.common_text_hint_night) : getResources().getColor(R.color.common_text_hint));
            updateCommentIcon(false);
        } else { // 别人的笔记隐藏底栏样式
            bottomLayer.setVisibility(View.GONE);
        }

        // The empty view covers the content and starts in loading state, with style 2 at night and
        // 1 by day. Its retry tap reloads only when canEdit() is true; showErrorState removes the
        // listener for a deleted note.
        emptyView = rootView.findViewById(R.id.common_empty_view);
        if (isNightMode()) {
            emptyView.setLoadingStyle(2);
            emptyView.mErrorView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
            emptyView.mEmptyView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
            emptyView.setLoadingBackgroundColor(getResources().getColor(R.color.nightReadLayout));
            emptyView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
        } else {
            emptyView.setLoadingStyle(1);
            emptyView.mErrorView.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            emptyView.mEmptyView.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            emptyView.setLoadingBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            emptyView.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        }
        emptyView.loading();
        emptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter.canEdit()) {
                    emptyView.loading();
                    mPresenter.loadDetail();
                }
            }
        });
        setupTabStrip();
        setupLinkageView(rootView);
    }

    /**
     * toTop selects the scroll-to-top icon, otherwise the comment icon. Each drawable is built
     * once with its intrinsic bounds, and the night tint is applied only when it is first built.
     */
    private void updateCommentIcon(boolean toTop) {
        if (toTop) {
            if (scrollTopDrawable == null) {
                Drawable d = getResources().getDrawable(R.drawable.icon_scroll_top);
                scrollTopDrawable = d.mutate();// 修改icon时,避免牵连其他引用此图片资源的控件
                scrollTopDrawable.setBounds(0, 0, scrollTopDrawable.getIntrinsicWidth(), scrollTopDrawable.getIntrinsicHeight());
                if (isNightMode()) {
                    scrollTopDrawable.setColorFilter(getResources().getColor(R.color.common_pure_icon_night), PorterDuff.Mode.SRC_IN);
                }
            }
            commentIcon.setImageDrawable(scrollTopDrawable);
        } else {
            if (commentDrawable == null) {
                Drawable d = getResources().getDrawable(R.drawable.icon_comment);
                commentDrawable = d.mutate();
                commentDrawable.setBounds(0, 0, commentDrawable.getIntrinsicWidth(), commentDrawable.getIntrinsicHeight());
                if (isNightMode()) {
                    commentDrawable.setColorFilter(getResources().getColor(R.color.common_pure_icon_night), PorterDuff.Mode.SRC_IN);
                }
            }
            commentIcon.setImageDrawable(commentDrawable);
        }
    }


    /**
     * Top of the note row in pixels (0 or negative once scrolled up), saved on the way to the
     * comments so the list can return there.
     */
    public int scrollOffset = 0;
    public CommonEmptyView emptyView;

    /**
     * Shows the note as the only row of the outer list and marks the adapter as having data. It
     * refreshes tab titles and drops the outer list's scroll listeners. Finally it shows the tab
     * strip and sets the like state without animation.
     */
    public void bindNoteDetail(NoteDetailBean bean) {
        emptyView.loadSuccess();
        if (mPresenter == null || bean == null) return;
        List<NoteDetailHeaderBean> items = new ArrayList<>();
        items.add(bean.noteInfo);
        if (outerAdapter != null) {
            ((ViewHolderAdapter) outerAdapter.getInnerAdapter()).setData(items);
            outerAdapter.setHasSetData(true);
            outerAdapter.notifyDataSetChanged();
        }
        updateTabTitles();
        linkageView.getOutRecyclerView().clearOnScrollListeners();
        tabStrip.setVisibility(View.VISIBLE);
        likeView.setLiked(bean.noteInfo.liked, false);
        applyLikeColor(mPresenter.detailBean.noteInfo.liked);
        likedNumText.setTextColor(PluginRely.getColor(bean.noteInfo.liked ? R.color.common_accent_primary : R.color.common_text_hint));
        // Posted so the layout exists before a forced switch into comment mode. The enterToComment
        // flag is cleared first, so this happens once per request.
        linkageView.post(new Runnable() {
            @Override
            public void run() {
                if (mPresenter.enterToComment) {
                    mPresenter.enterToComment = false;
                    toggleCommentMode(true);
                }
            }
        });
    }

    /**
     * Copies each tab entry's bookName and noteContent into the tab titles. Index 0's value goes
     * to the comment count and any other index's value to the like count.
     */
    public void updateTabTitles() {
        if (mPresenter == null || tabs == null) {
            return;
        }
        List<NoteDetailData> tabData = mPresenter.getTabs();
        if (tabData == null) return;
        for (int i = 0; i < tabData.size(); i++) {
            String tabName = tabData.get(i).bookName;
            String num = tabData.get(i).noteContent;
            setTabTitle(i, tabName, num);
            if (i == TAB_COMMENT) {// 评论数量
                commentNumText.setText(num);
            } else {// 点赞数量
                likedNumText.setText(num);
            }
        }
        // Runs after layout so measured widths are known. The post field loses its weight and is
        // set to its measured width minus 20 dp; for example, 600 px at density 3 becomes 540 px.
        // The comment and like groups and their texts then share the rest with weight 1 each.
        bottomLayer.post(new Runnable() {
            @Override
            public void run() {
                int postWidth = postCommentText.getMeasuredWidth();
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) postCommentText.getLayoutParams();
                params1.weight = 0;
                params1.width = postWidth - Util.dipToPixel(20);
                postCommentText.setLayoutParams(params1);
                postCommentLayer.setPadding(postCommentLayer.getPaddingLeft(), postCommentLayer.getPaddingTop(),
                        0, postCommentLayer.getPaddingBottom());

                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) commentNumLayer.getLayoutParams();
                params3.width = 0;
                params3.weight = 1;
                params3.leftMargin = 0;
                commentNumLayer.setLayoutParams(params3);
                LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) commentNumText.getLayoutParams();
                params4.width = 0;
                params4.weight = 1;
                commentNumText.setLayoutParams(params4);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) likeLayer.getLayoutParams();
                params2.width = 0;
                params2.weight = 1;
                likeLayer.setLayoutParams(params2);
                LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) likedNumText.getLayoutParams();
                params5.width = 0;
                params5.weight = 1;
                likedNumText.setLayoutParams(params5);
            }
        });
    }

    public void updateLikeCount(boolean isAdd) {
        // likeTotal changes by one either way before the list is touched.
        mPresenter.likeTotal = mPresenter.likeTotal + (isAdd ? 1 : -1);
        if (likesHeaderAdapter != null) {
            List<NoteDetailLikeBean> currentLikeList = ((ViewHolderAdapter) likesHeaderAdapter.getInnerAdapter()).getData();
            if (!isAdd) {
                String myUserName = Account.getInstance().getUserName();
                int removePosition = -1;
                // An unlike removes only the first row whose id equals the current user name. An
                // empty user name matches nothing, so no row is removed then.
                for (int i = 0; i < currentLikeList.size(); i++) {
                    NoteDetailLikeBean likeBean = currentLikeList.get(i);
                    if (!TextUtils.isEmpty(myUserName) && myUserName.equals(likeBean.id)) {
                        removePosition = i;
                        break;
                    }
                }
                if (removePosition >= 0 && currentLikeList.size() > removePosition) {
                    currentLikeList.remove(removePosition);
                    // When the last like is removed, the tab is told it is empty (mode 0, state
                    // 2).
                    if (currentLikeList.size() == 0) {
                        onLoadingEnd(TAB_LIKE, 0, 2);
                    }
                    likesHeaderAdapter.notifyItemRemoved(removePosition);
                }
            } else {
                NoteDetailLikeBean bean = mPresenter.buildLikeBean();
                // A new like is built by the presenter and put at the top; when it is the only
                // item, the tab leaves its empty state.
                currentLikeList.add(0, bean);
                if (currentLikeList.size() == 1) {
                    onLoadingEnd(TAB_LIKE, 1, 1);
                }
                likesHeaderAdapter.notifyItemInserted(0);
            }
        }

        List<NoteDetailData> tabData = mPresenter.getTabs();
        if (tabData == null) return;
        String tabName = tabData.get(TAB_LIKE).bookName;
        int count = mPresenter.likeTotal;
        // A total of 0 or less shows as empty text. The value is written back into the tab entry
        // so updateTabTitles shows the same number; for example, going from 4 to 3 shows the
        // formatted 3.
        String num = count <= 0 ? "" : Util.getFormatNum(count);
        tabData.get(TAB_LIKE).noteContent = num;
        setTabTitle(TAB_LIKE, tabName, num);
        if (likesHeaderAdapter != null) {
            likesHeaderAdapter.notifyDataSetChanged();
        }
        likedNumText.setText(num);
    }

    /**
     * A deleted note shows the deleted tip and image and drops the retry listener, so tapping does
     * nothing. Any other error shows the no-network image and keeps the retry listener from
     * initViews.
     */
    public void showErrorState(final boolean isDelete) {
        if (isDelete) {
            emptyView.setErrorTips(getResources().getString(R.string.note_detail_delete));
            if (isNightMode()) {
                emptyView.setErrorImage(R.drawable.empty_user_related_night);
                emptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary_night));
            } else {
                emptyView.setErrorImage(R.drawable.empty_user_related);
                emptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary));
            }
            emptyView.setOnViewClickListener(null);
        } else {
            if (isNightMode()) {
                emptyView.setErrorImage(R.drawable.empty_nonet_night);
                emptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary_night));
            } else {
                emptyView.setErrorImage(R.drawable.empty_nonet);
                emptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary));
            }
        }

        emptyView.loadError();
    }

    /**
     * Reads what scrollToTabItem left on the comment list, with a missing tag counting as 0, and
     * clears both tags. A collapsed state first restores floatView to WRAP_CONTENT. The posted
     * scroll then reverses the stored offset; an offset of 150 becomes smoothScrollBy(0, -150).
     */
    public void resetTagState(final View floatView) {
        final RecyclerView recyclerView = tabs.get(TAB_COMMENT).getRecyclerView();
        int offset = recyclerView.getTag(TAG_OFFSET_KEY) == null ? 0 : (int) recyclerView.getTag(TAG_OFFSET_KEY);
        int state = recyclerView.getTag(TAG_STATE_KEY) == null ? 0 : (int) recyclerView.getTag(TAG_STATE_KEY);
        recyclerView.setTag(TAG_OFFSET_KEY, 0);
        recyclerView.setTag(TAG_STATE_KEY, 0);
        if (STATE_COLLAPSED == state) {
            ViewGroup.LayoutParams params = floatView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            floatView.setLayoutParams(params);
        }
        final int additionLocation = offset;

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(0, additionLocation * -1);
            }
        });
    }

    /**
     * tabs.get throws for an index beyond the list; the check only covers a null list or entry.
     */
    public void showTabEmpty(int position) {
        if (tabs != null && tabs.get(position) != null) {
            tabs.get(position).showEmptyView();
        }
    }

    /**
     * 编辑标注，保存笔记
     *
     * @param remark html
     * @param isOpen 是否公开
     */
    public void saveNoteRemark(String id, String remark, boolean isOpen) {
        //重新分发一下笔记的数据内容。
        if (note == null || mPresenter == null) {
            return;
        }
        // Updates the note stored by openAnnotationEditor. remarkSimpleFormat is "" for an empty
        // remark, otherwise the HTML with only emoticons converted. notesType is 3 when public and
        // 2 when not. The presenter is told, the header row shows the new remark, and the caller
        // gets the edit result.
        note.remark = remark;
        note.remarkSimpleFormat = StringUtil.isEmpty(remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(remark);
        note.notesType = isOpen ? 3 : 2;
        note.isOpen = isOpen;
        mPresenter.updateNote(note, isOpen);
        // 更新本地view
        mPresenter.detailBean.noteInfo.note = remark;
        outerAdapter.notifyItemChanged(0);
        setEditResult();
    }

    // 设置tabName
    public void setTabTitle(int position, String tab, String count) {
        // An index past the tab list is ignored. The strip is re-linked to the pager each time so
        // the new title shows, then scrolled to the current page; viewPager must be set by then.
        if (tabs == null || tabs.size() <= position) return;
        LinkageRecyclerViewPagerTab tablayout = tabs.get(position);
        if (tablayout != null) {
            tablayout.setPageTitle(tab);
            tablayout.setPageSubTitle(count);
        }
        tabStrip.setViewPager(viewPager);
        tabStrip.scrollToTab(viewPager.getCurrentItem(), 0);
    }


    /**
     * Yields "id=" followed by the presenter's openNoteId, or "" when no presenter is attached.
     */
    @Override
    public String getEventPageKey() {
        if (mPresenter == null) {
            return "";
        }
        return "id=" + mPresenter.openNoteId;
    }

    @Override
    public String getEventPageName() {
        return getResources().getString(R.string.note_detail_page_event_name);
    }


    /**
     * Returns null only when tabs is null or the entry is null; an index beyond the list throws.
     */
    public LinkageInnerRecyclerView getInnerRecyclerView(int position) {
        if (tabs != null && tabs.get(position) != null) {
            return tabs.get(position).getRecyclerView();
        }
        return null;
    }

    public List<LinkageRecyclerViewPagerTab> getViewPagerTabs() {
        return tabs;
    }

    /**
     * Message 920030 stores its bundle as the presenter's reply arguments and inserts a new
     * comment at the top. Every other message goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 920030:
                result = true;
                Bundle args = msg.getData();
                mPresenter.replyArgs = args;
                updateCommentCount(true, 0);
                break;
            default:
                break;
        }
        if (!result) {
            return super.handleMessage(msg);
        }
        return true;
    }


    /**
     * Forces comment mode, then after 20 ms scrolls the comment list so the tapped view ends up
     * below the pinned tabs. delta1 is the tab view's bottom minus the tap's offset from the
     * list's top on screen. For example, bottom 900, tap at 700 and list top at 300 give 900 - 400
     * = 500. Adding 48 dp (144 px at density 3) and a 144 px title bar gives scrollValue 788, plus
     * the status bar when immersive.
     */
    public void scrollToTabItem(final View tabView, int targetViewY, int targetRecycleMoveY) {
        toggleCommentMode(true);
        int delay = 20;
        // 延迟20ms定位
        linkageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 正在展示的评论tab
                final RecyclerView recyclerView = tabs.get(TAB_COMMENT).getRecyclerView();
                int[] positions = new int[2];
                recyclerView.getLocationOnScreen(positions);

                // tabView底部至屏幕的距离-点击view至屏幕的距离 = 现在tabView底部距离点击的距离
                int delta1 = tabView.getBottom() - (targetViewY - positions[1]);

                // 滚动的最终距离
                int scrollValue = delta1 + (Util.dipToPixel(48) + PluginRely.getDimen(R.dimen.general_titlebar_height)
                        + (getIsImmersive() ? PluginRely.getStatusBarHeight() : 0));
                // The listener is added before the scroll starts, so the idle state that ends it
                // is seen. It removes itself on the first idle and measures delta again the same
                // way.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView view, int newState) {
                        // 滑动完成 ,计算新的点击view距离, 判断需要收起还是展开
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            recyclerView.removeOnScrollListener(this);
                            int delta = tabView.getBottom() - (targetViewY - positions[1]);
                            // view底部向上移动
                            if (delta > 0) {
                                // A positive delta marks the view collapsed and stores scrollValue
                                // - delta for resetTagState. The view then grows by scrollValue
                                // and the list scrolls down by delta. For example, scrollValue 788
                                // and delta 40 store 748 and scroll 40.
                                recyclerView.setTag(TAG_STATE_KEY, STATE_COLLAPSED);
                                recyclerView.setTag(TAG_OFFSET_KEY, scrollValue - delta);
                                int tvSize = tabView.getHeight();
                                ViewGroup.LayoutParams lp = tabView.getLayoutParams();
                                lp.height = tvSize + scrollValue;
                                tabView.setLayoutParams(lp);

                                // 修改大小后底部向下偏移
                                final int finalDelta = delta;
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.smoothScrollBy(0, finalDelta);
                                    }
                                });
                            } else if (delta < 0) {// view底部向下偏移
                                // A negative delta is stored as expanded with offset scrollValue -
                                // delta; for example, 788 and -30 store 818.
                                recyclerView.setTag(TAG_STATE_KEY, STATE_EXPANDED);
                                recyclerView.setTag(TAG_OFFSET_KEY, scrollValue - delta);
                            } else {// 偏移位置恰恰好
                                // A zero delta stores the full scrollValue as the offset.
                                recyclerView.setTag(TAG_STATE_KEY, STATE_EXPANDED);
                                recyclerView.setTag(TAG_OFFSET_KEY, scrollValue);
                            }
                        }
                    }
                });
                // 偏移
                recyclerView.smoothScrollBy(0, scrollValue);
            }
        }, delay);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity and fragment results both go through handleResult, so the editor's result is
        // handled whichever way it arrives.
        super.onActivityResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root background follows night mode before initViews builds the rest.
        View rootView = inflater.inflate(R.layout.fragment_public_note_detail, container, false);
        if (isNightMode()) {
            rootView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));

        } else {
            rootView.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The audio entry is removed before the superclass tears down the fragment.
        updateAudioPlayEntry(true, playTrendsView, this);
        super.onDestroy();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);
    }

    /**
     * Forwards loading state to a tab; a null list or entry is ignored. The codes used here are 0
     * for more pages, 1 for no more, 2 for empty, and 3 from onCommentsEnd and onLikesEnd.
     */
    public void onLoadingEnd(int position, int mode, int state) {
        if (tabs != null && tabs.get(position) != null) {
            tabs.get(position).onLoadingEnd(mode, state);
        }
    }

    public void onLoadingStart(int position, int mode) {
        if (tabs != null && tabs.get(position) != null) {
            tabs.get(position).onLoadingStart(mode);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Styles the toolbar with an 8 dp right padding and adds the audio entry before any data
        // arrives.
        mToolbar.setTitle(getResources().getString(R.string.note_detail_title));
        if (isNightMode()) {
            mToolbar.applyNightMode();
        }
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(),
                Util.dipToPixel(8), mToolbar.getPaddingBottom());
        addToolbarView();

        // When canEdit() is true the detail is loaded from the presenter's source; otherwise the
        // presenter binds what it already holds.
        if (mPresenter.canEdit()) {
            mPresenter.loadDetail();
        } else {
            mPresenter.bindNoteDetail();
        }
    }

    public boolean isHeaderOverflow() {
        // Compares the presenter's pendingRequests value with the screen height minus the toolbar
        // height; for example, a 2000 px screen with a 150 px toolbar gives a 1850 px threshold.
        return mPresenter.pendingRequests > (PluginRely.getDisplayHeight() - mToolbar.getMeasuredHeight());
    }

    public boolean canNestedScroll2() {
        // Passes through the outer list's own answer.
        return linkageView.getOutRecyclerView().canNestedScroll();
    }


    /**
     * Shows the tab at index (0 comments, 1 likes).
     */
    public void switchTab(boolean smoothScroll, int index) {
        // Ignored until the pager row has bound and set viewPager.
        if (viewPager != null) {
            viewPager.setCurrentItem(index, smoothScroll);
        }
    }

    /**
     * The note's operation menu (edit, delete, copy, share); it opens as a sheet, so where it was
     * asked for does not move it.
     */
    public void showPopMenu(View anchor, int x, int y) {
        showMoreWindow(anchor);
    }

    public void showMoreWindow(View anchor) {
        // Opens the operation menu for the loaded note header at position 0; before the detail is
        // loaded it does nothing.
        if (mPresenter != null && mPresenter.detailBean != null && mPresenter.detailBean.noteInfo != null) {
            showItemMenu(mPresenter.detailBean.noteInfo, 0);
        }
    }

    public void jumpToBook(String position) {
        // Returns the book position and this fragment's arguments with result code 8480, then
        // closes without animation.
        Intent intent = new Intent();
        intent.putExtra("noteJumpToBookPosition", position);
        intent.putExtra(Activity_BookBrowser_TXT.noteInfoExtra, getArguments());
        setResult(8480, intent);
        finishWithoutAnimation();
    }

    /**
     * Appends a page to the comment list and notifies only the new range; for example, 20 rows
     * plus 10 new ones insert positions 20 to 29. The loading state is reported even when the
     * adapter is not yet captured.
     */
    public void appendComments(List<NoteDetailCommentBean> items, boolean hasMore) {
        if (commentsHeaderAdapter != null) {
            List<NoteDetailCommentBean> currentCommentList = ((ViewHolderAdapter) commentsHeaderAdapter.getInnerAdapter()).getData();
            int startPosition = currentCommentList.size();
            currentCommentList.addAll(items);
            commentsHeaderAdapter.notifyItemRangeInserted(startPosition, items.size());
        }
        onLoadingEnd(TAB_COMMENT, 1, hasMore ? 0 : 1);
    }

    public void onCommentsEnd() {
        // State 3 for the comment tab, separate from the 0/1/2 states reported after a page loads.
        onLoadingEnd(TAB_COMMENT, 1, 3);
    }

    /**
     * Works like appendComments for the like list, with the same 0/1 state rule.
     */
    public void appendLikes(List<NoteDetailLikeBean> items, boolean hasMore) {
        if (likesHeaderAdapter != null) {
            List<NoteDetailLikeBean> currentLikeList = ((ViewHolderAdapter) likesHeaderAdapter.getInnerAdapter()).getData();
            int startPosition = currentLikeList.size();
            currentLikeList.addAll(items);
            likesHeaderAdapter.notifyItemRangeInserted(startPosition, items.size());
        }
        onLoadingEnd(TAB_LIKE, 1, hasMore ? 0 : 1);
    }

    public void onLikesEnd() {
        // State 3 for the like tab, as onCommentsEnd does for comments.
        onLoadingEnd(TAB_LIKE, 1, 3);
    }

    public void updateCommentCount(boolean isAdd, int index) {
        // commentTotal changes by one either way before the list is touched.
        mPresenter.commentTotal = mPresenter.commentTotal + (isAdd ? 1 : -1);
        if (commentsHeaderAdapter != null) {
            List<NoteDetailCommentBean> currentCommentList = ((ViewHolderAdapter) commentsHeaderAdapter.getInnerAdapter()).getData();
            if (isAdd) {
                NoteDetailCommentBean bean = mPresenter.buildCommentBean();
                // The presenter builds the new comment, which is inserted at index. The whole list
                // is refreshed and scrolled to its top so the new row is visible; a first comment
                // clears the empty state.
                currentCommentList.add(index, bean);
                if (currentCommentList.size() == 1) {
                    onLoadingEnd(TAB_COMMENT, 1, 1);
                }
                commentsHeaderAdapter.notifyDataSetChanged();
                LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.get(TAB_COMMENT).getRecyclerView().getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, 0);
            } else {
                // A removal outside the list's range is skipped, but the count and title still
                // change.
                if (currentCommentList.size() > index) {
                    currentCommentList.remove(index);
                    if (currentCommentList.size() == 0) {
                        onLoadingEnd(TAB_COMMENT, 0, 2);
                    }
                    commentsHeaderAdapter.notifyDataSetChanged();
                }
            }
        }
        List<NoteDetailData> tabData = mPresenter.getTabs();
        if (tabData == null) return;
        String tabName = tabData.get(TAB_COMMENT).bookName;
        int count = mPresenter.commentTotal;
        // The same text rule as for likes: 0 or less shows as empty text, and the value is written
        // back so the tab entry, the title and the bottom bar agree.
        String num = count <= 0 ? "" : Util.getFormatNum(count);
        tabData.get(TAB_COMMENT).noteContent = num;
        setTabTitle(TAB_COMMENT, tabName, num);
        commentNumText.setText(num);

    }

    @Override
    public boolean isUseToolbar() {
        // The base fragment provides mToolbar, which onViewCreated and isHeaderOverflow use.
        return true;
    }
}
