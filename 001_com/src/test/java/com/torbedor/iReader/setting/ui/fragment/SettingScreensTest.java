package com.torbedor.iReader.setting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void readSettingsOpenFromHomeAndSaveEachSwitch() throws Exception {
        HomeSettingFragment home = MiscFixture.open(HomeSettingFragment.class, null);
        Thread.sleep(250);
        home.readView.performClick();
        MiscFixture.idle();
        // It opens over the settings page in the same window.
        ActivityContainer controller = MiscFixture.container.get();
        ReadSettingFragment page = (ReadSettingFragment) controller.getCoverFragmentManager().getTopFragment();

        final boolean volume = ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
        final boolean follow = ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys();
        try {
            assertEquals(APP.getString(R.string.setting_title_turn_page_volume), page.turnPageVolumeItem.titleView.getText().toString());
            assertEquals(volume, page.turnPageVolumeItem.isSwitchOn());
            page.turnPageVolumeItem.performClick();
            assertEquals(!volume, ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
            assertEquals(!volume, page.turnPageVolumeItem.isSwitchOn());
            assertEquals(8484, shadowOf(controller).getResultCode());
            assertTrue(shadowOf(controller).getResultIntent().hasExtra("KEY_DATA"));

            // With the write-settings permission the page turns following the system brightness on.
            page.brightnessItem.performClick();
            assertEquals(!follow, ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys());
            assertEquals(!follow, page.brightnessItem.isSwitchOn());
            assertFalse(page.brightnessPending);
        } finally {
            // The reading settings live on in the process for the next tests.
            ConfigMgr.getInstance().getReadConfig().enableVolumeKey(volume);
            ConfigMgr.getInstance().getReadConfig().enableBrightnessFollowSys(follow);
        }
    }

    @Test
    public void pushSettingsListTheServersSwitchesOrOfferARetry() throws Exception {
        server.enqueue("/zyuc/api/setting/notice/info", new MockResponse().setResponseCode(500));
        final PushSettingFragment page = MiscFixture.open(PushSettingFragment.class, null);
        MiscFixture.waitFor(() -> page.retryView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.preLayout.getVisibility());
        assertEquals(APP.getString(R.string.setting_message_notifacation_calendar), page.calendarPushView.titleView.getText().toString());

        server.enqueue("/zyuc/api/setting/notice/info", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"readActivity\":{\"isShow\":true,\"status\":1},\"operationActivity\":{\"isShow\":false,\"status\":1},"
                + "\"bookNews\":{\"items\":[{\"id\":\"11\",\"name\":\"书一\",\"portrait\":\"\",\"status\":0}]}}}"));
        page.retryView.performClick();
        MiscFixture.waitFor(() -> page.pushAdapter != null);
        // System and calendar rows, the reading row, the title row and one book.
        assertEquals(5, page.pushAdapter.getItemCount());
        assertEquals(View.GONE, page.preLayout.getVisibility());
        assertEquals(View.VISIBLE, page.recyclerView.getVisibility());
    }

    @Test
    public void privacySwitchesShowTheServersStateAndFlipOnlyWhenTheServerTakesIt() throws Exception {
        server.enqueue("/zyuc/api/setting/info", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"setPersonRecommend\":{\"switchRecommend\":false},\"setAnonymousRank\":{\"anonymousRank\":true,\"isShow\":true},"
                + "\"setAutoSecretRead\":{\"autoSecretRead\":true}}}"));
        final PrivacySettingFragment page = MiscFixture.open(PrivacySettingFragment.class, null);
        MiscFixture.waitFor(() -> page.scrollView.getVisibility() == View.VISIBLE);
        assertTrue(page.shelfBookView.isSwitchOn());
        assertTrue(page.readRankView.isSwitchOn());
        assertEquals(View.VISIBLE, page.readRankView.getVisibility());
        assertFalse(page.personRecommendView.isSwitchOn());
        assertEquals(APP.getString(R.string.setting_title_recommend), page.personRecommendView.titleView.getText().toString());

        server.enqueue("/nd_activity/out/switch/reportNew", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        page.personRecommendView.performClick();
        RecordedRequest report = server.awaitRequest("/nd_activity/out/switch/reportNew");
        assertNotNull(server.requests().toString(), report);
        HttpUrl url = TestServer.url(report);
        assertEquals("0", url.queryParameter("flag"));
        MiscFixture.waitFor(() -> page.personRecommendView.isSwitchOn());

        server.enqueue("/", new MockResponse().setResponseCode(500));
        page.shelfBookView.performClick();
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.tips_setting_fail)));
        assertTrue(page.shelfBookView.isSwitchOn());
    }

    @Test
    public void aPrivacySectionTheServerSendsAsNullShowsItsSwitchOff() throws Exception {
        server.enqueue("/zyuc/api/setting/info", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"setPersonRecommend\":null,\"setAnonymousRank\":{\"anonymousRank\":true,\"isShow\":true},"
                + "\"setAutoSecretRead\":{\"autoSecretRead\":true}}}"));
        final PrivacySettingFragment page = MiscFixture.open(PrivacySettingFragment.class, null);
        MiscFixture.waitFor(() -> page.scrollView.getVisibility() == View.VISIBLE);
        assertFalse(page.personRecommendView.isSwitchOn());
        assertTrue(page.shelfBookView.isSwitchOn());
    }
}
