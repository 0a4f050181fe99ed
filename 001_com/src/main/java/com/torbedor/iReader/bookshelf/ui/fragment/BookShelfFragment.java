/*
 * Shows the first shelf entry as one large cover with its name and reading progress, a slide-left
 * panel that opens the full shelf, an empty-shelf layout and a reading-time module. The presenter
 * is created in onAttach, and onCreateView inflates the layout, looks up the views in initView and
 * then wires clicks in bindListeners. On each resume notifyDataSetChanged chooses between the
 * empty layout and the cover; refreshCover then picks currentBookItem and refreshProgressView
 * shows its progress. Toolbar buttons, cover clicks and the slide gesture all hand the actual work
 * to the presenter. currentBookItem is the shared state that click, download, count-change and
 * guide handlers read.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import app.reader.ReadCoverHelper;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.item.ShelfReadTimeItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.bookshelf.ui.widget.ShelfReadTimeProgress;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;
import com.torbedor.iReader.ui.view.widget.LeftSlideMoreLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.bookshelf.BookShelfItem;
import app.bookshelf.presenter.BookShelfPresenter;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;
import app.playback2.AudioPlayEntryUtils;
import app.util.StringUtil;
import guide.GuidePopManager;

/**
 * 大图书架页面
 */
public class BookShelfFragment extends AbsBookShelfFragment<BookShelfPresenter> {
    /**
     * Set once per onCreateView; initView finds every child view through it, so it must be
     * inflated before initView runs.
     */
    public View rootView;

    /**
     * 书籍展示区域
     */
    public LeftSlideMoreLayout slideMoreLayout;
    /**
     * The book behind the big cover. It is null when the shelf is empty or when the first entry is
     * special and has no child books.
     */
    public BookShelfItem currentBookItem;
    /**
     * 书架封面
     */
    public BookShelfCoverView bookCoverView;
    public TextView bookNameView;
    public TextView progressView;
    /**
     * 全部书籍
     */
    public TextView moreDescView;
    /**
     * The slide panel shows this text until the drag passes the critical point, then switches to
     * jumpAllAfterText, and back again if the drag retreats.
     */
    public String jumpAllBeforeText;
    public String jumpAllAfterText;
    public View bookView2;
    public View moreView;

    /**
     * 空白页
     */
    public View blankLayout;
    public BookCoverView blankCoverView;
    public View blankJumpButton;

    /**
     * 阅读时长模块
     */
    public ShelfReadTimeProgress readTimeProgress;
    public TextView readTimeDescView;
    public View readTimeLayout;

    public ImageView moreIconView;
    public PlayTrendsView playTrendsView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created in onAttach, before onCreateView, so the listeners bound later can already call
        // mPresenter.
        setPresenter(new BookShelfPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout attributes that need a parent are
        // not applied.
        rootView = inflater.inflate(R.layout.bookshelf_main, null);
        // initView must come first because bindListeners attaches listeners to the views it looks
        // up.
        initView();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the AudioPlayEntryUtils.addView call in addToolbarItems so the playback entry
        // stops holding the destroyed view.
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroyView();
    }

    @Override
    public boolean initFirstPoint(Point firstPoint) {
        // Returns false for a null point; otherwise computeCoverLocation fills the point from the
        // big cover's position and the call reports success.
        if (firstPoint == null) {
            return false;
        }
        computeCoverLocation(bookCoverView, firstPoint);
        return true;
    }

    @Override
    public void addToolbarItems() {
        // The navigation icon is cleared so the left side of the toolbar holds only the add
        // button.
        mToolbar.setNavigationIcon(null);

        View add = createAddButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.openCalendar();
            }
        });
        Toolbar.LayoutParams addLp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addLp.gravity = Gravity.LEFT;
        addLp.leftMargin = PluginRely.getDimen(R.dimen.dp_14);
        mToolbar.addView(add, addLp);

        moreIconView = new ImageView(getContext());
        moreIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated fast taps are dropped so the shelf popup does not open twice.
                if (Util.inQuickClick()) {
                    return;
                }
                showShelfPopup(false);
            }
        });
        moreIconView.setImageResource(R.drawable.more);
        int p = CONSTANT.DP_8;
        moreIconView.setPadding(p, p, p, p);


        // A 40dp square with 8dp padding on each side leaves a 24dp area for the icon.
        Toolbar.LayoutParams moreLp = new Toolbar.LayoutParams(PluginRely.getDimen(R.dimen.dp_40), PluginRely.getDimen(R.dimen.dp_40));
        moreLp.gravity = Gravity.RIGHT;
        moreLp.rightMargin = PluginRely.getDimen(R.dimen.dp_14);
        mToolbar.addView(moreIconView, moreLp);

        final TextView tv = new TextView(getActivity());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.select_text_secondary)));
        tv.setText(R.string.bookshelf_all_title);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.openBookShelfAll();
            }
        });
        int padding = CONSTANT.DP_8;
        tv.setPadding(padding, padding, padding, padding);
        Toolbar.LayoutParams tvLp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = Gravity.RIGHT;
        mToolbar.addView(tv, tvLp);

        playTrendsView = new PlayTrendsView(getContext());
        Toolbar.LayoutParams playLp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playLp.gravity = Gravity.RIGHT;
        mToolbar.addView(playTrendsView, playLp);
        // Registers the play indicator with the audio entry; onDestroyView removes it again.
        AudioPlayEntryUtils.addView(playTrendsView, this);
    }

    private void showMoreMenu() {
        // Without a current book the guide is not shown. Once shown, only guide action type 4
        // reacts, by opening the full shelf.
        if (currentBookItem == null) {
            return;
        }
        GuidePopManager guidePopManager = new GuidePopManager();
        guidePopManager.showBookshelfSlideGuide(getActivity());
        guidePopManager.setActionListener(new GuidePopManager.GuideActionListener() {
            @Override
            public void onGuideAction(String key, int type) {
                if (4 == type) {
                    mPresenter.openBookShelfAll();
                }
            }
        });
    }

    private void bindListeners() {
        // jump opens the full shelf when the drag is released; reachCritical swaps the panel text
        // between the before and after strings.
        slideMoreLayout.setInteractListener(new LeftSlideMoreLayout.IInteractListener() {
            @Override
            public void jump() {
                mPresenter.openBookShelfAll();
            }

            @Override
            public void reachCritical(boolean reach) {
                if (reach) {
                    moreDescView.setText(jumpAllAfterText);
                } else {
                    moreDescView.setText(jumpAllBeforeText);
                }
            }
        }, Util.dipToPixel(12));

        bookCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes currentBookItem as it stands, together with the cover view the presenter
                // opens the book from.
                mPresenter.openBook(currentBookItem, bookCoverView);
            }
        });
        bookCoverView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // After refreshing the shelf, the slide layout is told not to handle the left
                // slide, so the rest of the long-press gesture is not read as a slide; returning
                // true consumes the long press.
                mPresenter.onShelfRefresh();
                slideMoreLayout.requestDisallowHandleLeftSlide();
                return true;
            }
        });

        blankJumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookUtils.notifyBookNews();
            }
        });
        readTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openReadTimePage();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cover is rebuilt on every resume, so changes made on other pages show up when the
        // user returns.
        notifyDataSetChanged();
    }

    @Override
    public String getEventPageName() {
        return "大图书架页";
    }

    @Override
    public int getShelfMode() {
        return 1;
    }

    @Override
    public void notifyDataSetChanged() {
        // A non-empty shelf shows the cover. An empty shelf clears currentBookItem so later
        // handlers see no book, hides the book area with INVISIBLE so it keeps its space, and
        // hides the progress text.
        if (BookShelfManager.getInstance().getSize(hasMultipleItems()) > 0) {
            blankLayout.setVisibility(View.GONE);
            slideMoreLayout.setVisibility(View.VISIBLE);
            refreshCover();
        } else {
            currentBookItem = null;
            slideMoreLayout.setVisibility(View.INVISIBLE);
            blankLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshCover() {
        // Reads index 0 without a size check; it is only called from notifyDataSetChanged after
        // the size has been found to be greater than zero.
        BookShelfItem bookshelfItem = BookShelfManager.getInstance().getItem(hasMultipleItems(), 0);
        // A special entry stands in for its first child book. If it has no children,
        // currentBookItem becomes null and the method returns early, leaving the cover views
        // showing whatever they last held.
        if (bookshelfItem.isSpecial()) {
            if (bookshelfItem.childBooks != null && bookshelfItem.childBooks.size() > 0) {
                currentBookItem = bookshelfItem.childBooks.get(0);
            } else {
                currentBookItem = null;
            }
        } else {
            currentBookItem = bookshelfItem;
        }
        if (currentBookItem == null) {
            return;
        }
        // For zero-type ids the cover also needs nameKey, so the three-argument setCover is used.
        if (ReadCoverHelper.isZeroType(currentBookItem.bookId)) {
            bookCoverView.setCover(currentBookItem.bookType, currentBookItem.bookId, currentBookItem.nameKey);
        } else {
            bookCoverView.setCover(currentBookItem.bookType, currentBookItem.bookId);
        }
        // The old state is cleared before setBookState, so a state left over from the previous
        // book does not carry over.
        bookCoverView.mBookState = null;
        bookCoverView.setBookState(currentBookItem.weixinSource);
        // Online is tested first, so an item that is both online and deleted gets tag 1, not 3.
        if (currentBookItem.isOnline) {
            bookCoverView.setRTTag(1);
        } else if (currentBookItem.isDeleted) {
            bookCoverView.setRTTag(3);
        } else {
            bookCoverView.setRTTag(0);
        }

        bookNameView.setText(currentBookItem.bookName);
        refreshProgressView();
    }

    private void refreshProgressView() {
        boolean showProgress = BookShelfManager.getInstance().showProgress;
        // Visibility is only changed when it differs from the manager flag, which avoids needless
        // layout passes.
        if ((progressView.getVisibility() == View.VISIBLE) != showProgress) {
            progressView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }
        // A null book always hides the text. Otherwise the text is updated only while progress is
        // shown, so a hidden view keeps its last text.
        if (currentBookItem == null) {
            progressView.setVisibility(View.INVISIBLE);
        } else if (showProgress) {
            progressView.setText(BookSHUtil.getProgressText(currentBookItem));
        }
    }

    private static final String TAG_MEASURE = "hasSetLayoutParams";

    private void initView() {
        jumpAllBeforeText = APP.getString(R.string.bookshelf_main_jump_all_before);
        jumpAllAfterText = APP.getString(R.string.bookshelf_main_jump_all_after);
        slideMoreLayout = rootView.findViewById(R.id.bookshelf_main_layout_book);
        blankLayout = rootView.findViewById(R.id.bookshelf_main_layout_blank);
        blankJumpButton = blankLayout.findViewById(R.id.bookshelf_main_blank_jump);
        blankCoverView = blankLayout.findViewById(R.id.bookshelf_main_blank_coverview);

        readTimeLayout = rootView.findViewById(R.id.shelf_read_time_layout);
        progressView = rootView.findViewById(R.id.bookshelf_main_book_progress);
        readTimeProgress = rootView.findViewById(R.id.shelf_read_time_progress);
        readTimeDescView = rootView.findViewById(R.id.shelf_read_time_desc);

        // The book view and the more view are inflated on their own and handed to slideMoreLayout
        // as its main and trailing panels.
        moreView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf_main_item_more, null);
        moreDescView = moreView.findViewById(R.id.bookshelf_main_more_desc);
        FrameLayout.LayoutParams aidLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aidLayoutParams.gravity = Gravity.TOP;
        moreView.setLayoutParams(aidLayoutParams);
        moreView.setTag(TAG_MEASURE);
        bookView2 = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf_main_item_book, null);
        bookCoverView = bookView2.findViewById(R.id.bookshelf_main_cover);
        bookNameView = bookView2.findViewById(R.id.bookshelf_main_bookname);
        slideMoreLayout.setView(bookView2, moreView);

        // Cover width is the screen width minus 84dp on each side, capped at 320dp. At density 3
        // on a 1080px screen, that is 1080 - 504 = 576px, below the 960px cap, so w = 576.
        int maxCoverWidth = Util.dipToPixel(320);
        int padding = Util.dipToPixel(84);
        int moduleWidth = DeviceInfor.DisplayWidth() - padding * 2;
        int w = moduleWidth > maxCoverWidth ? maxCoverWidth : moduleWidth;
        bookCoverView.setCoverWidth(w);
        bookCoverView.setShowStereoBg(true);
        // The empty-state cover gets the same width, so both states look the same size.
        blankCoverView.setCoverWidth(w);
        blankCoverView.setShowStereoBg(true);

        ViewGroup.LayoutParams params = moreDescView.getLayoutParams();
        // The more panel's text is given the cover's height, so the panel lines up with the cover
        // beside it.
        params.height = bookCoverView.getCoverHeight();
        // Top padding is zeroed on both panels, so the cover and the more text start at the same
        // top edge.
        bookView2.setPadding(bookView2.getPaddingLeft(), 0, bookView2.getPaddingRight(), bookView2.getPaddingBottom());
        moreView.setPadding(moreView.getPaddingLeft(), 0, moreView.getPaddingRight(), moreView.getPaddingBottom());


        // 封面底部间距需扣除阴影高度
        ViewGroup.MarginLayoutParams lpBook = (ViewGroup.MarginLayoutParams) bookCoverView.getLayoutParams();
        // At density 3, 28dp is 84px; with a 12px bottom shadow the margin would be 72px.
        lpBook.bottomMargin = Util.dipToPixel(28) - bookCoverView.getShadowHeightBottom();


        View tvMore = blankLayout.findViewById(R.id.bookshelf_main_blank_desc);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tvMore.getLayoutParams();
        // The empty-state text sits at 30% of the cover height; for an 800px cover that is 240px.
        marginLayoutParams.topMargin = (int) (bookCoverView.getCoverHeight() * 0.3);

        ViewGroup.MarginLayoutParams jumpLp = (ViewGroup.MarginLayoutParams) blankJumpButton.getLayoutParams();
        // 80% of the cover height minus 8dp; for an 800px cover at density 3, 640 - 24 = 616px.
        int jumpMarginTop = (int) (bookCoverView.getCoverHeight() * 0.8) - Util.dipToPixel(8);
        jumpLp.topMargin = jumpMarginTop;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        // Message 920042 reloads shelf data and 920033 shows the guide menu. Because of the
        // short-circuit OR, the super handler is only asked about messages not handled here.
        switch (msg.what) {
            case 920042:
                refreshShelfData();
                result = true;
                break;
            case 920033:
                showMoreMenu();
                result = true;
                break;
            default:
                break;
        }
        return result || super.handleMessage(msg);
    }

    @Override
    @VersionCode(10500)
    public void onShelfCountChanged() {
        // Only switches the tag between 1 and 0 from isOnline; the deleted tag 3 set in
        // refreshCover is not reapplied here.
        if (currentBookItem != null) {
            bookCoverView.setRTTag(currentBookItem.isOnline ? 1 : 0);
        }
    }

    /**
     * 与当前书籍的 md5 一致时，刷新封面状态
     *
     * @param downLoadBookPath downLoadBookPath == md5
     */
    @Override
    public void onDownloadSuccess(String downLoadBookPath) {
        // The argument is compared with the book's md5, so empty values on either side are skipped
        // before comparing.
        if (StringUtil.isEmpty(downLoadBookPath)) {
            return;
        }
        if (currentBookItem != null && !TextUtils.isEmpty(currentBookItem.md5)) {
            if (currentBookItem.md5.equals(downLoadBookPath)) {
                BookUtils.refreshCoverState(currentBookItem, bookCoverView);
            }
        }
    }

    @Override
    public void onReadTimeItem(ShelfReadTimeItem readTimeItem) {
        super.onReadTimeItem(readTimeItem);
        // Any exception from updating the views is logged instead of thrown. A null item hides the
        // module but keeps its space.
        try {
            if (readTimeItem == null) {
                readTimeLayout.setVisibility(View.INVISIBLE);
                return;
            }
            readTimeLayout.setVisibility(View.VISIBLE);
            // The percent is scaled to a fraction; for example 45 becomes 0.45.
            readTimeProgress.setProgress(readTimeItem.exchangeCoinsPercent / 100f);
            readTimeDescView.setText(readTimeItem.readTimeTips);
        } catch (Exception e) {
            LOG.E("阅读总时长 = ", e.toString());
        }
    }

    public BookShelfItem getBookItem() {
        return currentBookItem;
    }
}
