/*
 * Runs the app's main tab bar and hosts one child fragment per tab without a FragmentManager: it
 * creates each tab's fragment, injects its parent, host and view fields by reflection, and calls
 * the lifecycle callbacks itself. The tabEntries array, indexed by tab position, holds each
 * created fragment and its last saved Bundle. The static MainTabs.currentTab is the shared index
 * of the shown tab. onCreateView builds the tab views, picks a start tab and calls selectTab,
 * which goes through switchTab, hideCurrentTab and getOrCreateFragment; the other visible tabs are
 * then preloaded a second later. Lifecycle events, results, back presses, event names and even
 * getHandler are passed to the current tab's fragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentHostCallback;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import app.bookshelf2.BookShelfManager;
import app.main.MainTabs;
import app.presenter.MainTabPresenter;
import app.reader.panel.ReadBubble;
import app.voice3.VoicePlayer;

import widget.ActivityContentView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import hotfix.HotfixManager;

import event.EventTracker;

import guide.GuideManager;

public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    /**
     * Preference key under which switchTab stores the last shown tab index and from which
     * getInitialPosition reads it.
     */
    public static final String TAB_POSITION_KEY = "SP_MAIN_TAB";
    /**
     * Bundle key in onSaveInstanceState for the focused tab index.
     */
    public static final String TAB_FOCUS_KEY = "tabFocus";

    public static final String DISCOVERY_GUIDE_RED_POINT_KEY = "discovery_guide_red_point";

    public NightAnimateMainTabFrameLayout tabLayout;
    public ReadBubble tabHelper;
    /**
     * One slot per tab position; a slot stays null until that tab's fragment is built, and is set
     * back to null by destroyTab or replaceFragment.
     */
    public TabEntry[] tabEntries = new TabEntry[MainTabs.TAB_COUNT];
    /**
     * True between onResume and onPause; it keeps the child's onResume/onPause from being sent
     * twice and makes tab clicks do nothing while paused.
     */
    public boolean resumed;

    /**
     * Last tab index passed to switchTab, kept even when the switch is dropped because the tab is
     * hidden.
     */
    public int selectedIndex;

    public View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are ignored while paused, when Util.inQuickClick(100) reports a repeat, and
            // while the shelf fragment is animating.
            if (!resumed) return;

            if (Util.inQuickClick(100)) return;

            if (MainTabs.isShelfTab() && getCurrentEntry() != null &&
                    getCurrentEntry().fragment instanceof BookShelfFragment) {
                BookShelfFragment fragment = (BookShelfFragment) getCurrentEntry().fragment;
                if (fragment.isAnimating2()) return;
            }

            // The tag is the tab type set in addTabViews, and it is used directly as the tab
            // index.
            int index = (int) v.getTag();
            if (index != MainTabs.currentTab) {
                // getHandler returns the current tab's handler, so this message goes to the old
                // tab and the one after selectTab goes to the new tab; moving selectTab would send
                // both to the same fragment.
                getHandler().sendEmptyMessage(920045);
                selectTab(index);
                getHandler().sendEmptyMessage(920047);
                trackTabClick(index);
            } else {
                // A click on the already-shown tab only sends this message and does not switch.
                getHandler().sendEmptyMessage(910030);
            }

            updateRedPoint();
        }
    };

    public MainTabFragment() {
        setPresenter(new MainTabPresenter(this));
    }

    private void addTabViews(NightAnimateMainTabFrameLayout layout) {
        List<MainTabs.TabItem> tabs = MainTabs.buildTabs();
        for (int i = 0, count = tabs.size(); i < count; i++) {
            MainTabs.TabItem tabItem = tabs.get(i);
            // TabItem.visible is true when the presenter reports the tab as not enabled, and such
            // a tab is then set to GONE; setTabVisible keeps the same convention.
            tabItem.visible = !mPresenter.isTabEnabled(tabItem.tabType);
            MainTabItemView tabView = new MainTabItemView(getActivity(), tabItem.tabType);
            tabView.setTopIconResId(tabItem.iconNormal, tabItem.iconSelected);
            tabView.setBottomText(getResources().getString(tabItem.titleRes));
            // The tab type becomes the tag that the click listener reads back as the index.
            tabView.setTag(tabItem.tabType);
            tabView.setVisibility(tabItem.visible ? View.GONE : View.VISIBLE);
            tabView.setOnClickListener(tabClickListener);
            layout.addTabView(tabView);
            // Runs after addTabView so that the view at position i exists; each tab starts
            // unselected until switchTab marks one.
            setTabSelected(i, false);
            addThemeView(tabView);
        }
    }

    /**
     * 延迟1秒预加载各个可见tab的Fragment
     */
    private void preloadFragments(final Bundle inState) {
        // Runs 1000 ms after the call. It builds fragments only for tabs that are visible and have
        // no fragment yet, so the shown tab and hidden tabs are skipped.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tabEntries.length; i++) {
                    if ((tabEntries[i] != null && tabEntries[i].fragment != null) ||
                            !isTabVisible(i)) {
                        continue;
                    }

                    TabEntry entry = new TabEntry();
                    BaseFragment fragment = MainTabs.createFragment(i);
                    Handler handler;
                    fragment.setCoverFragmentManager(getCoverFragmentManager());
                    // The child gets the same reflective setup as in getOrCreateFragment, so it
                    // behaves as if attached to this fragment without a FragmentManager.
                    Util.setField(fragment, "mParentFragment", MainTabFragment.this);
                    if (getActivity() instanceof ActivityBase) {
                        handler = ((ActivityBase) getActivity()).getHandler();
                    } else {
                        handler = getHandler();
                    }
                    if (handler == null) {
                        // If neither the activity nor this fragment provides a handler, the host
                        // callback falls back to one on the main looper.
                        handler = new Handler(Looper.getMainLooper());
                    }
                    Util.setField(fragment, "mHost", new FragmentHostCallback(getContext(), handler,
                                    0) {
                        @Override
                        public Object onGetHost() {
                            return null;
                        }
                    });
                    fragment.onAttach(getActivity());
                    fragment.onCreate(inState);
                    View view =
                            fragment.onCreateView(fragment.getLayoutInflater(), tabLayout, inState);
                    // A view that already has a parent is kept; otherwise it is wrapped, and the
                    // wrapper becomes the fragment's view. Preloaded views are not added to
                    // tabLayout here; switchTab adds them when the tab is first shown.
                    if (view.getParent() == null) {
                        view = ActivityContentView.wrap(view);
                    }
                    Util.setField(fragment, "mView", view);
                    fragment.onViewCreated(view, inState);
                    fragment.onActivityCreated(inState);
                    fragment.setParentCallbak(MainTabFragment.this);

                    entry.fragment = fragment;
                    tabEntries[i] = entry;
                }
            }
        }, 1000);
    }

    /**
     * Worked cases: with no network the result is 0; a saved value of 2 with the community state
     * off gives 1; no user name drops the saved value and gives 1; otherwise the saved value is
     * used.
     */
    private int getInitialPosition(Bundle inState) {
        int position = SPHelperTemp.getInstance().getInt(TAB_POSITION_KEY, -1);

        // 没有用户名时不使用保存的位置
        if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
            position = -1;
        }

        // 无网时显示书架；没有保存的位置或社区不可用时显示书城
        if (PluginRely.isNetInvalid()) {
            position = 0;
        } else if (position == -1 || (position == 2 && !PluginRely.getCommunityState())) {
            position = 1;
        }
        LOG.W("initPosition", "position = " + position);

        return position;
    }

    private void hideCurrentTab() {
        int index = MainTabs.currentTab;
        // When no tab has been shown yet, currentTab is -1 and there is nothing to hide.
        if (index == -1) return;

        // Indexes past the array are clamped to the last slot, as in the other lookups here.
        if (index >= tabEntries.length) {
            index = tabEntries.length - 1;
        }
        TabEntry entry = tabEntries[index];
        if (entry == null) return;

        BaseFragment fragment = entry.fragment;
        // The child is paused and stopped only if this fragment is showing, because its lifecycle
        // only moves forward while visible.
        if (isShowing()) {
            fragment.onPause();
            fragment.onStop();
        }
        // The entry's Bundle is reused and cleared, so it holds only the state written at the most
        // recent hide.
        Bundle saved = entry.savedState;
        if (saved == null) {
            saved = new Bundle();
        } else {
            saved.clear();
        }
        fragment.onSaveInstanceState(saved);
        entry.savedState = saved;
        // The view is hidden but kept in tabLayout, so showing this tab again only makes it
        // visible.
        if (fragment.getView() != null) {
            fragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * 获取index对应的tab页面，如果已经存在，则直接返回，否则，创建并返回。
     * @param index        tab索引
     * @param savedInstanceState  保存页面数据的InstanceState
     * @return 返回该tab页面
     */
    private BaseFragment getOrCreateFragment(int index, Bundle savedInstanceState) {
        // Returns the cached fragment when the slot is filled. Otherwise it builds one from
        // MainTabs.createFragment, injects mParentFragment, mHost and mView by reflection, and
        // runs attach, create, view creation and activity-created in that order, passing
        // savedInstanceState to each.
        if (index >= tabEntries.length) {
            index = tabEntries.length - 1;
        }
        if (index != -1 && tabEntries[index] != null) {
            return tabEntries[index].fragment;
        }

        // 配置此Fragment的基本信息
        TabEntry entry = new TabEntry();
        BaseFragment fragment = MainTabs.createFragment(index);
        Handler handler;
        fragment.setCoverFragmentManager(getCoverFragmentManager());
        Util.setField(fragment, "mParentFragment", this);
        if (getActivity() instanceof ActivityBase) {
            handler = ((ActivityBase) getActivity()).getHandler();
        } else {
            handler = getHandler();
        }
        // The host callback returns null from onGetHost and only carries the context and handler
        // the child needs.
        Util.setField(fragment, "mHost",
                new FragmentHostCallback(getActivity(), handler, 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                });

        // 设置Fragment相关事件
        fragment.onAttach(getActivity());
        fragment.onCreate(savedInstanceState);
        LOG.time("Maintab onCreateView");
        // tabLayout is passed as the container for layout parameters; switchTab does the actual
        // adding.
        View view = fragment.onCreateView(fragment.getLayoutInflater(), tabLayout, savedInstanceState);
        if (view.getParent() == null) {
            view = ActivityContentView.wrap(view);
        }
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, savedInstanceState);
        fragment.onActivityCreated(savedInstanceState);

        fragment.setParentCallbak(this);
        entry.fragment = fragment;
        tabEntries[index] = entry;

        return fragment;
    }

    private boolean isTabVisible(int position) {
        // A tab counts as visible when its view exists and is not GONE; INVISIBLE still counts as
        // visible.
        return tabLayout.getTabView(position) != null &&
                tabLayout.getTabView(position).getVisibility() != View.GONE;
    }

    private void setTabSelected(int position, boolean selected) {
        // A negative position, such as currentTab -1 on the first switch, is ignored.
        if (position < 0) {
            return;
        }

        if (position >= tabEntries.length) {
            position = tabEntries.length - 1;
        }
        MainTabItemView tabView = (MainTabItemView) tabLayout.getTabView(position);
        if(tabView ==null){
            return;
        }
        tabView.setSelected(selected);
    }

    /**
     * Order matters: hide the old tab, get or build the new fragment, show its view, move the
     * selection mark, then store the index. currentTab must still hold the old index when its tab
     * is unselected.
     */
    private void switchTab(int tabIndex, Bundle savedInstanceState) {
        if (tabIndex == MainTabs.currentTab) {
            return;
        }

        selectedIndex = tabIndex;

        // A hidden tab records selectedIndex but is not shown, and currentTab stays unchanged.
        if (!isTabVisible(tabIndex)) {
            return;
        }
        if (tabHelper != null) tabHelper.requestBubbleInfo();

        hideCurrentTab();

        BaseFragment fragment = getOrCreateFragment(tabIndex, savedInstanceState);

        View fragmentView = fragment.getView();
        if (fragmentView.getParent() != null) {
            fragmentView.setVisibility(View.VISIBLE);
        } else {
            if(fragmentView.getLayoutParams()==null){
                fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Inserted at child index 0 so that, in this frame layout, the page is drawn beneath
            // the tab views added earlier.
            tabLayout.addView(fragmentView, 0);
        }
        LOG.time("Maintab addView");

        setTabSelected(MainTabs.currentTab, false);
        setTabSelected(tabIndex, true);
        MainTabs.currentTab = tabIndex;
        // Saves the position so that the next getInitialPosition can restore it.
        SPHelperTemp.getInstance().setInt(TAB_POSITION_KEY, tabIndex);

        // The new child is started and resumed only if this fragment is showing; otherwise
        // onStart/onResume forward it later.
        if (isShowing()) {
            LOG.time("fragment.onStart");
            fragment.onStart();
            LOG.time("fragment.onStart2");
            fragment.onResume();
            LOG.time("fragment.onResume");
        }
    }

    private void toggleAllBooks() {

        if (tabEntries.length <= 0) return;

        BaseFragment oldFragment = tabEntries[0].fragment;

        // Flips the stored all-books flag, whose default is CONSTANT.SHELF_SHOW_ALL, and only then
        // builds a new tab-0 fragment, so the new fragment is created after the flag is written.
        boolean show = SPHelperTemp.getInstance()
                .getBoolean("KEY_SHELF_ALL_BOOK", CONSTANT.SHELF_SHOW_ALL);
        if (show) {
            SPHelperTemp.getInstance().setBoolean("KEY_SHELF_ALL_BOOK", false);
        } else {
            SPHelperTemp.getInstance().setBoolean("KEY_SHELF_ALL_BOOK", true);
        }

        BaseFragment newFragment = MainTabs.createFragment(0);
        // replaceFragment takes the outgoing fragment first, so the old shelf fragment is swapped
        // out here for the new one.
        replaceFragment(oldFragment, newFragment);
        newFragment.onResume();

        // `show` holds the value from before the flip, so the guide message is sent only when the
        // flag goes from true to false.
        if (show) {
            if (GuideManager.shouldShow("GuideBookshelfSlide")) {
                getHandler().sendEmptyMessage(920033);
            }
        }
    }

    private void refreshCommunityTab() {
        boolean shouldShow = PluginRely.getCommunityState();
        View tab = tabLayout.getTabView(2);
        if (tab == null) return;
        // Position 2 changes only when its view's visibility disagrees with the community state.
        // Showing it lets preloadFragments build its fragment, since it is now visible and empty;
        // hiding it runs destroyTab.
        boolean shouldRefresh = (tab.getVisibility() == View.GONE && shouldShow)
                || (tab.getVisibility() == View.VISIBLE && !shouldShow);
        if (shouldRefresh) {
            setTabVisible(shouldShow, 2);
            if (shouldShow) {
                preloadFragments(null);
            } else {
                destroyTab(2);
            }
        }
    }

    public void resetTabs() {
        // Every created child is destroyed before the array is replaced, so no fragment is left
        // running once its slot is dropped.
        for (TabEntry entry : tabEntries) {
            if (entry != null && entry.fragment != null) {
                entry.fragment.onDestroy();
            }
        }
        BookShelfManager.getInstance().invalidate();
        tabEntries = new TabEntry[MainTabs.TAB_COUNT];
        tabLayout.removeAllViews();
        tabLayout.clearTabViews();
        tabLayout.refreshTabView();
        // currentTab goes back to -1 so that switchTab's same-index check cannot skip the first
        // selection after a reset.
        MainTabs.currentTab = -1;
        addTabViews(tabLayout);
        // The start tab after a reset is 1 in teenager mode and 3 otherwise, and saved positions
        // are not used.
        int mInitialTab = TeenagerModeManager.getInstance().isTeenagerMode() ? 1 : 3;
        selectTab(mInitialTab);

        VoicePlayer.getInstance().stop();
    }

    private void changeTabViewVisible() {
        if (tabLayout != null) {
            tabLayout.changeTabViewVisible();
        }
    }

    private void setTabVisible(boolean visible, int type) {
        // `type` is used as the position index in tabLayout.
        View tab = tabLayout.getTabView(type);
        if (tab == null) return;

        boolean hasChanged = false;
        if (visible && tab.getVisibility() == View.GONE) {
            tab.setVisibility(View.VISIBLE);
            hasChanged = true;
        } else if (!visible && tab.getVisibility() == View.VISIBLE) {
            tab.setVisibility(View.GONE);
            hasChanged = true;
        }

        // Only a real change refreshes the layout and writes back the TabItem flag, with true
        // meaning GONE as in addTabViews.
        if (hasChanged) {
            tabLayout.refreshTabView();

            List<MainTabs.TabItem> tabs = MainTabs.buildTabs();
            for (int i = 0, count = tabs.size(); i < count; i++) {
                MainTabs.TabItem tabItem = tabs.get(i);
                if (tabItem.tabType == type) {
                    tabItem.visible = tab.getVisibility() == View.GONE;
                    break;
                }
            }
        }
    }

    private void trackTabClick(int index) {
        // Only positions 0, 1 and 3 are tracked. The page name comes from getEventPageName, which
        // after selectTab reports the newly shown fragment.
        switch (index) {
            case 0:
                EventTracker.track(getEventPageName(), "",
                        "a_click_name", getResources().getString(R.string.tab_bookshelf));
                break;
            case 1:
                EventTracker.track(getEventPageName(), "",
                        "a_click_name", getResources().getString(R.string.tab_bookstore));
                break;
            case 3:
                EventTracker.track(getEventPageName(), "",
                        "a_click_name", getResources().getString(R.string.tab_me));
                break;
            default:
                break;
        }
    }

    private TabEntry getCurrentEntry() {
        // Returns null when no tab has been shown; otherwise it clamps like the other lookups and
        // may still return a null slot.
        if (MainTabs.currentTab < 0) {
            return null;
        }
        int index = MainTabs.currentTab >= tabEntries.length ? tabEntries.length - 1 : MainTabs.currentTab;
        return tabEntries[index];
    }

    private MainTabItemView getMeTabView() {
        // Returns null unless all TAB_COUNT tab views exist, so position 3 is only read when the
        // bar is complete.
        if (tabLayout.getTabCount() != MainTabs.TAB_COUNT)
            return null;
        return (MainTabItemView) tabLayout.getTabView(3);
    }

    public void selectTab(int tabIndex) {
        switchTab(tabIndex, null);
        ((ActivityBookShelf) getActivity()).updateStatusBar(tabIndex);

        if (tabIndex == 0) {
            if (GuideManager.shouldShow("GuideBookshelfSlide")) {
                getHandler().sendEmptyMessage(920033);
            }
        }
    }

    public void updateRedPoint() {
        MainTabItemView meTab = getMeTabView();
        if (meTab != null) {
            // The red point is shown when the unread count is greater than zero.
            meTab.setRedPointShow(PluginRely.getUnreadMsgCount() > 0);
        }
    }

    @Override
    public String getEventPageKey() {
        TabEntry entry = getCurrentEntry();
        if (entry != null) {
            return entry.fragment.getEventPageKey();
        }
        return super.getEventPageKey();
    }

    @Override
    public String getEventPageName() {
        TabEntry entry = getCurrentEntry();
        if (entry != null) {
            return entry.fragment.getEventPageName();
        }
        return super.getEventPageName();
    }

    @Override
    public Handler getHandler() {
        // Once a tab is shown, this returns the child fragment's handler, so messages sent through
        // getHandler() reach the current tab's fragment rather than this one.
        TabEntry entry = getCurrentEntry();
        if (entry != null) {
            return entry.fragment.getHandler();
        } else {
            return super.getHandler();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 仅在转发了书城消息时拦截，其余消息仍交由父类处理
        boolean consumed = false;
        switch (msg.what) {
            case 910031:
                updateRedPoint();
                break;
            case 910045:
                // Switches to tab 1 first, so the message built next goes through tab 1's handler
                // (if the switch happened) and carries the same obj under a new what.
                selectTab(1);
                if (msg.obj != null) {
                    Message m = getHandler().obtainMessage();
                    m.what = 910041;
                    m.obj = msg.obj;
                    getHandler().sendMessage(m);
                    consumed = true;
                }
                break;
            case 920043:
                toggleAllBooks();
                break;
            case 920044:
                changeTabViewVisible();
                break;
            case 1111113:
                HotfixManager.update(getActivity());
                break;
            case 1111116:
                refreshCommunityTab();
                break;
            default:
                break;
        }

        // Every case except a forwarded 910045 still goes on to the superclass, even after being
        // handled here.
        return consumed ? consumed : super.handleMessage(msg);
    }

    @Override
    public boolean hasWebView() {
        return MainTabs.currentTab == 1;
    }

    @Override
    public boolean isUseToolbar() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are sent to every created child, not only the shown one, and then to the
        // superclass.
        for (int i = 0, count = tabEntries.length; i < count; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPress() {
        TabEntry entry = getCurrentEntry();
        // The current child gets the back press first; the superclass handles it only when the
        // child does not consume it.
        boolean consumed =  null != entry && entry.fragment != null
                && entry.fragment.onBackPress();
        return consumed ? consumed : super.onBackPress();
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");
        // The container is used as this fragment's whole view when it is a
        // NightAnimateMainTabFrameLayout; tabLayout is not set for any other container type.
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabLayout = (NightAnimateMainTabFrameLayout) container;
        }
        // currentTab is static and can outlive a previous instance, so it is reset to let the
        // first selectTab run.
        MainTabs.currentTab = -1;
        // Created before selectTab, because switchTab asks it for bubble info.
        tabHelper = new ReadBubble(this.tabLayout);
        addTabViews(tabLayout);
        int initialTab = getInitialPosition(savedInstanceState);
        LOG.time("MainTabFragment setPosition start");
        selectTab(initialTab);
        // Preloading is posted after the first tab is selected, so it skips the tab that selectTab
        // already built.
        preloadFragments(savedInstanceState);
        addThemeView(tabLayout);
        return tabLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Children are destroyed after this fragment's own onDestroy.
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onDestroy();
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // The child's onFragmentResult is called by reflection on the BaseFragment method; access
        // or invocation failures are printed and the superclass call still runs.
        Method method = Util.getMethod(BaseFragment.class, "onFragmentResult",
                new Class[]{int.class, int.class, Intent.class});
        try {
            if (getCurrentEntry() != null && getCurrentEntry().fragment != null) {
                method.invoke(getCurrentEntry().fragment, requestCode,
                        resultCode, data);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuOpened() {
        // The current child decides the menu result when one exists; otherwise the superclass
        // does.
        if (getCurrentEntry() != null && getCurrentEntry().fragment != null) {
            return getCurrentEntry().fragment.onMenuOpened();
        } else {
            return super.onMenuOpened();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0, count = tabEntries.length; i < count; i++) {
            if (tabEntries[i] != null && tabEntries[i].fragment != null) {
                tabEntries[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The child is paused only if this fragment was resumed, which matches the guard in
        // onResume.
        if (resumed) {
            TabEntry entry = getCurrentEntry();
            if (entry != null && entry.fragment != null) {
                entry.fragment.onPause();
            }
        }
        resumed = false;
        if (tabHelper != null) tabHelper.pauseBubble();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumed) {
            TabEntry entry = getCurrentEntry();
            if (entry != null && entry.fragment != null) {
                entry.fragment.onResume();
            }
            updateRedPoint();
        }
        resumed = true;
        if (tabHelper != null) tabHelper.resumeBubble();

        // Runs on every resume so that the community tab follows the current community state.
        refreshCommunityTab();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int index = MainTabs.currentTab;
        // Keys are clamped like the other lookups. Each hidden tab's non-empty Bundle is stored
        // under its index as a string, for example "0". savedState is only filled by
        // hideCurrentTab, so a tab that was never hidden adds nothing.
        outState.putInt(TAB_FOCUS_KEY, index >= tabEntries.length ? tabEntries.length - 1 : index);
        for (int i = 0; i < tabEntries.length; i++) {
            if (tabEntries[i] != null && tabEntries[i].savedState != null &&
                    !tabEntries[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), tabEntries[i].savedState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the shown child follows start and stop; hidden children were already stopped in
        // hideCurrentTab.
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            entry.fragment.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TabEntry entry = getCurrentEntry();
        if (entry != null && entry.fragment != null) {
            entry.fragment.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void replaceFragment(BaseFragment newF, BaseFragment oldF) {
        // `newF` is the fragment going out and `oldF` the one coming in. If `newF` is not the
        // shown fragment, its slots are simply cleared, so getOrCreateFragment builds that tab
        // again on its next switch.
        if (getCurrentEntry() == null || getCurrentEntry().fragment != newF) {
            for (int i = 0; i < tabEntries.length; i++) {
                if (tabEntries[i] != null && tabEntries[i].fragment == newF) {
                    tabEntries[i] = null;
                }
            }
        } else {
            // Otherwise `oldF` takes over the current slot and gets the full reflective setup,
            // with a main-looper handler and null state, since it starts fresh.
            getCurrentEntry().fragment = oldF;
            oldF.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(oldF, "mParentFragment", this);
            Util.setField(oldF, "mHost", new FragmentHostCallback(getActivity(),
                    new Handler(Looper.getMainLooper()), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            });

            // 设置Fragment相关事件
            oldF.onAttach(getActivity());
            oldF.onCreate(null);
            View view = oldF.onCreateView(oldF.getLayoutInflater(), tabLayout, null);
            if (view.getParent() == null) {
                view = ActivityContentView.wrap(view);
            }
            Util.setField(oldF, "mView", view);
            oldF.onViewCreated(view, null);
            oldF.onActivityCreated(null);

            oldF.setParentCallbak(this);
            // 添加至上层UI
            if (view.getParent() != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // The outgoing view is removed and the new one is inserted at index 0, the same
                // place switchTab uses. The outgoing fragment gets no lifecycle calls here.
                tabLayout.removeView(newF.getView());
                tabLayout.addView(view, 0);
            }
        }
    }

    public void destroyTab(int index) {
        // Runs pause, stop and destroy in order, removes the view from tabLayout and empties the
        // slot, so a later switch or preload builds the tab again.
        if (tabEntries[index] != null && tabEntries[index].fragment != null) {
            tabEntries[index].fragment.onPause();
            tabEntries[index].fragment.onStop();
            tabEntries[index].fragment.onDestroy();
            View view = tabEntries[index].fragment.getView();
            if (view != null) tabLayout.removeView(view);
            tabEntries[index] = null;
        }
    }

    /**
     * Per-tab slot: the hosted fragment and the Bundle it wrote when it was last hidden.
     */
    public static class TabEntry {

        public BaseFragment fragment;
        public Bundle savedState;
    }

}
