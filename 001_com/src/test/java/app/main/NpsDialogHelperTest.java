package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NpsDialogHelperTest {

    @Rule public final TestServer server = new TestServer();

    private final NpsDialogHelper nps = NpsDialogHelper.getInstance();

    @Before
    public void setUp() {
        FreshStart.reset();
        nps.npsUrl = null;
        nps.waitingForLogin = false;
        MiscFixture.open(HomeSettingFragment.class, null);
    }

    @After
    public void tearDown() {
        nps.dismissDialog();
        Account.getInstance().accountInfo.userName = "";
        Account.getInstance().token = "";
    }

    /** A signed-in user; at start-up the app asks whether to survey them, and the server says yes. */
    private void askForTheSurvey() throws Exception {
        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
        server.enqueue("/zybk/api/popup/nps", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"open\":true,"
                + "\"show\":true,\"timeLimit\":600,\"daysLimit\":86400,\"url\":\"https://www.bookhub.example/nps\"}}"));
        nps.tryShowNps();
        MiscFixture.waitFor(() -> "https://www.bookhub.example/nps".equals(nps.npsUrl));
    }

    @Test
    public void theSurveyShowsOnceTheUserHasReadLongEnough() throws Exception {
        askForTheSurvey();
        assertEquals(86400, SPHelper.getInstance().getInt("timeIntervalForShowDialogNps", -1));

        // The shelf reports the reading time in minutes: 9 is too short for a 600 s limit, 10 is enough.
        nps.onReadingTimeChanged(MiscFixture.container.get(), 9);
        assertNull(ShadowDialog.getLatestDialog());
        nps.onReadingTimeChanged(MiscFixture.container.get(), 10);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(nps.dialog.isShowing());
        assertTrue(SPHelper.getInstance().getInt("timeForShowDialogNps", 0) > 0);

        // Closing it ends this survey.
        nps.dismissDialog();
        MiscFixture.idle();
        assertNull(nps.npsUrl);
    }

    @Test
    public void readingTimeReportedAgainWhileTheSurveyIsOpenShowsNoSecondSurvey() throws Exception {
        askForTheSurvey();

        nps.onReadingTimeChanged(MiscFixture.container.get(), 10);
        ZYDialog survey = nps.dialog;
        nps.onReadingTimeChanged(MiscFixture.container.get(), 11);

        assertSame(survey, nps.dialog);
        assertTrue(survey.isShowing());
    }
}
