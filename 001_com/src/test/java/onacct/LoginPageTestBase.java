package onacct;

import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.FreshStart;
import testsupport.TestServer;

/** The login activity opened on a fresh start, with the local server, for the login pages' tests. */
public abstract class LoginPageTestBase {

    @Rule public final TestServer server = new TestServer();

    protected ActivityController<LoginActivity> controller;

    @Before
    public void openLogin() {
        FreshStart.reset();
        AppUi.onTop(LoginActivity.class);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        AppUi.idle();
    }

    @After
    public void closeLogin() {
        controller.pause().stop().destroy();
    }

    protected BaseFragment top() {
        return controller.get().getCoverFragmentManager().getTopFragment();
    }
}
