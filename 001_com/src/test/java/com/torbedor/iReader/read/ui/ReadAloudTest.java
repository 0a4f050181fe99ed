package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static com.torbedor.iReader.read.ui.TtsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReaderFree.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.observable.TtsUtils;
import testsupport.TestServer;
import tts2.TtsManager;

/**
 * Listen to a book with TTS from the reader. The speech engine is the "plugin_tts"
 * plug-in the app downloads; none is installed here, so the player page opens and offers to
 * download it, and the download goes to the (local) file server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class ReadAloudTest {

    /** Path of the TTS plug-in's download address (PluginManager2.ttsPluginLatest). */
    private static final String PLUGIN_PATH = "/group81/29/Qb/";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        prepareDevice();
        freshTts();
    }

    @Test
    public void ttsButtonOpensThePlayerWhichOffersTheSpeechPluginOffWifi() throws Exception {
        Intent started = tapTtsButton();
        assertEquals("page://main/TTSPlayerFragment", started.getStringExtra("url"));
        ActivityController<ActivityContainer> player = startPage(started);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.get().getCoverFragmentManager().getTopFragment() instanceof TTSPlayerFragment);

        // Not on Wi-Fi: the download is offered first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(APP.getString(R.string.tts_download_no_wifi_tip)));
        assertFalse(requested(server, PLUGIN_PATH));

        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> requested(server, PLUGIN_PATH));
        // The file server has no plug-in: the download fails and says so.
        waitFor(() -> latestToast() != null && latestToast().endsWith(APP.getString(R.string.download_fail)));
    }

    @Test
    public void onWifiThePluginDownloadStartsWithoutAsking() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startPage(tapTtsButton());

        waitFor(() -> requested(server, PLUGIN_PATH));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !texts(dialog.getWindow().getDecorView()).contains(APP.getString(R.string.tts_download_no_wifi_tip)));
    }

    /**
     * A book listened to before and no longer on the shelf keeps its file only while it is the
     * one listened to: listening to another book deletes that file, and puts no record of it back.
     */
    @Test
    public void listeningToAnotherBookDeletesTheUnshelvedBookListenedToBefore() throws Exception {
        File earlier = writeTxt("Earlier.txt", 2, 5);
        TtsUtils.saveBean(TtsUtils.createSaveBean(0, earlier.getPath(), null, 0, "", false, null));
        startPage(tapTtsButton());

        waitFor(() -> TtsManager.getInstance() != null && !earlier.exists());
        assertNull(DBAdapter.getInstance().queryBook(earlier.getPath()));
        assertTrue(new File(TtsManager.getInstance().bookState.saveBean.getFilePath()).exists());
    }
}
