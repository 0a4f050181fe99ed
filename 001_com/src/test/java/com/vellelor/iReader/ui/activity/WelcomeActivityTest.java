package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.main.MainTabs;
import app.splash.SplashAd;
import guide.GuideManager;
import privacy.PrivacyDialogHelper;
import splash.SplashAdView;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * The cold start through the launcher activity, as a user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    static final String SPLASH = "/zybk/api/sys/upappad";
    static final String CONFIG = "/zybk/api/sys/conf";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    /**
     * The start's worker thread goes on after the shelf is opened (config, plug-ins, fonts); it
     * ends within this test so it cannot reach the next test's server.
     */
    @After
    public void awaitStartThread() throws InterruptedException {
        joinStartThread();
    }

    static void joinStartThread() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(WelcomeActivity.class.getName() + "$")) {
                    thread.join(20_000);
                    break;
                }
            }
        }
    }

    @Test
    public void coldStartAsksConsentLoadsSplashAndOpensMainTabs() throws Exception {
        server.enqueue(SPLASH, new MockResponse().setBody(
                "{\"code\":0,\"body\":{\"timeout\":1200,\"dayStartTime\":\"07:30\",\"dayEndTime\":\"21:30\",\"showtime\":3}}"));
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();

        // Nothing is asked of the server before the user has agreed.
        assertTrue(server.requests().isEmpty());
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrivacyDialogHelper.isAgreed());
        assertTrue(SPHelperTemp.getInstance().getBoolean("privacyDialogConfirm", false));

        RecordedRequest splash = server.awaitRequest(SPLASH);
        assertNotNull(splash);
        HttpUrl url = TestServer.url(splash);
        assertEquals("https", url.scheme());
        assertEquals("ir.bookhub.example", url.host());
        // The splash answer is applied on the main thread before its 500 ms limit runs out.
        for (long end = System.currentTimeMillis() + 10_000; SplashAd.getTimeout() != 1200 && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(1200, SplashAd.getTimeout());
        assertEquals("07:30,21:30", SplashAd.getDayStandard());
        // The consent starts the domain config fetch too.
        assertNotNull(server.awaitRequest(CONFIG, "name", "domain"));

        Intent next = nextStarted(welcome);
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        // A first run marks the user as new, so the one-time guides are due.
        assertEquals(GuideManager.USER_NEW, SPHelperTemp.getInstance().getInt(GuideManager.KEY_USER_TYPE, 0));

        ActivityBookShelf shelf = Robolectric.buildActivity(ActivityBookShelf.class, next).setup().get();
        idle();
        MainTabFragment tabs = (MainTabFragment) shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(tabs.isResumed());
        assertEquals(MainTabs.TAB_COUNT, tabs.tabLayout.getTabCount());
        // Without an account the store tab opens first.
        assertEquals(MainTabs.TAB_STORE, MainTabs.currentTab);
    }

    @Test
    public void declinedConsentStillOpensTheShelfButFetchesNothingAndIsNotAskedAgainForTwoDays() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        privacyDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(PrivacyDialogHelper.isAgreed());
        long declinedAt = SPHelperTemp.getInstance().getLong("KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP", 0);
        assertTrue(declinedAt > 0);
        Intent next = nextStarted(welcome);
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        // The splash is still asked for, the domain config only after consent.
        assertNotNull(server.awaitRequest(SPLASH));
        awaitStartThread();
        for (RecordedRequest request : server.requests()) {
            HttpUrl url = TestServer.url(request);
            assertFalse(url.encodedPath().startsWith(CONFIG) && "domain".equals(url.queryParameter("name")));
        }

        // A new start within two days asks no more.
        ShadowDialog.reset();
        PrivacyDialogHelper.dialogController = null;
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(PrivacyDialogHelper.shouldShowPrivacyDialog());
        // After two days it asks again.
        SPHelperTemp.getInstance().setLong("KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP",
                declinedAt - PrivacyDialogHelper.SHOW_INTERVAL_MS - 1);
        assertTrue(PrivacyDialogHelper.shouldShowPrivacyDialog());
    }

    @Test
    public void splashAnswerWithAnErrorCodeChangesNothingAndTheStartGoesOn() throws Exception {
        PrivacyDialogHelper.applyPrivacyChoice(true);
        server.enqueue(SPLASH, new MockResponse().setBody("{\"code\":3,\"body\":{\"timeout\":2500}}"));
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        // Consent given earlier: no dialog, the start goes straight on.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(server.awaitRequest(SPLASH));
        Intent next = nextStarted(welcome);
        assertEquals(ActivityBookShelf.class.getName(), next.getComponent().getClassName());
        assertEquals(SplashAd.DEFAULT_TIMEOUT, SplashAd.getTimeout());
    }

    @Test
    public void tappingAnImageAdWithALinkOpensTheLinkAndStopsTheCountdown() throws Exception {
        PrivacyDialogHelper.applyPrivacyChoice(true);
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue("/ad/splash.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(SPLASH, new MockResponse().setBody("{\"code\":0,\"body\":{\"showtime\":3000,"
                + "\"url\":\"https://ir.bookhub.example/ad/splash.png\",\"link\":\"https://ir.bookhub.example/ad/page\"}}"));
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        SplashAdView splash = welcome.get().splashView;
        for (long end = System.currentTimeMillis() + 10_000; splash.countDownTimer == null && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull("the ad's countdown", splash.countDownTimer);

        splash.adContainer.performClick();
        idle();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals("https://ir.bookhub.example/ad/page", next.getStringExtra("url"));
        assertFalse(shadowOf(splash.countDownTimer).hasStarted());
    }

    @Test
    public void tappingAnImageAdWithALinkInASplashWithoutAHandlerDoesNothing() {
        SplashAdView splash = new SplashAdView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        SplashAd ad = new SplashAd(null);
        ad.adBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ad.jumpLink = "https://ir.bookhub.example/ad/page";
        splash.setAd(ad);

        splash.adContainer.performClick();
        assertFalse(splash.skipPending);
    }

    @Test
    public void launcherIntentThatOnlyBroughtTheTaskToFrontFinishesAtOnce() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.splashView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog privacyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * The splash, the init thread and the 300 ms logo time run on; the activity the start ends in.
     */
    public static Intent nextStarted(ActivityController<WelcomeActivity> welcome) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(welcome.get()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the start never left the splash");
    }
}
