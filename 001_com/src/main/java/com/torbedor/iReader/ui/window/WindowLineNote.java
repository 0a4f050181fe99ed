/*
 * Shows a panel with two pager tabs, highlighted lines and notes, built from the BookSession's
 * catalog items. build inflates the layout, then loadNotes splits the items between the two panels
 * and builds the tab items. It also starts batched network requests for the like and comment
 * counts of notes that have an open id; once every batch has answered, the note panel is told to
 * refresh. A sorted copy of all items backs the export button and shrinks as items are deleted,
 * while the tab labels' counts are decremented.
 */
package com.torbedor.iReader.ui.window;

import app.reader.ReadCoverHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import idea.IdeaManager;

import app.reader.notes.BookSession;

import app.model.ItemViews;
import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ViewsPageAdapter;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.SlideFollowFrameLayout;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.reader.panel.NoteLineView;
import app.reader.panel.BookLinePanel;
import app.reader.panel.BookNotePanel;

import reader.popup.PairCallback;

import evernote.export.EvernoteExporter;
import evernote.export.ShareDialog;

import event.EventTracker;

import org.json.JSONObject;

public class WindowLineNote extends AbsWindow {

    public static final int ANIM_DURATION = 300;

    /**
     * Positions of the line and note tabs in tabItems; loadNotes adds the line tab first and the
     * note tab second to match.
     */
    public static int sLineTabIndex = 0;
    public static int sNoteTabIndex = 1;
    /**
     * Static, so the last selected tab is shared by every instance and reused when the next window
     * opens.
     */
    public static int gTabIndex = 0;
    /**
     * -1 means no highlight was requested; any other value makes initViews open the note tab.
     */
    public static long sHighLightId = -1L;

    public static int CHAPTER_INDEX;

    public BookSession noteSource;
    public ArrayList<IdeaNote> sortedNotes = new ArrayList<>();
    /**
     * Note items that received an open id from noteIdMap; these are the only ones whose counts are
     * fetched.
     */
    public List<IdeaNote> notesWithId = new ArrayList<>();
    /**
     * One flag per request batch, set to true when that batch succeeds or fails.
     */
    public List<Boolean> fetchDone = new ArrayList<>();

    public ViewGroup layerRoot;
    public SlideFollowFrameLayout contentLayout;
    public View maskView;
    public ZYViewPager viewPager;
    public TextView exportButton;
    public SlidingCenterTabStrip tabStrip;
    public View closeButton;

    public BaseFragment fragment;

    public BookLinePanel lineView;
    public BookNotePanel noteView;
    public PairCallback itemClickListener;

    public int mFontColor;

    public IdeaManager ideaManager;
    public ShareDialog exportCallback;
    public RenderConfig renderConfig;

    public List<ItemViews> tabItems;
    public PagerAdapter pagerAdapter;
    public ArrayList<IdeaNote> allNotes;

    public Map<String, String> noteIdMap;

    public void setIdeaManager(IdeaManager ideaManager) {
        this.ideaManager = ideaManager;
    }

    public WindowLineNote(Context context, BookSession noteSource, RenderConfig renderConfig, Map<String, String> noteIdMap) {
        super(context);
        this.noteSource = noteSource;
        this.renderConfig = renderConfig;
        this.noteIdMap = noteIdMap;
    }

    public WindowLineNote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowLineNote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int animType) {
        super.build(animType);
        enableAnimation();
        initViews();
    }


    /**
     * ANDs every flag together, so it is true only when all batches are done; an empty list yields
     * true.
     */
    private boolean isAllFetched() {
        int allDone = 1;
        for (int i = 0; i < fetchDone.size(); i++) {
            allDone &= fetchDone.get(i) ? 1 : 0;
        }
        return allDone == 1 ? true : false;
    }

    private void fetchNoteInfo() {
        // Nothing is fetched when isZeroId accepts the book id or when no note has an open id, so
        // fetchDone stays empty and handleFetchSuccess is never called.
        if (ReadCoverHelper.isZeroId(noteSource.getBookItem().mBookID)) {
            return;
        }

        if (notesWithId == null || notesWithId.size() == 0) {
            return;
        }

        // like and comment counts are requested in batches of 20 note ids
        int groupCount = 0;

        // Ceiling division: 45 ids give 45 % 20 = 5, so groupCount = 2 + 1 = 3; 40 ids give
        // exactly 2.
        if (notesWithId.size() % 20 == 0) {
            groupCount = notesWithId.size() / 20;
        } else {
            groupCount = notesWithId.size() / 20 + 1;
        }

        // All flags are added before any request starts, so isAllFetched cannot become true while
        // later batches are still unsent.
        for (int i = 0; i < groupCount; i++) {
            fetchDone.add(false);
        }

        for (int i = 0; i < groupCount; i++) {
            StringBuilder sb = new StringBuilder();

            int start = i * 20;
            // The last batch is clipped to the list size: with 45 ids, batch 2 covers indexes 40
            // to 44.
            int end = notesWithId.size() > (start + 20) ? start + 20 : notesWithId.size();
            for (int j = start; j < end; j++) {
                sb.append(notesWithId.get(j).openNoteId);
                sb.append(",");
            }

            // Drops the trailing comma so the query ends with the last id, e.g. "a,b,c".
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            final int pageIndex = i;

            NetHelper.getInstance().get(URL.URL_PUBLIC_NOTE_INFO + sb, new IRequestCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object, boolean isCache) {
                    // The batch counts as done before the payload is checked, so an empty or
                    // malformed response still lets the refresh fire once the other batches
                    // finish.
                    fetchDone.set(pageIndex, true);
                    if (object == null) {
                        if (isAllFetched())
                            handleFetchSuccess();
                        return;
                    }

                    JSONObject deeper = object.optJSONObject("data");
                    if (deeper == null) {
                        if (isAllFetched())
                            handleFetchSuccess();
                        return;
                    }

                    // Scans every note with an id, not only this batch, but only notes whose
                    // openNoteId is a key under "data" are updated; optInt gives 0 for a missing
                    // field.
                    for (int i = 0; i < notesWithId.size(); i++) {
                        IdeaNote note = notesWithId.get(i);
                        if (note == null) continue;
                        JSONObject info = deeper.optJSONObject(note.openNoteId);
                        if (info != null) {
                            note.likeNum = info.optInt("likeNum");
                            note.commentNum = info.optInt("commentNum");
                        }
                    }

                    if (isAllFetched())
                        handleFetchSuccess();
                }

                @Override
                public void onFailed(NetException e) {
                    // A failed batch is treated like a finished one, so the refresh still happens
                    // with whatever counts the other batches supplied.
                    fetchDone.set(pageIndex, true);
                    if (isAllFetched())
                        handleFetchSuccess();
                }
            }, NetProxy.CacheMode.NET_ONLY, "usr", "ids");

        }
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Inflates directly into this window, so the returned root is the window itself.
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_chapter_bookmark, this);
        layerRoot = root.findViewById(R.id.layer_root);
        maskView = layerRoot.findViewById(R.id.view_mask);
        contentLayout = layerRoot.findViewById(R.id.layer_content);

        viewPager = layerRoot.findViewById(R.id.chapViewPager);
        tabStrip = layerRoot.findViewById(R.id.aliquot_ex);
        exportButton = layerRoot.findViewById(R.id.tv_export_note);

        lineView = new BookLinePanel(getContext(), noteSource, renderConfig);
        noteView = new BookNotePanel(getContext(), noteSource, renderConfig);
        closeButton = layerRoot.findViewById(R.id.iv_close);

        // a highlight to show opens the note tab
        if (sHighLightId != -1L) {
            gTabIndex = 1;
        }

        // Must run before the adapter is created, because it fills tabItems and creates the data
        // the panels show.
        loadNotes();

        pagerAdapter = new ViewsPageAdapter(tabItems);
        viewPager.setAdapter(pagerAdapter);
        // Opens the remembered or forced tab before the strip is bound to the pager.
        viewPager.setCurrentItem(gTabIndex);

        setupTabs();

        noteView.setFragment(fragment);

        bindListeners();
        tabStrip.setViewPager(viewPager);
        pagerAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        lineView.setActionListener(itemClickListener);
        noteView.setActionListener(itemClickListener);
        // A tap on the outer layer, outside the content, closes the window.
        layerRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        contentLayout.setListener(new SlideFollowFrameLayout.IListener() {
            @Override
            public void animEnd(boolean shouldHide) {
                // After a slide settles, the mask is either fully hidden and the window closed
                // without the exit animation, or restored to full opacity.
                maskView.setAlpha(shouldHide ? 0f : 1f);
                if (shouldHide) {
                    closeWithoutAnimation();
                }
            }

            @Override
            public void translationChanged(float translation) {
                // The mask fades in step with the slide: a translation of 0.3 gives alpha 0.7.
                maskView.setAlpha(1 - translation);
            }
        });
    }

    private void setupTabs() {
        tabStrip.useDefaultConfig();
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            tabStrip.applyNightTheme();
        } else {
            tabStrip.applyDayTheme();
        }

        tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // A neighbouring tab (distance below 2) scrolls smoothly while a farther one
                // jumps; with only two tabs every click is smooth.
                if (Math.abs(viewPager.getCurrentItem() - position) < 2)
                    viewPager.setCurrentItem(position, true);
                else
                    viewPager.setCurrentItem(position, false);
            }
        });

        tabStrip.setDelegatePageListener(new ViewPager.OnPageChangeListener() {

            /**
             * This method will be invoked when the current page is scrolled,
             * either as part of a programmatically initiated smooth scroll or a
             * user initiated touch scroll.
             * <p>
             * {@inheritDoc}
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Stops the parent from taking over the touch stream while the pager scrolls
                // horizontally.
                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            /**
             * This method will be invoked when a new page becomes selected.
             * Animation is not necessarily complete.
             * <p>
             * {@inheritDoc}
             */
            @Override
            public void onPageSelected(int position) {
                // Stores the selection in the static index so the next window reopens this tab.
                gTabIndex = position;
            }

            /**
             * Called when the scroll state changes. Useful for discovering when
             * the user begins dragging, when the pager is automatically
             * settling to the current page, or when it is fully stopped/idle.
             * <p>
             * {@inheritDoc}
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    /**
     * Called with the login result: on success any open share dialog is dismissed and the sorted
     * notes are exported with the book's name and author; on failure a toast is shown.
     */
    public void everNoteLoginState(boolean success) {
        if (success) {
            if (exportCallback != null) {
                exportCallback.dismiss();
            }
            EvernoteExporter.exportToEvernote(sortedNotes, noteSource.getBookItem().mName, noteSource.getBookItem().mAuthor, fragment.getActivity());
        } else {
            PluginRely.showToast(Util.getNetErrorOrShowText(R.string.authorize_failure));
        }
    }

    /**
     * Runs once the last fetch batch has answered; the fetched counts were written into the same
     * IdeaNote objects passed to the note panel.
     */
    public void handleFetchSuccess() {
        noteView.notifyDataChanged();
    }


    @Override
    public void onCloseAnimation() {
        // Fades the mask out while sliding the content down by its own height, both over
        // ANIM_DURATION ms, then closes without a further animation.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(maskView, "alpha", 1, 0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", 0, contentLayout.getHeight());

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIM_DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                closeWithoutAnimation();
            }
        });
        set.playTogether(animator1, animator);
        set.start();
    }

    @Override
    public void onEnterAnimation() {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(maskView, "alpha", 0, 1);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        // The content starts just below the screen: with a 1920 px display and a 200 px top margin
        // it begins 1720 px down and slides to 0.
        float startPosition = PluginRely.getDisplayHeight() - params.topMargin;
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", startPosition, 0);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIM_DURATION);
        set.playTogether(animator1, animator);
        set.start();
    }

    private void loadNotes() {
        noteView.setDataListener(ideaManager);
        lineView.setDataListener(ideaManager);

        // Every catalog item is sorted by isNote into the note list or the line list and tagged
        // with the matching style name.
        allNotes = noteSource.getCatalogItems();
        ArrayList<IdeaNote> lines = new ArrayList<>();
        ArrayList<IdeaNote> notes = new ArrayList<>();

        if (allNotes != null) {
            int cateCount = allNotes.size();
            for (int i = 0; i < cateCount; i++) {
                IdeaNote note = allNotes.get(i);
                if (note.isNote()) {
                    note.mStyleName = "STYLE_BOOK_NOTE";
                    notes.add(note);
                } else {
                    note.mStyleName = "STYLE_BOOK_LINE";
                    lines.add(note);
                }
            }
        }

        lineView.setNotes(lines);

        // noteIdMap maps a note's unique key to its open id; notes with no mapping or an empty id
        // are left out of notesWithId and get no counts.
        if (noteIdMap != null) {
            for (int i = 0; i < notes.size(); i++) {
                IdeaNote node = notes.get(i);
                String openNodeId = noteIdMap.get(node.unique);
                if (TextUtils.isEmpty(openNodeId)) continue;
                node.openNoteId = openNodeId;
                notesWithId.add(node);
            }
        }

        noteView.setNotes(notes);

        // Runs after the note panel already holds its list, so later count updates reach the same
        // objects before the panel is refreshed.
        fetchNoteInfo();

        // Cleared first so a repeated call does not duplicate items; the copy is ordered by
        // IdeaNote's own compareTo.
        sortedNotes.clear();
        if (allNotes != null) {
            sortedNotes.addAll(allNotes);
            Collections.sort(sortedNotes);
        }

        // The export button is shown only when there is at least one line or note; otherwise it is
        // hidden but keeps its space.
        if (sortedNotes.size() > 0) {
            exportButton.setVisibility(View.VISIBLE);
            exportButton.setText(getResources().getString(R.string.tips_export_note_without_count));
            exportButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is kept in exportCallback so everNoteLoginState can dismiss it
                    // after a successful login.
                    exportCallback = EvernoteExporter.showShareDialog(sortedNotes,
                            PATH.getBookNameNoQuotation(FILE.getNameNoPostfix(noteSource.getBookItem().mFile)),
                            noteSource.getBookItem().mAuthor,
                            fragment.getActivity());
                    EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(),
                            "",
                            "note_export",
                            "笔记导出");
                }
            });
        } else {
            exportButton.setVisibility(View.INVISIBLE);
        }

        attachDeleteListener(lineView);
        attachDeleteListener(noteView);

        tabItems = new ArrayList<ItemViews>();
        ItemViews lineTab = new ItemViews();
        lineTab.view = lineView;
        lineTab.label = getResources().getString(R.string.read_line);
        // The tab detail holds the count as text and is empty for zero, which decrementTabCount
        // relies on.
        lineTab.detail = lines.size() > 0 ? "" + lines.size() : "";
        tabItems.add(lineTab);

        ItemViews noteTab = new ItemViews();
        noteTab.view = noteView;
        noteTab.label = getResources().getString(R.string.read_note);
        noteTab.detail = notes.size() > 0 ? "" + notes.size() : "";
        tabItems.add(noteTab);

    }

    private void attachDeleteListener(NoteLineView noteLineView) {
        noteLineView.setClickListener(new OnClickListenerNote() {
            @Override
            public void onClickDeleterNote(IdeaNote note, boolean isNote) {
                // Deleting an item removes it from the export list, toggles the export button when
                // the list empties, and decrements the count on the tab chosen by the item's own
                // isNote().
                sortedNotes.remove(note);
                if (sortedNotes.size() == 0) {
                    exportButton.setVisibility(View.INVISIBLE);
                } else {
                    exportButton.setVisibility(View.VISIBLE);
                }
                if (note.isNote()) {
                    decrementTabCount(sNoteTabIndex);
                } else {
                    decrementTabCount(sLineTabIndex);
                }
                // Re-binds the strip to the pager and invalidates it after the detail text has
                // changed.
                tabStrip.setViewPager(viewPager);
                tabStrip.invalidate();
            }
        });
    }

    private void decrementTabCount(int index) {
        // Parses the count text and subtracts one: "3" becomes "2", "1" becomes "", and an empty
        // or non-numeric detail falls to 0 and stays "".
        String origin = tabItems.get(index).detail;
        int num = 0;
        try {
            num = (Integer.parseInt(origin) - 1);
        } catch (Exception e) {
        }

        tabItems.get(index).detail = num > 0 ? (num + "") : "";
    }


    public void setListenerItemClick(PairCallback l) {
        this.itemClickListener = l;
    }

    public interface OnClickListenerNote {
        void onClickDeleterNote(IdeaNote note, boolean isNote);
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Passes detail-screen deletions and edits straight to the note panel, which owns the note
     * list.
     */
    public void deleteNoteFromDetail(IdeaNote root, int type) {
        noteView.deleteNoteWithLogin(root, type);
    }

    public void updateNoteFinish(String newTitle, String newNote, boolean isOpen, boolean isDuplicate) {
        noteView.updateNote(newTitle, newNote, isOpen, isDuplicate);
    }
}
