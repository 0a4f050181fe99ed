/*
 * Abstract base for bookshelf fragments. It plays a book-cover opening animation in a full-window
 * overlay, reverses or clears that overlay when the reader returns with request code 4, and shows
 * a popup menu for importing, cloud sync, layout and progress display. openBook sets animating,
 * creates or re-shows the OpenBookView on the activity's decor view, and computes its start and
 * cover points. When the animation ends it hands the item to the presenter. onActivityResult then
 * runs finishOpenAnim or resetBookView, and resetBookView detaches the overlay on the main
 * handler. handleMessage maps download, refresh and progress-dialog message codes onto abstract
 * hooks that subclasses implement, alongside getShelfMode and initFirstPoint.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfReadTimeItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.SwitchView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.PopCustomDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import app.bookshelf.BookShelfItem;
import app.bookshelf.presenter.BookShelfBasePresenter;
import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookshelfSync;
import app.download.DownloadInfo2;
import app.jump.ShelfLayoutHelper;
import app.main.MainTabs;
import app.main.NpsDialogHelper;
import app.permission.PermissionUtils;
import event.EventTracker;

public abstract class AbsBookShelfFragment<P extends BookShelfBasePresenter> extends BaseFragment<P> {

    /**
     * Read from preferences and teenager mode in onCreate and flipped by the popup's one-book
     * switch; that switch always shows the inverse of this flag.
     */
    public boolean gridMode;

    /**
     * Filled from the "totalTimeSingleRead" extra in onActivityResult and handed to the NPS helper
     * each time resetBookView runs.
     */
    public int totalReadTime;

    public ProgressDialogHelper progressDialog;

    /**
     * Set in openBook and again before the closing animation; cleared 200 ms after the opening
     * animation ends, in resetBookView, or when onActivityResult throws. While true, openBook
     * returns at once and onBackPress consumes the back key.
     */
    public boolean animating = false;

    /**
     * Overlay created lazily by ensureBookView; firstPoint comes from the subclass's
     * initFirstPoint, and coverPoint is the cover's window position adjusted for shadow and status
     * bar.
     */
    public OpenBookView bookView;
    public Point        firstPoint;
    public Point        coverPoint;

    /**
     * Clearing the flag and the bitmap cache happens at once, but detaching the view and nulling
     * the field are posted to the main handler, so they run on a later loop pass rather than
     * inside the caller, which may be an animation-end callback.
     */
    private void resetBookView() {
        animating = false;
        if (bookView != null) {
            bookView.clearCache();
        }
        // NPS
        NpsDialogHelper.getInstance().onReadingTimeChanged(getContext(), totalReadTime);

        IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BookSHUtil.removeFromParent(bookView);
                bookView = null;
            }
        });
    }

    /**
     * Without a first point the overlay has no target for a closing animation, so it is reset
     * directly; otherwise endAnim plays and the reset waits for onAnimationEnd.
     */
    private void finishOpenAnim() {
        if (bookView == null)
            return;
        if (!bookView.isFirstPointSetted()) {
            resetBookView();
        } else {
            bookView.endAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resetBookView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * The first call adds a MATCH_PARENT overlay to the decor view so it covers the whole window;
     * later calls only make it visible again, since onStop and onActivityResult hide it as
     * INVISIBLE instead of removing it.
     */
    private void ensureBookView() {
        if (bookView == null) {
            bookView = new OpenBookView(APP.getAppContext());
            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(bookView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            if (bookView.getVisibility() != View.VISIBLE) {
                bookView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Despite the name, this only reports whether the shelf tab is current; the popup actions give
     * up when it is false.
     */
    private boolean isLoggedIn() {
        boolean shelfTab = MainTabs.isShelfTab();
        return shelfTab;
    }

    /**
     * @return getShelfMode() 返回值大于 1 时返回 true，否则返回 false
     */
    public boolean hasMultipleItems() {
        // BookShelfAllFragment returns 1, so this is false there; BookShelfFolderFragment returns
        // its folder id, or -1 before a presenter exists.
        return getShelfMode() > 1;
    }

    public boolean isAnimating2() {
        return animating;
    }

    public void openBook(final BookShelfItem item, final BookShelfCoverView bookShelfCover) {
        // A null item or cover, or an animation already in progress, makes this a no-op, which
        // blocks double-tap opens.
        if (item == null || bookShelfCover == null || animating) {
            return;
        }

        animating = true;
        ensureBookView();
        // A fresh Point is used on every open; when initFirstPoint returns false no first point is
        // set, and finishOpenAnim later skips the closing animation.
        firstPoint = new Point();
        if (initFirstPoint(firstPoint)) {
            bookView.setFirstPoint(firstPoint);
        }
        coverPoint = new Point();
        computeCoverLocation(bookShelfCover, coverPoint);

        // Only PDF books get the background flag, painted with the disabled-background color.
        bookView.bookCoverBackground(item.bookType == CONSTANT.BOOKTYPE_PDF ? true : false, PluginRely.getColor(R.color.common_disable_bg));
        // The cover bitmap, its size and its window position (coverPoint) start the animation;
        // nameKey and the book id, converted to a String, go along with them.
        bookView.startAnim(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((P) mPresenter).setBookOrientation(true, item);
                // The flag stays set for a further 200 ms after the presenter call, so taps and
                // back presses remain blocked for that time.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                }, 200);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }, bookShelfCover.getBitmapCover(), bookShelfCover.getCoverWidth(), bookShelfCover.getCoverHeight(), coverPoint.x, coverPoint.y, item.nameKey, item.bookId + "");
    }

    /**
     * 弹出书架菜单
     * 
     * @param shouldShowOneBook 为 true 时隐藏 layout_one_book 选项及分隔线
     */
    public void showShelfPopup(boolean shouldShowOneBook) {
        // The popup sits 10 dp in from the side and at title-bar height minus 16 dp; for example,
        // a 144 px title bar and 48 px for dp_16 give a y delta of 96 px.
        int heightTitleBar = getActivity().getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        int dimen16 = PluginRely.getDimen(R.dimen.dp_16);
        int dimen10 = PluginRely.getDimen(R.dimen.dp_10);

        final PopCustomDialogHelper dialogHelper = new PopCustomDialogHelper(getActivity());
        dialogHelper.setContentView(getActivity().getLayoutInflater().inflate(R.layout.pop_shelf_dialog_list, null)).setXDelta(dimen10).setYDelta(heightTitleBar - dimen16).show();

        View rootView = dialogHelper.getRootView();
        View localBook = rootView.findViewById(R.id.layout_local_book);
        View syncCloud = rootView.findViewById(R.id.layout_sync_cloud);
        View oneBookLayer = rootView.findViewById(R.id.layout_one_book);
        final SwitchView oneBook = (SwitchView) rootView.findViewById(R.id.switch_one_book);
        final SwitchView percentage = (SwitchView) rootView.findViewById(R.id.switch_percentage);
        View percentageLayer = rootView.findViewById(R.id.layout_percentage);
        View shelfLine = rootView.findViewById(R.id.pop_shelf_line);

        if (shouldShowOneBook) {
            oneBookLayer.setVisibility(View.GONE);
            shelfLine.setVisibility(View.GONE);
        } else {
            oneBookLayer.setVisibility(View.VISIBLE);
            shelfLine.setVisibility(View.VISIBLE);
        }

        // 书架的样式
        oneBook.setChecked(!gridMode);
        percentage.setChecked(BookShelfManager.getInstance().showProgress);
        localBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the click when Util.inQuickClick() returns true; the dialog closes before
                // the tab check, so it closes even when nothing else happens.
                if (Util.inQuickClick())
                    return;
                dialogHelper.dismiss();
                if (!isLoggedIn()) {
                    return;
                }
                boolean isGranted = true;
                // From Android 11 (API 30), import requires all-files access; below that,
                // isGranted stays true and no check runs.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // 如果没有文件管理权限
                    if (!PermissionUtils.isExternalStorageManager()) {
                        isGranted = false;
                    }
                }
                if (isGranted) {
                    final String url = PluginUtil.makePluginUrl("pluginweb_pub_bookstore3", "LocalBookFragment");
                    PluginRely.startActivityOrFragment(getActivity(), url, null);

                } else {
                    // 授予文件访问权限
                    PermissionUtils.showSettingsGuide(getString(R.string.tip_msg_permission_text), new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            // The "package:" URI points the all-files-access settings screen at
                            // this app.
                            intent.setData(Uri.parse("package:" + APP.getPackageName()));
                            startActivity(intent);
                        }

                    }, null);
                }
                // Tracked whether or not access was granted, but only when the shelf tab check
                // passed.
                EventTracker.track(getEventPageUrl(), null, "import_books", "导入书籍");
            }
        });

        syncCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick())
                    return;
                dialogHelper.dismiss();

                // On the first use, a tip dialog is shown and the flag is stored right away,
                // whatever the user picks; sync runs only if the dialog reports 11. Later uses
                // schedule the sync directly.
                if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
                    APP.showDialog(APP.getString(R.string.setting_shelf_data_restore), APP.getString(R.string.bookshelf_sync_restore_content), R.array.shelf_sync_tip, new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == 11) {
                                BookshelfSync.scheduleSync(false);
                            }
                        }
                    }, null);
                    SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                } else {
                    BookshelfSync.scheduleSync(false);
                }
            }
        });

        oneBookLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoggedIn()) {
                    dialogHelper.dismiss();
                    return;
                }

                // gridMode is flipped in memory only; message 920043 goes to the fragment's
                // handler, and the switch in this class's handleMessage has no case for it.
                gridMode = !gridMode;
                oneBook.setChecked(!gridMode);

                if (!oneBook.isChecked()) {
                    EventTracker.track(getEventPageUrl(), null, "gongge_mode", "宫格模式");
                } else {
                    EventTracker.track(getEventPageUrl(), null, "big_picture_mode", "大图模式");
                }

                getHandler().sendEmptyMessage(920043);
                dialogHelper.dismiss();
            }
        });

        percentageLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoggedIn()) {
                    dialogHelper.dismiss();
                    return;
                }
                // The preference receives the negation of the manager's current showProgress, and
                // the switch shows that same negation; refreshBooks then runs, and
                // notifyDataSetChanged redraws the shelf.
                SPHelperTemp.getInstance().setBoolean("KEY_SHELF_SHOW_PROGRESS", !BookShelfManager.getInstance().showProgress);
                percentage.setChecked(!BookShelfManager.getInstance().showProgress);
                if (percentage.isChecked()) {
                    EventTracker.track(getEventPageUrl(), null, "reading_progress_on", "显示阅读进度");
                } else {
                    EventTracker.track(getEventPageUrl(), null, "reading_progress_off", "隐藏阅读进度");
                }
                BookShelfManager.getInstance().refreshBooks();
                notifyDataSetChanged();
                dialogHelper.dismiss();
            }
        });

        Util.inQuickClick();
    }

    /**
     * 通知数据集合刷新
     */
    public abstract void notifyDataSetChanged();

    @VersionCode(10500)
    public abstract void onShelfCountChanged();

    public abstract void onDownloadSuccess(String filePath);

    /**
     * 初始化打开书籍的起始位置
     */
    public abstract boolean initFirstPoint(Point firstPoint);

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();
        addToolbarItems();
    }

    /**
     * Called from onActivityResult when the reader returns "openBookOrderKeep"; this default does
     * nothing.
     */
    public void onBookOpenFinished() {

    }

    /**
     * Returns true for the codes listed here and hands any other code to super. 121 carries a
     * serialized DownloadInfo2 under "downloadInfo"; 122 and 124 carry the path as a String in
     * obj; 116 fires onShelfCountChanged only for a positive Integer count; 123 and 204 are
     * consumed with no action.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean message = true;
        switch (msg.what) {
            case 121: {
                DownloadInfo2 info = (DownloadInfo2) msg.getData().getSerializable("downloadInfo");
                if (info != null) {
                    onDownloadSuccess(info.filePath);
                }
                break;
            }
            case 122:
            case 124: {
                Object obj = msg.obj;
                if (obj != null && obj instanceof String) {
                    String url = String.valueOf(obj);
                    onDownloadSuccess(url);
                }
                break;
            }
            case 920027:
                refreshShelfData();
                break;
            case 201:
                // 201 and 202 pair up: 201 shows the remove-all progress dialog, and 202 dismisses
                // it and reloads the shelf.
                getProgressDialog().showDialog(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                break;
            case 202:
                getProgressDialog().dismissDialog();
                refreshShelfData();
                break;
            case 10110:
            case 10111:
                refreshShelfData();
                break;
            case 116:
                Object msgObj = msg.obj;
                if (msgObj != null && msgObj instanceof Integer) {
                    int count = ((Integer) msgObj).intValue();
                    if (count > 0) {
                        onShelfCountChanged();
                    }
                }
                break;
            case 123:
            case 204:
                break;
            default:
                message = false;
                break;
        }
        return message || super.handleMessage(msg);
    }

    public abstract void addToolbarItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShelfLayoutHelper.setLayoutEnabled(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The overlay is hidden for any request code, not only the book-open one.
            if (bookView != null && bookView.getVisibility() == View.VISIBLE) {
                bookView.clearAnimation();
                bookView.setVisibility(View.INVISIBLE);
            }

            // Only request code 4 with a live overlay continues; "disableCloseAnim" makes the
            // cleanup immediate.
            if (requestCode == 4 && bookView != null) {
                boolean immediate = data != null && data.getBooleanExtra("disableCloseAnim", false);

                // Read time and the open-failure code are taken only when the shelf tab is
                // current; an "OpenFailCode" of 4 makes the presenter show "OpenFailMessage".
                if (data != null && MainTabs.isShelfTab()) {
                    totalReadTime = data.getIntExtra("totalTimeSingleRead", 0);
                    final int errorCode = data.getIntExtra("OpenFailCode", -1);
                    if (errorCode == 4) {
                        ((P) mPresenter).showOpenFailDialog(data.getStringExtra("OpenFailMessage"));
                    }
                }

                // The closing animation plays only when it is not disabled, the shelf tab is
                // current and the app is not in multi-window mode; any other case resets the
                // overlay at once.
                if (!immediate && MainTabs.isShelfTab() && !APP.isInMultiWindowMode) {
                    animating = true;
                    if (data != null && data.getBooleanExtra("openBookOrderKeep", false)) {
                        // With "openBookOrderKeep", the closing animation aims at the cover
                        // position that was recorded when the book opened.
                        bookView.setFirstPoint(coverPoint);
                        onBookOpenFinished();
                    }
                    finishOpenAnim();
                } else {
                    resetBookView();
                }
            }
        } catch (Exception e) {
            // A failure only clears the flag; super.onActivityResult still runs below.
            animating = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grid mode is on when KEY_SHELF_ALL_BOOK is set (default CONSTANT.SHELF_SHOW_ALL) or
        // teenager mode is active.
        gridMode = SPHelperTemp.getInstance().getBoolean("KEY_SHELF_ALL_BOOK", CONSTANT.SHELF_SHOW_ALL) || TeenagerModeManager.getInstance().isTeenagerMode();
        BookShelfManager.getInstance().refreshBooks();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The overlay is hidden, not removed, so a later openBook reuses it through
        // ensureBookView.
        if (bookView != null) {
            bookView.clearAnimation();
            bookView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshShelfData();
    }

    @Override
    public boolean onBackPress() {
        // Consumes back presses while an open or close animation runs.
        return animating;
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    public abstract int getShelfMode();

    public void refreshShelfData() {
        // Only when the manager reports a reload is needed does it reload, redraw and upload the
        // local shelf; otherwise nothing happens.
        if (BookShelfManager.getInstance().isNeedsReload()) {
            BookShelfManager.getInstance().reloadIfNeeded();
            notifyDataSetChanged();
            BookshelfSync.uploadLocalBookshelf();
        }
    }

    public void onReadTimeItem(ShelfReadTimeItem item) {

    }

    /**
     * A null view or point leaves the point unchanged. Worked example: a cover at window (100,
     * 400) with shadow top 6, shadow width 4 and a non-transparent 60 px status bar gives y = 400
     * + 6 − 60 = 346 and x = 104.
     */
    public void computeCoverLocation(BookShelfCoverView coverView, Point point) {
        int[] location = new int[2];
        if (coverView == null || point == null) {
            return;
        }
        coverView.getLocationInWindow(location);
        int statusBarHeight = ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? 0 : Util.getStatusBarHeight();
        point.y = location[1] + coverView.getShadowHeightTop2() - statusBarHeight;
        point.x = location[0] + coverView.getShadowWidth();
    }

    /**
     * Builds a FrameLayout padded by CONSTANT.DP_8 on every side that stacks the calendar icon and
     * a centered 12 sp text with the presenter's day of month, so the number draws over the icon.
     */
    public View createAddButton(View.OnClickListener listener) {
        FrameLayout addButton = new FrameLayout(getActivity());
        int paddingSize = CONSTANT.DP_8;
        addButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        addButton.setOnClickListener(listener);

        ImageView logo = new ImageView(getActivity());
        logo.setImageDrawable(Util.getSelectorDrawable(R.drawable.calendar_enter));
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addButton.addView(logo);

        TextView dayText = new TextView(getActivity());
        dayText.setTextSize(12);
        dayText.setTextColor(APP.getResources().getColor(R.color.common_text_secondary));
        if (PluginRely.getTypefaceNumber() != null) {
            dayText.setTypeface(PluginRely.getTypefaceNumber());
        }
        dayText.setText(String.valueOf(((P) mPresenter).getCurrentDayOfMonth()));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        dayText.setLayoutParams(layoutParams);
        addButton.addView(dayText);

        return addButton;
    }

    public ProgressDialogHelper getProgressDialog() {
        // Created lazily on first use and reused afterwards, so dialogs 201 and 202 act on the
        // same helper.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogHelper(getActivity());
        }
        return progressDialog;
    }
}
