package com.torbedor.iReader.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import app.permission.PermissionUtils;
import onacct.AppUi;
import testsupport.FreshStart;
import testsupport.TestServer;

/**
 * Redeem a library code where you are: the page asks (redeemCodeByLatLon), the app takes
 * the device's location, asks the server for the library sites there and joins the one found.
 * Without the location permission, the app's notice shows while the system asks.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteJoinTest {

    static final String SITES = "/zyuc/api/rent/citystudy";
    static final String EXCHANGE = "/zyuc/api/gift/exchange";
    static final String SCAN = "/zybk/api/book/scan";

    @Rule public final TestServer server = new TestServer();

    private ActivityController<ActivityContainer> controller;
    private JavascriptAction js;

    @Before
    public void openRedeemPage() {
        FreshStart.reset();
        SiteLocalManager.getInstance().mIsRequesting = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The device knows where it is (the location is a device: its last fix is given here).
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);

        AppUi.onTop(ActivityContainer.class);
        controller = Robolectric.buildActivity(ActivityContainer.class,
                new Intent().putExtra("url", "https://ir.bookhub.example/zybook/redeem.html")).setup();
        AppUi.idle();
        WebFragment page = (WebFragment) controller.get().getCoverFragmentManager().getTopFragment();
        js = (JavascriptAction) shadowOf(page.getWebView()).getJavascriptInterface("TorbeDorJS");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        SiteLocalManager.getInstance().mIsRequesting = false;
    }

    private void redeem(String code) {
        js.do_command("{\"Action\":\"redeemCodeByLatLon\",\"Data\":{\"code\":\"" + code + "\",\"companyId\":\"c-77\"}}");
    }

    @Test
    public void codeIsRedeemedAtTheOneSiteNearby() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":[{\"id\":\"site-9\",\"name\":\"City Library\"}]}}"));
        server.enqueue(EXCHANGE, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        redeem("GIFT-42");
        RecordedRequest sites = AppUi.awaitRequest(server, SITES);
        RecordedRequest exchange = AppUi.awaitRequest(server, EXCHANGE);

        HttpUrl where = TestServer.url(sites);
        assertEquals(2.3522, Double.parseDouble(where.queryParameter("lng")), 1e-6);
        assertEquals(48.8566, Double.parseDouble(where.queryParameter("lat")), 1e-6);
        assertEquals("c-77", where.queryParameter("companyId"));
        HttpUrl join = TestServer.url(exchange);
        assertEquals("site-9", join.queryParameter("studyId"));
        assertEquals("GIFT-42", join.queryParameter("code"));
        assertEquals(controller.get().getString(R.string.site_add_success), AppUi.awaitToast(toasts));
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
    }

    @Test
    public void codeWithReservedCharactersReachesTheServerWhole() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":[{\"id\":\"site-9\"}]}}"));
        server.enqueue(EXCHANGE, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));

        redeem("GIFT+42&7");
        RecordedRequest exchange = AppUi.awaitRequest(server, EXCHANGE);

        HttpUrl join = TestServer.url(exchange);
        assertEquals("GIFT+42&7", join.queryParameter("code"));
        assertEquals("site-9", join.queryParameter("studyId"));
    }

    @Test
    public void noSiteNearbyIsSaidAndNothingJoined() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));

        redeem("GIFT-42");
        assertNotNull(AppUi.awaitRequest(server, SITES));
        AppUi.await(() -> !SiteLocalManager.getInstance().mIsRequesting);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
        for (RecordedRequest r : server.requests()) {
            assertFalse(TestServer.url(r).encodedPath().startsWith(EXCHANGE));
        }
    }

    @Test
    public void refusedCodeIsReported() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":[{\"id\":\"site-9\"}]}}"));
        server.enqueue(EXCHANGE, new MockResponse().setBody("{\"code\":30001,\"msg\":\"used code\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();

        redeem("USED-1");
        assertNotNull(AppUi.awaitRequest(server, EXCHANGE));

        assertEquals("used code", AppUi.awaitToast(toasts));
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
    }

    @Test
    public void emptySiteListIsSaidAsNoSiteNearby() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":[]}}"));

        redeem("GIFT-42");
        assertNotNull(AppUi.awaitRequest(server, SITES));
        AppUi.await(() -> !SiteLocalManager.getInstance().mIsRequesting);

        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineWithoutAFixTheJoinEnds() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int toasts = ShadowToast.shownToastCount();

        redeem("GIFT-42");

        assertEquals("网络异常，请连接网络后重试", AppUi.awaitToast(toasts));
        AppUi.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
    }

    @Test
    @Config(shadows = FrameworkLocationManager.class)
    public void withLocationOffTheJoinEnds() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        int toasts = ShadowToast.shownToastCount();

        redeem("GIFT-42");

        assertEquals("获取地理位置失败,请稍后重试", AppUi.awaitToast(toasts));
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
    }

    @Test
    @Config(shadows = UnavailableGeocoder.class)
    public void withoutGeocoderTheFixItselfIsUsed() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));

        redeem("GIFT-42");
        RecordedRequest sites = AppUi.awaitRequest(server, SITES);

        assertNotNull(sites);
        assertEquals(48.8566, Double.parseDouble(TestServer.url(sites).queryParameter("lat")), 1e-6);
    }

    @Test
    public void scanJoinAnsweredWithoutBodyIsReportedAsFailed() throws Exception {
        server.enqueue(SITES, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":[{\"id\":\"site-9\"}]}}"));
        server.enqueue(SCAN, new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}"));
        final String[] failed = new String[1];
        SiteLocalManager.ISiteLocalListener listener = new SiteLocalManager.ISiteLocalListener() {
            @Override
            public void siteLocalSuccess(String msg, boolean closePage, String url) {
            }

            @Override
            public void siteLocalFailed(String msg, boolean closePage) {
                failed[0] = msg;
            }
        };

        SiteLocalManager.getInstance().joinSite(controller.get(), SiteLocalManager.FROM_CAPTURE_CODE,
                "https://ir.bookhub.example/qr?s=1", "c-77", new WeakReference<>(listener));
        assertNotNull(AppUi.awaitRequest(server, SCAN));
        AppUi.await(() -> failed[0] != null);

        assertEquals(controller.get().getString(R.string.site_add_failed), failed[0]);
    }

    /** The framework's lookup refuses a null provider, as getBestProvider gives with every provider off. */
    @Implements(LocationManager.class)
    public static class FrameworkLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            if (provider == null) {
                throw new IllegalArgumentException("invalid null provider");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    /** A device whose geocoding service is not available. */
    @Implements(Geocoder.class)
    public static class UnavailableGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Test
    public void withoutLocationTheNoticeShowsWhileTheSystemAsksAndGoesWithTheAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        redeem("GIFT-42");
        AppUi.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUi.idle();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

        ActivityController<PermissionActivity> system = Robolectric.buildActivity(PermissionActivity.class, ask).setup();
        AppUi.await(() -> PermissionUtils.tipWindow != null && PermissionUtils.tipWindow.get().isShowing());
        PopupWindow notice = PermissionUtils.tipWindow.get();
        assertEquals(controller.get().getString(R.string.privacy_site_tip),
                ((TextView) notice.getContentView().findViewById(R.id.permission_text)).getText().toString());

        // The user refuses: the notice goes and the flow ends.
        ShadowActivity.PermissionsRequest request = shadowOf(system.get()).getLastRequestedPermission();
        system.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        system.pause().stop().destroy();
        assertFalse(notice.isShowing());
        assertFalse(SiteLocalManager.getInstance().mIsRequesting);
    }
}
