/*
 * Drives the company list screen. It fetches pages of company data through a UserInfoManager and
 * delivers them to a weakly held callback, which posts to a main-thread Handler before touching
 * the fragment. It also switches the active company with a signed form POST. All list requests
 * bypass the cache, and loadMore differs only by its flag. A successful switch closes the screen
 * with RESULT_OK; an early stop, event 5 or event 0 hides the shared progress dialog.
 */
package account.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import account.AccountTaskBase;
import account.UserInfoManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.fragment.CompanyListFragment;
import com.torbedor.iReader.account.ui.model.Company;
import com.torbedor.iReader.account.ui.model.CompanyList;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CompanyListPresenter extends FragmentPresenter<CompanyListFragment> {

    /**
     * Used as the default for showType when the arguments carry no value.
     */
    public static int MODE_ORDER_B = 1;
    public static int MODE_ORDER_A = 2;
    public static final int PAGE_SIZE = 21;
    public UserInfoManager requestManager;
    public UserInfoManager.CompanyListCallback listCallback;
    public int showType;
    /**
     * Takes the time field of the latest list delivered, whether from cache or network.
     */
    public long lastUpdateTime;
    /**
     * Bound to the main looper, so callbacks from any thread update the view on the UI thread.
     */
    public Handler handler;
    public CompanyListPresenter(CompanyListFragment view) {
        super(view);
        requestManager = new UserInfoManager();
        listCallback = new CompanyListResultCallback(this);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each early return hides the shared progress dialog before toasting its reason.
     */
    public void changeCompany(final Company company) {
        if (PluginRely.isNetInvalid()) {
            PluginRely.hideProgressDialog();
            PluginRely.showToast(R.string.network_general_error);
            return;
        }
        if (company == null) {
            PluginRely.hideProgressDialog();
            PluginRely.showToast(R.string.operate_fail);
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                // Event 5 ends the flow with RESULT_OK and closes the fragment. Event 0 toasts a
                // failure. Other events are ignored.
                switch (event) {
                    case 5:
                        PluginRely.hideProgressDialog();
                        if (getView() != null) {
                            getView().setResult(Activity.RESULT_OK);
                            getView().finish();
                        }
                        break;
                    case 0:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast(R.string.operate_fail);
                    default:
                        break;
                }

            }
        });
        // Device parameters go into the URL; the user, the company and the signature go into the
        // form body.
        request.postForm(URL.appendURLDeviceParam(URL.URL_COMPANY_CHANGE), buildChangeParams(company));
    }

    /**
     * Builds the form body from the current user and the chosen company, then lets AccountTaskBase
     * add its signature to the same map.
     */
    private Map<String, String> buildChangeParams(Company company) {
        Map<String, String> params = new HashMap<>();
        params.put("usr", PluginRely.getUserName());
        params.put("companyId", company.companyId);
        params.put("companyUser", company.companyUser);
        AccountTaskBase.putSignature(params);
        return params;
    }

    public void refreshList() {
        // Both refreshList and reloadList fetch from the network only, without the load-more flag.
        requestManager.requestCompanyList(NetProxy.CacheMode.NET_ONLY, false, listCallback);
    }

    public void reloadList() {
        requestManager.requestCompanyList(NetProxy.CacheMode.NET_ONLY, false, listCallback);
    }

    public void loadMore() {
        // The true flag marks this as a load-more request. This class keeps no page counter of its
        // own.
        requestManager.requestCompanyList(NetProxy.CacheMode.NET_ONLY, true, listCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getView() != null && getView().getArguments() != null) {
            // Falls back to MODE_ORDER_B when the key is missing. Without any arguments, showType
            // stays 0.
            showType = getView().getArguments().getInt("showType", CompanyListPresenter.MODE_ORDER_B);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both kinds of pending request before the base teardown.
        requestManager.cancelUserInfoRequest();
        requestManager.cancelCompanyListRequest();
        super.onDestroy();
    }

    /**
     * Checks attachment once on the calling thread and again inside the posted Runnable, because
     * the view may detach in between.
     */
    public static class CompanyListResultCallback implements UserInfoManager.CompanyListCallback {

        public WeakReference<CompanyListPresenter> ownerRef;

        public CompanyListResultCallback(CompanyListPresenter owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onCompanyList(final CompanyList list, final boolean fromCache) {
            if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                return;
            }
            ownerRef.get().handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                        return;
                    }
                    // lastUpdateTime copies the list's time before the list is shown.
                    ownerRef.get().lastUpdateTime = list.time;
                    ownerRef.get().getView().showCompanies(list, fromCache);
                }
            });

        }

        @Override
        public void onFailure(boolean fromCache) {
            if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                return;
            }
            ownerRef.get().handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ownerRef.get() == null || !ownerRef.get().isViewAttached()) {
                        return;
                    }
                    // Any failure, from cache or network, shows a generic error with code -1 and
                    // an empty message.
                    ownerRef.get().getView().showError(-1, "");

                }
            });
        }
    }
}
