package com.torbedor.iReader.setting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import account.LoginHelper;
import misc.MiscFixture;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingFragmentTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void clearCacheEmptiesTheCacheDirAndLogoutSignsOut() throws Exception {
        new File(PATH.getCacheDir()).mkdirs();
        File cached = new File(PATH.getCacheDir(), "page.tmp");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[2048]);
        out.close();

        Account.getInstance().token = "tok";
        Account.getInstance().privateKey = "key";
        final HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        assertNotNull(page);
        assertEquals(View.VISIBLE, page.logoutView.getVisibility());
        assertEquals(APP.getString(R.string.setting_title_clear_cache), page.clearCacheView.titleView.getText().toString());
        assertEquals(View.GONE, page.aboutView.switchView.getVisibility());

        Thread.sleep(250);
        page.clearCacheView.performClick();
        MiscFixture.waitFor(() -> !cached.exists() && MiscFixture.toasts().contains(APP.getString(R.string.clean_cache_succ)));

        Thread.sleep(250);
        page.logoutView.performClick();
        MiscFixture.idle();
        MiscFixture.clickInDialog(APP.getString(R.string.btn_signout));
        assertFalse(Account.getInstance().hasTokenAndKey());
        assertEquals(View.GONE, page.logoutView.getVisibility());
        assertTrue(MiscFixture.container.get().isFinishing());
    }

    @Test
    public void accountAndSecurityOpensItsPage() throws Exception {
        Account.getInstance().token = "tok";
        Account.getInstance().privateKey = "key";
        try {
            HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);

            onacct.AppUi.tap(page.accountSafeView);
            MiscFixture.idle();

            assertTrue(MiscFixture.container.get().getCoverFragmentManager().getTopFragment() instanceof AccountsAndSafetyFragment);
        } finally {
            Account.getInstance().token = "";
            Account.getInstance().privateKey = "";
        }
    }

    @Test
    public void scoreOpensTheSurveyAndTeenagerModeReopensTheShelf() throws Exception {
        HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        Thread.sleep(250);
        page.scoreView.performClick();
        MiscFixture.idle();
        // The survey page opens over the settings.
        BaseFragment survey = MiscFixture.container.get().getCoverFragmentManager().getTopFragment();
        assertNotSame(page, survey);
        String url = survey.getArguments().getString("url");
        assertTrue(url, url.contains("/zybk/activity/nps"));

        // The teenager-mode page (a plugin) switches the mode through PluginRely.
        try {
            PluginRely.changeMode(true);
            assertTrue(TeenagerModeManager.getInstance().isTeenagerMode());
            assertTrue(SPHelperTemp.getInstance().getBoolean("KEY_TEENAGER_MODE_FLAG", false));
            Intent shelf = shadowOf(MiscFixture.container.get()).getNextStartedActivity();
            assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
            assertTrue(shelf.getBooleanExtra("changeMode", false));
            assertEquals(1, shelf.getIntExtra("navPosition", 0));
            // Asking for the mode already on does nothing.
            PluginRely.changeMode(true);
            assertNull(shadowOf(MiscFixture.container.get()).getNextStartedActivity());
        } finally {
            PluginRely.changeMode(false);
        }
        assertFalse(SPHelperTemp.getInstance().getBoolean("KEY_TEENAGER_MODE_FLAG", true));
    }

    @Test
    public void aLoginEndingAfterTheSettingsPageClosedOpensNothing() throws Exception {
        HomeSettingFragment page = MiscFixture.open(HomeSettingFragment.class, null);
        Thread.sleep(250);
        // Logged out, the privacy row asks for a login first; the user then leaves the settings.
        page.privacyView.performClick();
        MiscFixture.idle();
        Intent login = shadowOf(MiscFixture.container.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        MiscFixture.container.pause().stop().destroy();

        LoginHelper.finishLoginResult(true);
        MiscFixture.idle();
        assertNull(shadowOf(MiscFixture.container.get()).getNextStartedActivity());
    }
}
