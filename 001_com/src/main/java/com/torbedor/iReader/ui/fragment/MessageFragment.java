/*
 * Builds the message-center page: it asks its presenter for message categories, then creates one
 * child list page per category inside a view pager under a sliding tab strip in the toolbar. While
 * loading, the pager is hidden behind a placeholder view that shows loading or failure and retries
 * when clicked; handleLoadResult swaps them and builds the tabs. The child pages are not added
 * through a FragmentManager: populateTabs sets their host, parent and view fields by reflection
 * and calls their lifecycle methods itself. A toolbar menu opens a popup whose "mark all read" and
 * "clear list" entries act on the child page currently shown, with clearing going through a
 * confirm dialog first. A play-trends entry is added to the toolbar and unregistered again in
 * onDestroy.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.message.fragment.MessageCommonFragment;
import com.torbedor.iReader.message.fragment.MessageLetterFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.PopListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.torbedor.iReader.widget.MessageTopEditLayout;

import java.util.ArrayList;
import java.util.List;

import app.message.model.BookSummary;
import app.message.model.CategoryResponse;
import app.message.model.NavItem;

import app.message.presenter.MessageFragmentPresenter;

/**
 * 消息中心主页
 */
public class MessageFragment extends BaseFragment<MessageFragmentPresenter> implements OnThemeChangedListener {

    /**
     * NavItem keys compared in createFragment; only TYPE_MESSAGE gets the letter page, and any
     * other key, this one included, gets the common page.
     */
    public static final String TYPE_COMMON = "common";
    public static final String TYPE_MESSAGE = "message"; //私信tab的key

    /**
     * Ids given to the popup's MenuItems and read back in its click listener; MENU_CLEAR_LIST is
     * also the id the clear dialog's callback must report before it acts.
     */
    public static final int MENU_MARK_ALL_READ = 10; //全部已读
    public static final int MENU_CLEAR_LIST = 11; //清空列表

    public SlidingTabStrip tabStrip; //导航栏

    public RelativeLayout messageRoot;
    public View rootView;
    public View headerView;
    public ZYViewPager viewPager; //viewPager

    public MessageTopEditLayout topEditLayout; //tab编辑层
    public MessageBottomNavigationLayout bottomNavLayout; //底部编辑

    public int initialIndex = 0;

    public PlayTrendsView playTrendsView; // 右上角播放条入口
    public CommonEmptyView emptyView; // 加载中、加载失败占位图

    public MessagePagerAdapter pagerAdapter; //tab配置--适配器
    /**
     * One child page per NavItem, in tab order; the pager adapter is built over this list and
     * getCurrentFragment indexes it by pager position.
     */
    public List<MessageCommonFragment> fragments = new ArrayList<>();

    /**
     * The presenter is created here so mPresenter is already set when onCreateView calls
     * loadMessages.
     */
    public MessageFragment() {
        setPresenter(new MessageFragmentPresenter(this));
    }

    /**
     * 更多内容
     */
    private void showMoreMenu() {

        // The popup is offset 10dp horizontally and by the title bar height minus 16dp vertically;
        // for example a 144px title bar with 16dp = 48px gives a y offset of 96px.
        int titleBarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        int marginHeight = Util.dipToPixel(16);
        int marginWidth = Util.dipToPixel(10);

        new PopListDialogHelper(getActivity()).setItems(buildMenuItems())
                .setXDelta(marginWidth)
                .setYDelta(titleBarHeight - marginHeight)
                .setOnItemClickListener(new OnItemClickListener<MenuItem>() {
                    @Override
                    public void onItemClick(MenuItem adapter, int position, int id) {
                        // Looked up at click time, so the action goes to whichever tab is shown
                        // when the item is picked; it is null if the tabs have not been built.
                        MessageCommonFragment frag = getCurrentFragment();
                        if (adapter.mId == MENU_MARK_ALL_READ) {
                            if (frag != null) {
                                frag.runSecondaryAction();
                            }
                        } else if (adapter.mId == MENU_CLEAR_LIST) {
                            // Clearing is not run here; it goes through a confirm dialog, which
                            // receives the page even when it is null.
                            showClearDialogFor(frag);
                        }
                    }
                }).show();
    }

    private void showClearDialogFor(MessageCommonFragment frag) {
        showClearConfirm(frag);
    }

    /**
     * The page is captured when the dialog opens, so the clear applies to that page even if the
     * user changes tab before answering.
     */
    private void showClearConfirm(MessageCommonFragment frag) {
        final MessageCommonFragment target = frag;
        APP.showDialog(APP.getString(R.string.message_clear_tip),
                R.array.alert_btn_clear,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int id, Object obj) {
                        // Only a callback id equal to MENU_CLEAR_LIST with a non-null page
                        // triggers the clear; every other id ends here and clears nothing.
                        if (id != MENU_CLEAR_LIST || target == null) {
                            return;
                        }
                        target.runPrimaryAction();
                    }
                },
                null);
    }
    // 播放条
    private void addPlayTrendsEntry() {
        // The entry sits on the right of the toolbar with an 8dp margin and is registered with
        // PluginRely, which onDestroy undoes.
        int itemGap = Util.dipToPixel(getContext(), 8);
        playTrendsView = new PlayTrendsView(getActivity());
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = itemGap;
        mToolbar.addCustomView(playTrendsView, lp);
        PluginRely.addViewAudioPlayEntry(playTrendsView, this);
    }
    @Override
    public void assembleToolbar() {
        // Applies the theme before the menu and the custom play view are added.
        mToolbar.onThemeChanged(true);
        mToolbar.inflateMenu(R.menu.menu_message);
        // 右上角播放条入口
        addPlayTrendsEntry();
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        // The header background is set once in onCreateView, so it is set again here to follow a
        // theme change.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages with this what code are consumed here and never reach the base class; all
        // others are passed on.
        final int LOGIN_SUCCESS2_MESSAGE_EDIT = 910031;
        boolean handled = msg.what == LOGIN_SUCCESS2_MESSAGE_EDIT;
        if (handled) {
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the page and starts the first load at once, so each creation of the view issues
        // one loadMessages request.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.message_activity, container, false);
        messageRoot = rootView.findViewById(R.id.message_root);
        headerView = rootView.findViewById(R.id.ll_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        viewPager = rootView.findViewById(R.id.message_viewpager);
        emptyView = rootView.findViewById(R.id.message_commonview);
        emptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                // Retry after a failure: back to the loading state and load again. The static
                // accessors give the anonymous listener access to the fields.
                getEmptyView(MessageFragment.this).loading();
                ((MessageFragmentPresenter) getFragmentPresenter(MessageFragment.this)).loadMessages();
            }
        });
        //加载到数据再显示ViewPager避免加载闪现
        viewPager.setVisibility(View.INVISIBLE);
        // The pager stays invisible and this placeholder stays visible until handleLoadResult or
        // showLoadError changes them.
        emptyView.loading();
        mPresenter.loadMessages();
        return rootView;
    }

    /**
     * 数据加载失败
     */
    public void showLoadError(int error, String errorMsg) {
        // 界面展示错误信息
        emptyView.loadError();
    }

    /**
     * A null response takes the same path as a load error, so the placeholder changes to its
     * failure state and a click on it retries.
     */
    public void handleLoadResult(CategoryResponse response) {
        if (response == null) {
            showLoadError(-1,"");
            return;
        }
        // Making the placeholder GONE is also what enables the toolbar menu, since
        // onToolMenuItemClick checks its visibility.
        emptyView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        populateTabs(response.navList, response.data);

    }

    @Override
    public void onDestroy() {
        //移除播放条入口
        if (playTrendsView != null) {
            PluginRely.removeViewAudioPlayEntry(playTrendsView);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab under "viewpager"; onViewStateRestored reads it back.
        if (viewPager != null) {
            outState.putInt("viewpager", viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        // The popup opens only once the placeholder is no longer visible, that is after a
        // successful load; the base handler runs in both cases.
        if (getEmptyView(MessageFragment.this).getVisibility() != View.VISIBLE) {
                showMoreMenu();
        }
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab strip is inflated without a parent and placed in the middle of the toolbar;
        // setViewPager links it to the pager once tabs exist.
        tabStrip = (SlidingTabStrip) LayoutInflater.from(getActivity()).inflate(R.layout.layout_msg_tabstrip, null);
        mToolbar.addCenteredCustomView(tabStrip);

        setupPageListener();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved state the pager keeps the page chosen by populateTabs.
        if (savedInstanceState == null) {
            return;
        }
        int index = savedInstanceState.getInt("viewpager", 0);
        // If the tabs have not been built yet the adapter is null and the saved index is dropped.
        if (viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(index);
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private void setupPageListener() {
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Forwards each newly selected position to the pager's scroll index; scroll
                // progress is ignored.
                MessageFragment.getViewPager(MessageFragment.this).setScrollIndex(position);
            }
        });
    }

    private void populateTabs(List<NavItem> navList, List<BookSummary> summaries) {
        // With a null or empty nav list no tabs, adapter or pager link are created, yet the pager
        // stays visible.
        if (navList == null || navList.isEmpty()) {
            return;
        }
        int count = navList.size();
        int activeIdx = 0;
        // Fragments are appended to the list without clearing it first.
        for (int i = 0; i < count; i++) {
            NavItem nav = navList.get(i);
            MessageCommonFragment fragment = createFragment(nav);
            fragments.add(fragment);
            // If several items are active, the last one wins; for example flags [false, true,
            // true] select index 2.
            if (nav.active) {
                activeIdx = i;
            }

            fragment.setCoverFragmentManager(getCoverFragmentManager());
            // Sets the fields a normal fragment transaction would set, so the children see this
            // fragment as their parent.
            Util.setField(fragment, "mParentFragment", this);
            // 给子fragment提供宿主，获取FragmentManager
            Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(getActivity(), getActivity() instanceof ActivityBase ? ((ActivityBase) getActivity()).getHandler() : getHandler(), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            });

            // Drives attach, create, view creation and activity-created by hand, in framework
            // order, and stores the created view in the child's mView field.
            fragment.onAttach(getActivity());
            fragment.onCreate(null);
            View view = fragment.onCreateView(LayoutInflater.from(getActivity()), viewPager, null);
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, null);
            fragment.onActivityCreated(null);
        }

        // The adapter is set and the strip linked only after every child has its view, so the
        // pager never sees a half-built page.
        pagerAdapter = new MessagePagerAdapter(fragments);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        pagerAdapter.notifyDataSetChanged();

        // Only a non-zero index moves the pager; index 0 keeps the first page.
        if (activeIdx != 0){
            viewPager.setCurrentItem(activeIdx);
        }
    }

    public static ZYViewPager getViewPager(MessageFragment mf) {
        return mf.viewPager;
    }

    public static FragmentPresenter getFragmentPresenter(MessageFragment mf) {
        return mf.mPresenter;
    }

    public static CommonEmptyView getEmptyView(MessageFragment mf) {
        return mf.emptyView;
    }

    /**
     * Returns null while the list is shorter than the pager position; for example with no tabs,
     * position 0 is not less than size 0.
     */
    public MessageCommonFragment getCurrentFragment() {
        int curIndex = viewPager.getCurrentItem();
        if (fragments == null || curIndex >= fragments.size()) {
            return null;
        }
        return fragments.get(curIndex);
    }

    public MessageCommonFragment createFragment(NavItem nav) {
        // The key is compared null-safely, so a null key gets the common page.
        if (TextUtils.equals(nav.key, TYPE_MESSAGE)) {
            return MessageLetterFragment.newLetterInstance(nav);
        }
        return MessageCommonFragment.newInstance(nav);
    }

    /**
     * Mark all read comes first and clear list second; the popup reports a choice by the MenuItem
     * id, not by its position.
     */
    public List<MenuItem> buildMenuItems() {
        List<MenuItem> items = new ArrayList<>();
        MenuItem markAll = new MenuItem(getActivity().getResources().getString(R.string.marker_all_readed), 0, MENU_MARK_ALL_READ);
        MenuItem clearList = new MenuItem(getActivity().getResources().getString(R.string.clear_list), 0, MENU_CLEAR_LIST);
        items.add(markAll);
        items.add(clearList);
        return items;
    }

    @Override
    public String getEventPageName() {
        return "消息中心页";
    }
}
