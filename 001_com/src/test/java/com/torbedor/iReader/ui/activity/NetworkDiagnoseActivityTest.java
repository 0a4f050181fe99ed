package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.vellelor.iReaderFree.R;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.diagnose.HostTask;
import app.model2.NoteBean;
import app.presenter.NetworkDiagnosePresenter;
import misc.MiscFixture;
import testsupport.FreshStart;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnoseActivityTest {

    @Before
    public void setUp() {
        FreshStart.reset();
        MiscFixture.onTop(NetworkDiagnoseActivity.class);
    }

    private NetworkDiagnoseActivity open() {
        NetworkDiagnoseActivity activity = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
        MiscFixture.idle();
        return activity;
    }

    private static NetworkDiagnoseFragment page(NetworkDiagnoseActivity activity) {
        return (NetworkDiagnoseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Only the no-network branch is driven here: with a network the page resolves and pings the
     * app's hosts, which would leave this machine.
     */
    @Test
    public void withoutANetworkItOffersTheSystemSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkDiagnoseActivity activity = open();
        NetworkDiagnoseFragment page = page(activity);
        assertEquals(View.GONE, page.scrollView.getVisibility());
        assertNotNull(page.errorView);
        assertEquals(activity.getString(R.string.no_net), ((TextView) ((ViewGroup) page.errorView).getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.go_set_up), ((TextView) page.errorView.findViewById(R.id.bt_net_error)).getText().toString());
        page.errorView.findViewById(R.id.bt_net_error).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.SETTINGS", settings.getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * The book file step's callback is driven directly, on a page opened without a network so that
     * no diagnosis runs: a fetched body other than "ok" fails the step, and so the final result.
     */
    @Test
    public void aBookFileThatIsNotOkMakesTheFinalResultAbnormal() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkDiagnoseActivity activity = open();
        NetworkDiagnoseFragment page = page(activity);
        NetworkDiagnosePresenter presenter = page.getPresenter();
        presenter.bookHostTask = new HostTask(null, "book.d.bookcdn.example");
        Method create = NetworkDiagnosePresenter.class.getDeclaredMethod("createBookFileTask");
        create.setAccessible(true);
        create.invoke(presenter);
        NoteBean note = new NoteBean();
        note.setNote("<html>404</html>");
        presenter.bookFileTask.callback.onSuccess(note);
        presenter.new DoneCallback().onDone();
        MiscFixture.idle();
        assertEquals(activity.getString(R.string.diagnose_result_abnormal), page.resultText.getText().toString());
    }
}
