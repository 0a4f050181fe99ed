package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.NightButton;
import com.torbedor.iReader.View.box.NightFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.read.ui.chap.AdapterAllFont;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.ReadFooterFontLayout;
import com.torbedor.iReader.ui.view.ReadFooterSettingLayout;
import com.vellelor.iReaderFree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.reader.util.FontManager;
import font.FontNameCodec;
import testsupport.TestServer;

/**
 * The reading look: font size, page-turn effect, font and theme, saved and applied to the
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadingLookTest {

    @Rule
    public final TestServer server = new TestServer();

    private BookBrowserFragment fragment;
    private LayoutCore core;
    private final List<String> installedFonts = new ArrayList<>();

    @Before
    public void setUp() {
        prepareDevice();
    }

    private void open(String name) throws Exception {
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(writeTxt(name, 3, 30)));
        fragment = reader.get().bookBrowserFragment;
        core = fragment.layoutCore;
    }

    @Test
    public void largestFontIsSavedAndTheBookIsLaidOutAgain() throws Exception {
        open("Look.txt");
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
        open("Turn.txt");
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

    @Test
    public void fontButtonOpensTheFontListWhichSwitchesBetweenTheBuiltInAndADownloadedFont() throws Exception {
        open("Fonts.txt");
        // The font folder as the app leaves it: the built-in font its first start copies from the
        // assets, and a font downloaded from the store's list, each known by its name.
        String builtIn = installFont("FZYouH.ttf", "FZYouH.ttf");
        String downloaded = installFont("Noto Serif.ttf", "NotoSerif.ttf");

        click(openSettings().themeFontLayout.changeFontView);
        assertTrue(fragment.getWindowControl().isShowing(900000011));
        RecyclerView list = fragment.allFontWindow.mRecyclerView;
        AdapterAllFont.AllFontHolder builtInRow = fontRow(list, builtIn);
        AdapterAllFont.AllFontHolder downloadedRow = fontRow(list, downloaded);
        assertNotNull(fontRow(list, ""));
        assertEquals(View.VISIBLE, builtInRow.nameImage.getVisibility());

        click(downloadedRow.itemView);
        assertEquals(downloadedRow.fontItem.name, ConfigMgr.getInstance().getReadConfig().mFontFamily);
        assertEquals(downloadedRow.fontItem.name, core.mFontFamily);
        click(builtInRow.itemView);
        assertEquals(builtInRow.fontItem.name, ConfigMgr.getInstance().getReadConfig().mFontFamily);
        assertEquals(builtInRow.fontItem.name, core.mFontFamily);
    }

    @Test
    public void themeRowOffersTheShippedThemesAndTheNightTheme() throws Exception {
        // The first start puts the themes where the reader reads them.
        prepareStartedApp();
        open("Themes.txt");
        ViewGroup row = openSettings().themeFontLayout.themeContainer;
        assertEquals(4, row.getChildCount());

        click(themeCircle(row, "theme_bg_yejian7"));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
        click(themeCircle(row, "theme_read_yellow"));
        waitFor(() -> "theme_read_yellow".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme));
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
        assertEquals(0xFFF6EFD9, core.mBgColor);
        click(themeCircle(row, "theme_read_white"));
        waitFor(() -> "theme_read_white".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme));
        assertEquals(0xFFEFD6C0, core.mBgColor);
    }

    @Test
    public void layoutStoredForTheOpenMenuGoesBackToItsDayBackgroundWhenADayThemeIsChosen() throws Exception {
        prepareStartedApp();
        open("Stored.txt");
        ViewGroup row = openSettings().themeFontLayout.themeContainer;
        click(themeCircle(row, "theme_bg_yejian7"));
        // A layout that asks to be stored for the open window, not registered for good.
        AttributeSet stored = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#ffffffff")
                .addAttribute(R.attr.nvNeedStore, "true")
                .addAttribute(R.attr.nvNightBackground, "#ff112233").build();
        NightFrameLayout layout = new NightFrameLayout(fragment.getActivity(), stored);
        NightButton button = new NightButton(fragment.getActivity(), stored);
        assertEquals(0xFF112233, ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) button.getBackground()).getColor());

        click(themeCircle(row, "theme_read_yellow"));
        waitFor(() -> "theme_read_yellow".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) button.getBackground()).getColor());
    }

    private String installFont(String asset, String file) throws Exception {
        String path = PATH.getFontDir() + file;
        FILE.copy(APP.getAppContext().getAssets().open(asset), path);
        String name = new FontNameCodec().readFontName(path);
        FontManager.getInstance().putFontOfType(name, path, 0);
        installedFonts.add(name);
        return path;
    }

    /** The fonts of this test are forgotten again (the manager outlives the test). */
    @After
    public void tearDown() {
        for (String name : installedFonts) {
            FontManager.getInstance().primaryFonts.remove(name);
        }
    }

    private static View themeCircle(ViewGroup row, String file) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (file.equals(((Config_Read_Summary) row.getChildAt(i).getTag()).file)) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError("no circle of " + file);
    }

    /** The row of the font list whose font file is path ("" for the system font). */
    private static AdapterAllFont.AllFontHolder fontRow(RecyclerView list, String path) {
        for (int i = 0; i < list.getChildCount(); i++) {
            AdapterAllFont.AllFontHolder holder = (AdapterAllFont.AllFontHolder) list.getChildViewHolder(list.getChildAt(i));
            if (path.equals(holder.fontItem.progress.filePath)) {
                return holder;
            }
        }
        throw new AssertionError("no row of " + path);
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
