package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misc.MiscFixture;
import privacy.PrivacyDialogHelper;
import testsupport.FreshStart;

@RunWith(RobolectricTestRunner.class)
public class PopupDispatcherTest {

    @Before
    public void setUp() {
        FreshStart.reset();
        PrivacyDialogHelper.initialized = true;
        OldWelfareDialogs.oldDialogShown = false;
    }

    @After
    public void tearDown() {
        Account.getInstance().accountInfo.userName = "";
        Account.getInstance().token = "";
        PrivacyDialogHelper.initialized = false;
    }

    @Test
    public void aReturningUsersWelfareShowsOnTheNextPageOnce() {
        // The check-in answer carries the returning user's welfare.
        PopupDispatcher.handleOldUser("{\"oldUser\":{\"title1\":\"10元\"},\"other\":1}");
        // Logged out: the next page shows nothing.
        MiscFixture.open(HomeSettingFragment.class, null);
        assertNull(ShadowDialog.getLatestDialog());

        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
        MiscFixture.open(HomeSettingFragment.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("10元", ((TextView) dialog.findViewById(R.id.user_welfare_old_money)).getText().toString());
        assertEquals("", SPHelperTemp.getInstance().getString("userOldWelfareDialogData", ""));

        dialog.findViewById(R.id.user_welfare_old_btn).performClick();
        MiscFixture.idle();
        MiscFixture.open(HomeSettingFragment.class, null);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWelfareWithoutATitleDoesNotBlockTheNextOne() {
        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
        PopupDispatcher.handleOldUser("{\"oldUser\":{\"title2\":\"x\"}}");
        MiscFixture.open(HomeSettingFragment.class, null);
        assertNull(ShadowDialog.getLatestDialog());

        PopupDispatcher.handleOldUser("{\"oldUser\":{\"title1\":\"10元\"}}");
        MiscFixture.open(HomeSettingFragment.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("10元", ((TextView) dialog.findViewById(R.id.user_welfare_old_money)).getText().toString());
    }
}
