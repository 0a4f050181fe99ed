package com.torbedor.iReader.setting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.account.Account;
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
}
