package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.ReadFooterFontLayout;
import com.torbedor.iReader.ui.view.ReadFooterSettingLayout;
import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 25: the reading look: font size and page-turn effect, saved and applied to the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadingLookTest {

    private BookBrowserFragment fragment;
    private LayoutCore core;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        File book = writeTxt("Look.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        fragment = reader.get().bookBrowserFragment;
        core = fragment.layoutCore;
    }

    @Test
    public void largestFontIsSavedAndTheBookIsLaidOutAgain() throws Exception {
        int pagesBefore = core.getBookPageCount();
        float sizeBefore = core.mEngine.paint.getTextSize();
        ReadFooterSettingLayout setting = openSettings();
        ReadFooterFontLayout font = setting.fontLayout;
        View bar = font.seekBar;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);

        int size = font.fontSize;
        assertTrue(size > sizeBefore);
        assertEquals(size, core.mEngine.paint.getTextSize(), 0f);
        float inches = Util.pixelToIn(APP.getAppContext(), size);
        assertEquals(inches, ConfigMgr.getInstance().getReadConfig().mFontSize, 0f);
        assertEquals(inches, APP.getAppContext().getSharedPreferences(Config_Read.DEFAULT_FILE, Context.MODE_PRIVATE).getFloat("FontSize", 0f), 0f);
        waitFor(() -> core.isDividePageFinished());
        assertTrue(core.getBookPageCount() > pagesBefore);
    }

    @Test
    public void pageTurnItemOpensTheEffectChoiceAndTheChoiceReachesTheEngine() throws Exception {
        ReadFooterSettingLayout setting = openSettings();
        click(setting.findViewById(R.id.page_turn));
        assertTrue(fragment.getWindowControl().isShowing(900000018));
        View window = (View) fragment.getWindowControl().getWindow(900000018);
        click(window.findViewById(R.id.page_turn_fugai));
        int cover = Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value));
        assertEquals(cover, ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
        click(window.findViewById(R.id.page_turn_close));
        assertEquals(cover, core.getcurrentEffectMode());
    }

    private ReadFooterSettingLayout openSettings() {
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        click(BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.tabLayout.getChildAt(1));
        shadowIdleFor(400);
        return BookBrowserFragment.getReadMenuBar(fragment).mFooterMenuLayout.settingLayout;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowIdle();
    }
}
