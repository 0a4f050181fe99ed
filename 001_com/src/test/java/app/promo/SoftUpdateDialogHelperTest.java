package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReaderFree.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.jump.IntentJumper;
import hotfix.HotfixManager;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SoftUpdateDialogHelperTest {

    @Rule public final TestServer server = new TestServer();

    private ActivityContainer activity;

    @Before
    public void setUp() {
        FreshStart.reset();
        HotfixManager.sUpdateInfo = null;
        MiscFixture.open(HomeSettingFragment.class, null);
        activity = MiscFixture.container.get();
    }

    private void checkForUpdate(String answer) throws Exception {
        server.enqueue("/webintf/api/getVersionUpdateInfoNew", new MockResponse().setBody(answer));
        IntentJumper.handleIntent(activity, new Intent().setData(Uri.parse("local://SoftUpdateCheck")));
        assertNotNull(server.awaitRequest("/webintf/api/getVersionUpdateInfoNew"));
        MiscFixture.waitFor(() -> HotfixManager.sUpdateInfo != null);
        MiscFixture.idle();
    }

    @Test
    public void aNewerVersionShowsItsNotesAndTheButtonOpensTheDownload() throws Exception {
        checkForUpdate("{\"versionCode\":" + (Integer.parseInt(Device.APP_UPDATE_VERSION) + 1) + ",\"downloadUrl\":\"https://dl.bookhub.example/reader.apk\","
                + "\"force\":false,\"updateMsg\":[\"修复了已知问题\",\"新增听书\"]}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView content = dialog.findViewById(R.id.user_welfare_new_content);
        assertEquals("修复了已知问题\r\n新增听书", content.getText().toString());
        dialog.findViewById(R.id.user_welfare_new_btn).performClick();
        MiscFixture.idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://dl.bookhub.example/reader.apk", opened.getDataString());
    }

    @Test
    public void noDialogWithoutANewerVersionOrNotes() throws Exception {
        checkForUpdate("{\"versionCode\":" + (Integer.parseInt(Device.APP_UPDATE_VERSION) - 1) + ",\"downloadUrl\":\"https://dl.bookhub.example/reader.apk\",\"updateMsg\":[\"旧版\"]}");
        assertNull(ShadowDialog.getLatestDialog());
        HotfixManager.sUpdateInfo = null;
        checkForUpdate("{\"versionCode\":99999999,\"updateMsg\":[]}");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
