package com.torbedor.iReader.plugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torbedor.iReader.plugin.config.util.Util;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import misc.MiscFixture;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Which plug-in page a store or "mine" link opens (the config plug-in's PluginConfig,
 * which PageRouter asks), with the arguments the page is opened with.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginConfigTest {

    static final String STORE = "pluginweb_pub_bookstore";
    static final String MINE = "pluginweb_pub_mine";
    static final String DETAIL = "pluginweb_pub_bookdetail";

    @Rule public final TestServer server = new TestServer();

    private static PluginHolder query(String url) {
        return PluginConfig.queryPluginFromUrl(url, new Bundle());
    }

    private static void assertPage(PluginHolder holder, String pluginId, String page) {
        assertEquals(pluginId, holder.mPluginId);
        assertEquals(page, holder.mPageName);
    }

    @Test
    public void storeLinksOpenTheStorePages() {
        PluginHolder channel = query("ireaderpro://native/bookstore/channel?key=boys");
        assertPage(channel, STORE, "BookStoreFragment");
        assertEquals(1, channel.bundle.getInt("type"));
        assertEquals("boys", channel.bundle.getString("key"));

        PluginHolder list = query("ireaderpro://native/bookstore/book_list?sectionId=12");
        assertPage(list, STORE, "BookStoreFragment");
        assertEquals(2, list.bundle.getInt("type"));
        assertEquals("12", list.bundle.getString("sectionId"));

        assertEquals(3, query("ireaderpro://native/bookstore/category_home").bundle.getInt("type"));
        PluginHolder category = query("ireaderpro://native/bookstore/category_detail?categoryId=88");
        assertEquals(4, category.bundle.getInt("type"));
        assertEquals("88", category.bundle.getString("categoryId"));

        // The rank with tabs, and without them for a company (ds=b).
        PluginHolder rank = query("ireaderpro://native/bookstore/rank?sectionId=a%20b");
        assertPage(rank, STORE, "BookRankFragment");
        assertEquals(5, rank.bundle.getInt("type"));
        assertEquals("a b", rank.bundle.getString("sectionId"));
        PluginHolder companyRank = query("ireaderpro://native/bookstore/rank?sectionId=3&ds=b");
        assertPage(companyRank, STORE, "BookStoreFragment");
        assertEquals(5, companyRank.bundle.getInt("type"));

        PluginHolder audio = query("ireaderpro://native/bookstore/audio_detail?albumId=77");
        assertPage(audio, STORE, "BookClubDetailFragment");
        assertEquals("77", audio.bundle.getString("albumId"));
        assertFalse(audio.bundle.containsKey("type"));
    }

    @Test
    public void mineLinksOpenTheMinePages() {
        PluginHolder account = query("ireaderpro://native/user/account");
        assertPage(account, MINE, "MineAccountFragment");
        // Only the account page asks for an activity of its own.
        assertTrue(account.bundle.getBoolean("newActivity"));

        assertPage(query("ireaderpro://native/user/trade_record"), MINE, "RecordFragment");
        assertPage(query("ireaderpro://native/user/voucher_record"), MINE, "VoucherFragment");
        assertPage(query("ireaderpro://native/user/read_record"), MINE, "ReadRecordFragment");
        assertPage(query("ireaderpro://native/user/auto_buy"), MINE, "AutoBuyFragment");
        assertPage(query("ireaderpro://native/bookstore/present/list"), MINE, "PresentRecordFragment");
        PluginHolder profile = query("ireaderpro://native/user/profile?uid=u9");
        assertPage(profile, MINE, "ProfileFragment");
        assertEquals("u9", profile.bundle.getString("uid"));
        assertFalse(profile.bundle.getBoolean("newActivity"));
        // The purchase record's page depends on the app's version.
        assertPage(query("ireaderpro://native/user/purchased_record"), MINE,
                Util.isThan10600() ? "TabFragment" : "PurchasedBookFragment");
        // The native "mine" page, by its class path.
        assertPage(query("page://main/com.torbedor.iReader.ui.fragment.MineFragment"), MINE, "MineFragment");
    }

    @Test
    public void pluginUrlsNameTheirPageAndOtherLinksNone() {
        PluginHolder direct = query("plugin://pluginweb_pub_bookstore2/CommunityNewFragment?id=c1&x=");
        assertPage(direct, "pluginweb_pub_bookstore2", "CommunityNewFragment");
        assertEquals("c1", direct.bundle.getString("id"));
        assertFalse(direct.bundle.containsKey("x"));

        assertNull(query("https://ir.bookhub.example/zybook/page.html"));
        assertNull(query("page://main/AccountsAndSafetyFragment"));
        assertNull(query(""));
    }

    @Test
    public void bookDetailLinkOpensTheBookDetailPageWithItsBook() {
        FreshStart.reset();
        String link = "ireaderpro://native/bookstore/book_detail?bookId=777";

        // Opened from a page as the app opens it; the plug-in is not installed here, so its loader
        // shows first and opens the page the link names once the plug-in is in.
        LoadPluginFragment loader = MiscFixture.open(link, null);

        Bundle args = loader.getArguments();
        assertEquals(DETAIL, args.getString("pluginId"));
        assertEquals(link, args.getString("url"));
        assertEquals("777", args.getString("bookid"));
        assertPage(query(link), DETAIL, "BookDetailFragment");
    }

    @Test
    public void registeredPluginsKeepThemselvesCurrent() {
        List<String> ids = PluginConfig.getForceUpdatePlugins();

        assertTrue(ids.contains(STORE));
        assertTrue(ids.contains(MINE));
        assertTrue(ids.contains(DETAIL));
        assertEquals(3, ids.size());
    }
}
