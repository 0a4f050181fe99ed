package app.main;

import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;
import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.page.PageRouter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页底部 Tab 配置管理
 *
 * 使用方式：
 * - MainTabs.TAB_COUNT 获取 tab 数量
 * - MainTabs.isShelfTab() / isStoreTab() / isMineTab() 快捷判断
 */
public class MainTabs {

	// Tab 类型枚举
	public static final int TAB_NONE = -1;
	public static final int TAB_SHELF = 0;	// 书架
	public static final int TAB_SHELF_ALT = 0;	// 书架（备用）
	public static final int TAB_STORE = 1;		// 书城
	public static final int TAB_COMMUNITY = 2;	// 社区
	public static final int TAB_MINE = 3;		// 我的
	public static final int TAB_COUNT = buildTabs().size();  // Tab 数量

	// Tab 配置列表
	public static List<TabItem> tabs;
	// 当前选中的 Tab
	public static int currentTab = TAB_NONE;

	/**
	 * Tab 配置项
	 */
	public static class TabItem implements Serializable {
        public boolean visible;
        public int iconNormal;        // 未选中时图标
        public int iconSelected;      // 选中时图标
        public int titleRes;          // 标题字符串资源 ID
        public String label;          // 文字
        public int tabType;           // Tab 类型
    }

	// ==================== 构建 Tab 配置 ====================

    public static void clearTabs(){
        if (tabs != null) {
            tabs.clear();
            tabs = null;
        }
    }

    public static List<TabItem> buildTabs() {
        if (null != tabs && tabs.size() > 0) {
            return tabs;
        }

        tabs = new ArrayList<>();

        // 书架 Tab
        TabItem shelf = new TabItem();
        shelf.iconNormal = R.drawable.main_tab_icon_shelf_n_new;
        shelf.iconSelected = R.drawable.main_tab_icon_shelf_p_new;
        shelf.titleRes = R.string.tab_bookshelf;
        shelf.tabType = TAB_SHELF;
		shelf.visible = false;
        tabs.add(shelf);

        // 书城 Tab
        TabItem store = new TabItem();
        store.iconNormal = R.drawable.main_tab_icon_store_n_new;
        store.iconSelected = R.drawable.main_tab_icon_store_p_new;
        store.titleRes = R.string.tab_bookstore;
        store.tabType = TAB_STORE;
		store.visible = false;
        tabs.add(store);

        // 社区 Tab
        TabItem community = new TabItem();
        community.iconNormal = R.drawable.main_tab_icon_community_n_new;
        community.iconSelected = R.drawable.main_tab_icon_community_p_new;
        community.titleRes = R.string.tab_community;
        community.tabType = TAB_COMMUNITY;
		community.visible = false;
        tabs.add(community);

        // 我的 Tab
        TabItem mine = new TabItem();
        mine.iconNormal = R.drawable.main_tab_icon_mine_n_new;
        mine.iconSelected = R.drawable.main_tab_icon_mine_p_new;
        mine.titleRes = R.string.tab_me;
        mine.tabType = TAB_MINE;
		mine.visible = false;
        tabs.add(mine);

        return tabs;
    }

	// ==================== 状态判断 ====================

    /** 是否当前选中书架 Tab */
    public static boolean isShelfTab() {
        return currentTab == TAB_SHELF;
    }

    /** 是否当前选中书城 Tab */
    public static boolean isStoreTab() {
        return currentTab == TAB_STORE;
    }

    /** 是否当前选中我的 Tab */
    public static boolean isMineTab() {
        return currentTab == TAB_MINE;
    }

    // ==================== Fragment 工厂方法 ====================

	/** 根据 tab 类型创建对应 Fragment */
    public static BaseFragment createFragment(int tabType) {
        // 先生成目标 URL 和参数，再统一创建
        String url;
        Class cls = null;
        Bundle bundle = null;

        switch (tabType) {
            case TAB_SHELF:
                cls = SPHelperTemp.getInstance().getBoolean(
                        "KEY_SHELF_ALL_BOOK", CONSTANT.SHELF_SHOW_ALL) ||
                        TeenagerModeManager.getInstance().isTeenagerMode()
                        ? BookShelfAllFragment.class : BookShelfFragment.class;
                url = PageRouter.buildPageUrl(cls.getName());
                break;
            case TAB_STORE:
                bundle = new Bundle();
                if (TeenagerModeManager.getInstance().isTeenagerMode()) {
                    url = "ireaderpro://native/bookstore/channel?key=teenager";
                    bundle.putBoolean("isTeenagerModeHome", true);
                } else {
                    url = PluginUtil.makePluginUrl("pluginweb_pub_bookstore", "BookHomeFragment");
                    bundle.putBoolean("isMainPage", true);
                }
                break;
            case TAB_COMMUNITY:
                bundle = new Bundle();
                bundle.putString("id", Account.getInstance().getCompanyId());
                url = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2", "CommunityNewFragment");
                break;
            default:
                url = PluginUtil.makePluginUrl("pluginweb_pub_mine", "MineFragment");
                break;
        }

        BaseFragment fragment = PageRouter.createPluginFragment(url, bundle);
        if (fragment != null) {
            return fragment;
        }
        // 路由创建失败时根据类型 fallback 创建实例
        switch (tabType) {
            case TAB_SHELF:
                return SPHelperTemp.getInstance().getBoolean(
                        "KEY_SHELF_ALL_BOOK", CONSTANT.SHELF_SHOW_ALL) ||
                        TeenagerModeManager.getInstance().isTeenagerMode()
                        ? new BookShelfAllFragment() : new BookShelfFragment();
            case TAB_STORE:
                return new WebFragment();
            default:
                return new WebFragment();
        }
    }
}
