/*
 * Keeps the main tab fragment's red point in step with account switches and decides which tabs are
 * enabled. The account callback is added in onCreate and removed in onDestroy, so it lives exactly
 * as long as the presenter's create-to-destroy span.
 */
package app.presenter;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {

    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldAccountUUID, String newAccountUUID) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccountUUID, String newAccountUUID) {
            // Attachment is checked before posting and again inside the posted task, since the
            // view can detach in between; false is returned in every case.
            if (!isViewAttached()) return false;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().updateRedPoint();
                }
            });
            return false;
        }
    };

    public MainTabPresenter(MainTabFragment mView) {
        super(mView);
    }

    public boolean isTabEnabled(int id) {
        // Only tab 2 depends on the community state; every other id, including unknown ones, is
        // enabled.
        if (id == 2) {
            return PluginRely.getCommunityState();
        } else {
            return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }
}
