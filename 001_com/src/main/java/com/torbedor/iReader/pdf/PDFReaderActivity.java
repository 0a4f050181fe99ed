/*
 * Hosts the PDF reader, a fragment loaded from a plugin, in a container added to the window's
 * content view, and keeps the screen in portrait. onCreate prepares the window, then openPdfReader
 * builds the fragment, copies the file path and bookshelf id from the launching intent into its
 * arguments and starts it, or finishes if the fragment cannot be created or the file is missing.
 * Requests for the menu, focus loss, the end of the enter animation and the top or bottom views go
 * to the top fragment when it implements PDFReaderController. The arguments kept in fragmentArgs
 * later decide the recovery bundle.
 */
package com.torbedor.iReader.pdf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.page.PageRouter;
import app.reader.util.ActivityRecoverState;
import app.util.InfoBarMetrics;
import widget.ActivityContentView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;

/**
 * PDF阅读器activity
 */
public class PDFReaderActivity extends ActivityBase {
    /**
     * Combined with the plugin id to build the plugin URL that PageRouter turns into the reader
     * fragment.
     */
    public static final String PDF_FRAGMENT_NAME = "PDFReaderFragment";
    /**
     * Serves as the key both for the launching intent's extra and for the fragment argument, as
     * does KEY_BOOKSHELF_ID.
     */
    public static String KEY_FILE_PATH = "FilePath";
    public static String KEY_BOOKSHELF_ID = "BookshelfID";

    public int pendingCode;
    /**
     * Arguments handed to the reader fragment; filled in openPdfReader and read back by
     * getZYRecoverData for the bookshelf id.
     */
    public Bundle fragmentArgs;
    public ViewGroup rootView;
    public BaseFragment readerFragment;
    public FrameLayout fragmentContainer;

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Every requested orientation is replaced by portrait, and an exception from the platform
        // call is swallowed.
        try {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window setup runs before super.onCreate; when the read config hides the system bar, the
        // force-not-fullscreen flag is cleared so that the fullscreen flag can apply.
        InfoBarMetrics.setupWindow(getWindow());
        restScreenOn();
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setGuestureEnable(false);
        super.onCreate(savedInstanceState);
        openPdfReader();
    }

    private void openPdfReader() {
        rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

        fragmentContainer = new ActivityContentView(this);
        // A null fragment means the plugin fragment could not be created, and the activity
        // finishes before anything is added.
        readerFragment = PageRouter.createFragment(
                PluginUtil.makePluginUrl("pluginweb_pub_pdf", PDF_FRAGMENT_NAME), fragmentArgs);

        if (readerFragment == null) { // 加载plugin失败
            finish();
            return;
        }

        fragmentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        String path = intent.getStringExtra(KEY_FILE_PATH);// 文件路径
        // A missing bookshelf id defaults to -1, which getZYRecoverData treats as no book.
        long bookID = intent.getLongExtra(KEY_BOOKSHELF_ID, -1);// 书籍ID

        // Keeps any arguments the fragment already has and adds the path and id to them, or starts
        // from an empty bundle.
        fragmentArgs = readerFragment.getArguments();
        if (fragmentArgs == null) {
            fragmentArgs = new Bundle();
        }

        fragmentArgs.putString(KEY_FILE_PATH, path);
        fragmentArgs.putLong(KEY_BOOKSHELF_ID, bookID);

        // The container is added before the file check, so it is in place even when the activity
        // then finishes.
        rootView.addView(fragmentContainer);

        // The fragment starts only if the path exists; otherwise a failure toast is shown and the
        // activity finishes.
        if (FILE.isExist(path)) {
            readerFragment.setArguments(fragmentArgs);
            getCoverFragmentManager().startFragment(readerFragment, fragmentContainer);
        } else {
            PluginRely.showToast(R.string.open_book_fail);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        restScreenOn();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first event of a touch gesture calls restScreenOn, whereas dispatchKeyEvent
        // does so for every key event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one placeholder item so the options menu is not empty; opening it is handled in
        // onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Forwards only when the top fragment is a PDFReaderController, and returns false whatever
        // the fragment does.
        if (getCoverFragmentManager() != null) {
            BaseFragment pdfFragment = (BaseFragment) getCoverFragmentManager()
                    .getTopFragment();
            if (pdfFragment instanceof PDFReaderController) {
                ((PDFReaderController) pdfFragment).onMenuOpened(featureId, menu);
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String LOG = "hasFocus:" + hasFocus;
        BaseFragment pdfFragment = (BaseFragment) getCoverFragmentManager().getTopFragment();
        if (pdfFragment instanceof PDFReaderController) {
            // Only the loss of focus is forwarded; regaining focus is not passed on.
            if (!hasFocus) {
                ((PDFReaderController) pdfFragment).onWindowFocusChanged(hasFocus);
            }
        }
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Null when there is no cover fragment manager or the top fragment is not a
        // PDFReaderController; getTopView follows the same rule.
        if (getCoverFragmentManager() != null) {
            BaseFragment pdfFragment = (BaseFragment) getCoverFragmentManager()
                    .getTopFragment();
            if (pdfFragment instanceof PDFReaderController) {
                return ((PDFReaderController) pdfFragment).getBottomView();
            }
        }
        return null;
    }

    @Override
    public ArrayList<View> getTopView() {
        if (getCoverFragmentManager() != null) {
            BaseFragment pdfFragment = (BaseFragment) getCoverFragmentManager()
                    .getTopFragment();
            if (pdfFragment instanceof PDFReaderController) {
                return ((PDFReaderController) pdfFragment).getTopView();
            }
        }
        return null;
    }

    @Override
    public boolean isReadingPage() {
        return false;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish, so every finish in this class, including
        // the failure paths in openPdfReader, leaves with it.
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Forwarded only when the top fragment implements PDFReaderController.
        BaseFragment pdfFragment = (BaseFragment) getCoverFragmentManager().getTopFragment();
        if (pdfFragment instanceof PDFReaderController) {
            ((PDFReaderController) pdfFragment).onEnterAnimationComplete();
        }
    }

    @Override
    public Bundle getZYRecoverData() {
        // A recovery bundle is built only for a bookshelf id of 0 or more; with no arguments or
        // the default -1, the base class decides.
        long bookId = -1;
        if (fragmentArgs != null) {
            bookId = fragmentArgs.getLong(KEY_BOOKSHELF_ID, -1);
        }
        if (bookId >= 0) {
            return ActivityRecoverState.createRecoverBundle(bookId);
        }

        return super.getZYRecoverData();
    }

    @Override
    public void onBackPressed() {
        // An IllegalStateException from the base back handling is printed and swallowed.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
