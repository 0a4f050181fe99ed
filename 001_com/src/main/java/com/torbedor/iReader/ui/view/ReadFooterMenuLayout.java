/*
 * Assembles the reading screen's bottom menu: a row of equal-width icon tabs plus the progress,
 * restored-position and settings panels from one inflated layout. A tab click either slides the
 * settings panel up (the item with mId 21) or is passed to the IWindowMenu. The setters forward
 * listeners to the child panels. Position updates flow to the restored-position panel, with
 * lastPosition and lastStateValue suppressing repeats. Call bindCore before setProgressListener,
 * because setProgressListener hands the progress panel the callback that bindCore stores.
 */
package com.torbedor.iReader.ui.view;

import app.reader.ReadCoverHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.reader.notes.BookSession;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowMenu;

import reader.listener.SizeChangeListener;
import reader.listener.StateListener;
import reader.listener.ReadSettingListener;
import reader.listener.FontChangeListener;
import reader.listener.ReadMenuListener;
import reader.listener.ViewScrollListener;

import app.history.PositionHistory;

import java.util.ArrayList;

public class ReadFooterMenuLayout extends FrameLayout {
    public final static int ANIM_DURATION = 300;
    public LayoutInflater inflater;
    /**
     * Rapid repeat taps are dropped. Each tab's MenuItem sits in its tag, set by
     * createMenuItemView. The item whose mId is 21 opens the settings panel here, and every other
     * item goes to menuWindow when one is set.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Util.inQuickClick()) {
                return;
            }
            MenuItem itemId = (MenuItem) v.getTag();
            if (itemId.mId == 21) {
                onTabSelected(v);
            } else {
                if (menuWindow != null){
                    menuWindow.onClickItem(itemId,v);
                }
            }
        }
    };
    public IWindowMenu menuWindow;
    public LinearLayout tabLayout;
    public ReadFooterProgressLayout progressLayout;
    public ReadFooterRestoredPositionLayout restoredLayout;
    public ReadFooterSettingLayout settingLayout;
    public StateListener restoreCallback;
    public BookSession menuStateProvider;
    public SystemBarTintManager systemBarManager;
    /**
     * Index of the last position update. It starts at -1, so the first update with any
     * non-negative index is never skipped as a repeat.
     */
    public int lastPosition = -1;
    /**
     * History size seen at the last restored-position update, so a new history entry forces a
     * refresh even at the same index.
     */
    public int lastStateValue;

    public ReadFooterMenuLayout(Context context) {
        this(context, null);
    }

    public ReadFooterMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void onTabSelected(final View v) {
        animateSettingIn();
        selectTab(v);
    }

    private void animateSettingIn() {
        // The panel stays invisible until the animator starts, so it first appears at the offset
        // start point; bringToFront puts it above its sibling panels.
        settingLayout.setVisibility(View.INVISIBLE);
        settingLayout.bringToFront();

        // The start offset is ten dp_22 units below the resting position; the panel slides up to
        // translation 0 over ANIM_DURATION ms.
        float y = 10* PluginRely.getDimen(R.dimen.dp_22);

        ObjectAnimator settingAnim = ObjectAnimator.ofFloat(settingLayout, "translationY", y, 0);
        settingAnim.setDuration(ANIM_DURATION);
        settingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                settingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panels underneath are hidden only after the slide ends, so they stay visible
                // behind the panel while it moves.
                progressLayout.setVisibility(INVISIBLE);
                restoredLayout.setVisibility(INVISIBLE);
            }
        });
        settingAnim.start();
    }

    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.layout_read_menu_item, null);
        ImageView icon = (ImageView) itemLayout.findViewById(R.id.menu_item_image);
        icon.setImageResource(item.mImageId);
        itemLayout.setTag(item);
        // Visibility comes from the menu item, so an entry can be present in the row but hidden.
        itemLayout.setVisibility(item.mVISIBLE);
        return itemLayout;
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.read_footer_menu_layout, this);

        restoredLayout = (ReadFooterRestoredPositionLayout) findViewById(R.id.read_restored_layout);
        progressLayout = (ReadFooterProgressLayout) findViewById(R.id.read_progress_layout);
        settingLayout = (ReadFooterSettingLayout) findViewById(R.id.read_setting_layout);
        tabLayout = (LinearLayout) findViewById(R.id.footer_tab_layout);
        // When the progress panel reports a chapter change, the restored-position panel is
        // refreshed as a page-seek update that does not ignore history.
        progressLayout.setChapterCallback(new SizeChangeListener() {
            @Override
            public void onSizeChanged(int index, int chapSize) {

                restoredLayout.updateProgress(false, index, chapSize, true);
            }
        });

        initMenuItems();
    }

    private void selectTab(View view) {
        int size = tabLayout.getChildCount();
        for (int index = 0; index < size; index++) {
            View v = tabLayout.getChildAt(index);
            // Only the clicked tab ends up selected; all others are cleared.
            v.setSelected(v == view);
        }
    }

    private void initMenuItems() {
        ArrayList<MenuItem> items = IMenu.initReadFooterMenu();
        final int count = items.size();
        // One shared params object with zero width and weight 1 gives every tab an equal share of
        // the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        for (int index = 0; index < count; index++) {
            View item = createMenuItemView(items.get(index));
            // Each view id equals the tab's index in the row.
            item.setId(index);
            item.setOnClickListener(itemClickListener);
            tabLayout.addView(item, index, params);
        }
    }

    public ReadFooterFontLayout getFontLayout() {
        if (settingLayout != null) {
            return settingLayout.getFontLayout();
        }
        return null;
    }

    public ReadFooterProgressLayout getProgressLayout() {
        return progressLayout;
    }

    public ReadFooterSettingBottomLayout getBottomLayout() {
        if (settingLayout != null) {
            return settingLayout.getBottomLayout();
        }
        return null;
    }


    public ReadFooterSettingBrightLayout getBrightLayout() {
        if (settingLayout != null){
            return settingLayout.getBrightLayout();
        }
        return null;
    }

    public ReadFooterThemeAndFontLayout getThemeLayout() {
        if (settingLayout != null){
            return settingLayout.getThemeFontLayout();
        }
        return null;
    }

    public void updateProgress(int index, int chapCount) {

        // Updates are ignored while the restored-position panel is not visible, so lastPosition is
        // not changed either.
        if (restoredLayout.getVisibility()!= VISIBLE) return;
        // A repeat of the same index is skipped only when the book session reports a page count of
        // 1; otherwise the same index is pushed again.
        if (lastPosition == index && menuStateProvider != null && menuStateProvider.getPageCount() == 1) {
//            只更新一次
            return;
        }
        lastPosition = index;

        if (restoredLayout != null ) {
            restoredLayout.updateProgress( false, index, chapCount, true);
        }
    }

    public void setMenuStateProvider(BookSession listener) {
        menuStateProvider = listener;
    }

    public void setSettingListener(ReadSettingListener listener) {
        if (settingLayout != null) {
            settingLayout.setBrightChangeListener(listener);
        }
    }

    public void setProgressListener(ViewScrollListener listener) {
        if (progressLayout != null) {
            progressLayout.setPageSeekListener(listener);
            // restoreCallback is whatever bindCore last stored, or null if bindCore has not run
            // yet.
            progressLayout.setRestoredPositionListener(restoreCallback);
        }
    }

    public void setFontListener(FontChangeListener listener) {
        if (settingLayout != null) {
            if (settingLayout.getFontLayout() != null) {
                // The same listener goes to both the font row and the theme-and-font panel, so
                // either one can change the size.
                settingLayout.getFontLayout().setListener(listener);
            }
            if (settingLayout.getThemeFontLayout() != null) {
                settingLayout.getThemeFontLayout().setFontListener(listener);
            }
        }
    }

    public void setMenuWindow(IWindowMenu menu) {
        menuWindow = menu;
    }

    /**
     * isShown hides the tab bar and most settings rows and makes the settings background
     * transparent; clickTabPosition 2 also hides the brightness row, and 1 hides the font row. The
     * other branch restores every row and picks the night or day background from the general
     * config. settingLayout and all its rows must exist, because none is null-checked here.
     */
    public void setMenuShown(boolean isShown, int clickTabPosition) {
        if (isShown) {
            tabLayout.setVisibility(INVISIBLE);
            settingLayout.getThemeFontLayout().setVisibility(INVISIBLE);
            settingLayout.getBottomLayout().setVisibility(INVISIBLE);
            settingLayout.setBackgroundColor(PluginRely.getColor(R.color.transparent));
            if (clickTabPosition == 2){
                //点击了亮度
                settingLayout.getBrightLayout().setVisibility(INVISIBLE);
            }else if (clickTabPosition == 1) {
                //点击了字号
                settingLayout.getFontLayout().setVisibility(INVISIBLE);
            }
            settingLayout.getSettingLine().setVisibility(INVISIBLE);
            if (systemBarManager!=null) {
                // The system bar is turned off while the menu is shown and back on otherwise; the
                // second argument is true when brightness does not follow the system setting.
                SystemBarUtil.setSystemBarEnabled(systemBarManager, false, !ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys(), ReadCoverHelper.getMaskColor());
            }
        } else {
            tabLayout.setVisibility(VISIBLE);
            settingLayout.getThemeFontLayout().setVisibility(VISIBLE);
            settingLayout.getBottomLayout().setVisibility(VISIBLE);
            if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()){
                settingLayout.setBackgroundColor(PluginRely.getColor(R.color.nightReadLayout));
            } else {
                settingLayout.setBackgroundColor(PluginRely.getColor(R.color.read_menu_bg));
            }
            settingLayout.getBrightLayout().setVisibility(VISIBLE);
            settingLayout.getFontLayout().setVisibility(VISIBLE);
            settingLayout.getSettingLine().setVisibility(VISIBLE);
            if (systemBarManager!=null) {
                SystemBarUtil.setSystemBarEnabled(systemBarManager, true, !ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys(), ReadCoverHelper.getMaskColor());
            }
        }
    }

    public void bindCore(core Core, StateListener callback) {
        // Stored so that a later setProgressListener can pass it to the progress panel.
        restoreCallback = callback;
        if (restoredLayout != null){
            restoredLayout.bind(Core, callback);
        }
    }

    public void setSettingCallback(ReadMenuListener listener) {
        if (settingLayout != null) {
            settingLayout.setBottomMenuListener(listener);
        }
    }

    public void setSystemBarManager(SystemBarTintManager manager) {
        systemBarManager = manager;
    }

    public void updateRestoredPosition(boolean ignoredHistory, int index, int chapCount, boolean fromPageSeek) {

        if (restoredLayout.getVisibility()!= VISIBLE) return;
        // Besides the single-page repeat check used by updateProgress, a changed history size
        // forces the update through, so a newly recorded position refreshes the panel.
        if (lastPosition == index
                && menuStateProvider != null && menuStateProvider.getPageCount() == 1
                && lastStateValue == PositionHistory.getInstance().getHistorySize()) {
//            只更新一次
            return;
        }

        lastPosition = index;
        lastStateValue = PositionHistory.getInstance().getHistorySize();
        // When ignoredHistory is set, the progress panel restores its progress; otherwise it
        // applies its last index.
        if (ignoredHistory) {
            if (progressLayout != null) {
                progressLayout.restoreProgress();
            }
        } else {
            if (progressLayout != null) {
                progressLayout.applyLastIndex();
            }
        }
        if (restoredLayout != null) {
            restoredLayout.updateProgress(ignoredHistory, index, chapCount, fromPageSeek);
        }

    }

}
