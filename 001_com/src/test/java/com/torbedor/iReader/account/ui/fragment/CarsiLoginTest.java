package com.torbedor.iReader.account.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.account.ui.adapter.LoginCarsiAdapter;
import com.vellelor.iReaderFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import onacct.LoginPageTestBase;

/** University login: the CARSI school list from the server, then the school's SSO page. */
@RunWith(RobolectricTestRunner.class)
public class CarsiLoginTest extends LoginPageTestBase {

    static final String IDP_LIST = "/zyuc/api/carsi/idplist";


    private LoginCarsiFragment openSchoolList() throws InterruptedException {
        LoginFragment login = (LoginFragment) top();
        login.agreementCheck.setChecked(true);
        AppUi.tap(login.rootView.findViewById(R.id.layout_login_carsi));
        AppUi.idle();
        return (LoginCarsiFragment) top();
    }

    @Test
    public void schoolFromTheListOpensItsSignOnPage() throws Exception {
        server.enqueue(IDP_LIST, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":["
                + "{\"companyId\":\"u2\",\"companyName\":\"Zeta University\",\"url\":\"https://sso.zeta.example/login\"},"
                + "{\"companyId\":\"u1\",\"companyName\":\"Alpha College\",\"url\":\"https://sso.alpha.example/login\"}]}}"));
        final LoginCarsiFragment list = openSchoolList();
        RecordedRequest request = server.awaitRequest(IDP_LIST);
        AppUi.await(() -> list.adapter.getItemCount() == 2);

        assertNotNull(request);
        // Sorted by the first letter, each letter in the side index.
        assertEquals("Alpha College", list.adapter.items.get(0).companyName);
        assertEquals("A", list.getPresenter().letters.get(0));
        assertEquals(Integer.valueOf(1), list.getPresenter().letterIndex.get("Z"));

        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 1080, 1920);
        ((LoginCarsiAdapter.CarsiViewHolder) list.recyclerView.findViewHolderForAdapterPosition(1)).nameText.performClick();
        AppUi.idle();

        assertTrue(top() instanceof LoginCarsiWebFragment);
        LoginCarsiWebFragment web = (LoginCarsiWebFragment) top();
        assertEquals("https://sso.zeta.example/login", web.getArguments().getString("url"));
        AppUi.await(() -> shadowOf(web.getWebView()).getLastLoadedUrl() != null);
        assertEquals("https://sso.zeta.example/login", shadowOf(web.getWebView()).getLastLoadedUrl());

        // A school site that never finishes loading is given up on after 20 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(LoginCarsiWebFragment.TIMEOUT_MILLIS));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSignOnPageWithAnExpiredCertificateIsNotLoaded() throws Exception {
        server.enqueue(IDP_LIST, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":["
                + "{\"companyId\":\"u3\",\"companyName\":\"Eta College\",\"url\":\"https://sso.eta.example/login\"}]}}"));
        final LoginCarsiFragment list = openSchoolList();
        AppUi.await(() -> list.adapter.getItemCount() == 1);
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.recyclerView.layout(0, 0, 1080, 1920);
        ((LoginCarsiAdapter.CarsiViewHolder) list.recyclerView.findViewHolderForAdapterPosition(0)).nameText.performClick();
        AppUi.idle();
        LoginCarsiWebFragment web = (LoginCarsiWebFragment) top();

        // The school's certificate has expired; the user takes the dialog's right-hand button.
        final boolean[] proceeded = {false};
        final boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { cancelled[0] = true; }
        };
        shadowOf(web.getWebView()).getWebViewClient().onReceivedSslError(web.getWebView(), handler,
                new SslError(SslError.SSL_EXPIRED, new SslCertificate("sso.eta.example", "Eta CA", new Date(0), new Date(1000)), "https://sso.eta.example/login"));
        AppUi.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUi.idle();
        assertTrue(cancelled[0]);
        assertFalse(proceeded[0]);
    }

    @Test
    public void searchFindsSchoolsByName() throws Exception {
        server.enqueue(IDP_LIST, new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"lists\":["
                + "{\"companyId\":\"u2\",\"companyName\":\"Zeta University\",\"url\":\"https://sso.zeta.example/\"},"
                + "{\"companyId\":\"u1\",\"companyName\":\"Alpha College\",\"url\":\"https://sso.alpha.example/\"}]}}"));
        final LoginCarsiFragment list = openSchoolList();
        AppUi.await(() -> list.adapter.getItemCount() == 2);

        list.getPresenter().filterUniversities("Univ");
        assertEquals(1, list.searchAdapter.getItemCount());
        assertEquals("u2", list.searchAdapter.items.get(0).companyId);
        list.getPresenter().filterUniversities("Nowhere");
        assertEquals(0, list.searchAdapter.getItemCount());
    }

    @Test
    public void listRefusedShowsTheServerMessage() throws Exception {
        server.enqueue(IDP_LIST, new MockResponse().setBody("{\"code\":500,\"msg\":\"list unavailable\",\"body\":{}}"));
        int toasts = ShadowToast.shownToastCount();
        final LoginCarsiFragment list = openSchoolList();
        assertNotNull(server.awaitRequest(IDP_LIST));

        assertEquals("list unavailable", AppUi.awaitToast(toasts));
        assertEquals(0, list.adapter.getItemCount());
    }
}
