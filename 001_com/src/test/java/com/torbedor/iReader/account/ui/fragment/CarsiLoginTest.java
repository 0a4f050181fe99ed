package com.torbedor.iReader.account.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.torbedor.iReader.account.ui.adapter.LoginCarsiAdapter;
import com.vellelor.iReaderFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import onacct.AppUi;
import onacct.LoginPageTestBase;

/** Job 54: university login: the CARSI school list from the server, then the school's SSO page. */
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
