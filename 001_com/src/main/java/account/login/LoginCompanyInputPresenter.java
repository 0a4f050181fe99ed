/*
 * Turns an entered company account into the next login step. The first call for an account asks
 * the server for its company records. The result comes back through onAccountInput on the UI
 * thread, which opens the password page directly for a single record or a chooser for several.
 * companyAccount and companies cache the last query, so submitting the same account again skips
 * the network.
 */
package account.login;

import android.text.TextUtils;

import account.AccountTaskBase;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.fragment.LoginCompanyInputAccountFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginCompanyInputPresenter extends FragmentPresenter<LoginCompanyInputAccountFragment> {

    /**
     * 当前输入的账号
     */
    public String companyAccount;
    /**
     * 对应账号的档案列表
     */
    public JSONArray companies;

    public LoginCompanyInputPresenter(LoginCompanyInputAccountFragment view) {
        super(view);
    }

    public void onAccountInput(String account) {
        if (!isViewAttached()) {
            return;
        }
        // Entering a different account drops the cached records so they are not reused for it.
        if (companies != null && !TextUtils.equals(companyAccount, account)) {
            companyAccount = null;
            companies = null;
        }
        // An empty cached array also triggers a new query.
        if (companies == null || companies.length() == 0) {
            queryCompany(account);
        } else {
            if (companies.length() == 1) {
                // A single record supplies the id, display name and logo; optString returns an
                // empty string for a missing key. A null object opens nothing.
                JSONObject object = companies.optJSONObject(0);
                if (object != null) {
                    String companyId = object.optString("companyId");
                    String companyName = object.optString("displayName");
                    String companyLogo = object.optString("logo");
                    getView().openPasswordFragment(account, companyId, companyName, companyLogo);
                }
            } else {
                // Several records are passed on to the chooser as JSON text.
                getView().openSelectCompanyFragment(account, companies.toString());
            }
        }
    }

    private void queryCompany(String account) {
        // An empty account sends no request and gives no feedback.
        if (StringUtil.isEmpty(account)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("companyUser", account);
        params.put("channelId", Device.channel);
        params.put("versionId", Device.APP_UPDATE_VERSION);
        params.put("device", DeviceInfor.mModelNumber);
        AccountTaskBase.putSignature(params);
        // Asks NetHelper to show its progress dialog for this post.
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.common_tip_progress));
        NetHelper.getInstance().post(URL.URL_LOGIN_COMPANY_QUERY_COMPANY, params, new CompanyQueryCallback(this, account));
    }

    /**
     * Keeps the account it was created for, so the result is stored against the queried value even
     * if the field has changed since.
     */
    private static class CompanyQueryCallback implements IRequestCallback<JSONArray> {
        private final String account;
        private final LoginCompanyInputPresenter presenter;

        CompanyQueryCallback(LoginCompanyInputPresenter presenter, String account) {
            this.presenter = presenter;
            this.account = account;
        }

        @Override
        public void onSuccess(JSONArray result, boolean fromCache) {
            // The result is handled on the UI thread because it calls back into the view.
            Util.runOnUiThread(new CompanyQueryResultRunnable(this, result));
        }

        @Override
        public void onFailed(NetException error) {
            APP.showToast(StringUtil.isBlank(error.msg) ? APP.getString(R.string.error_common_progress) : error.msg);
        }
    }

    private static class CompanyQueryResultRunnable implements Runnable {

        private final CompanyQueryCallback callback;
        private final JSONArray array;

        CompanyQueryResultRunnable(CompanyQueryCallback callback, JSONArray array) {
            this.callback = callback;
            this.array = array;
        }

        @Override
        public void run() {
            // Only a non-empty array is cached. Re-entering onAccountInput then takes the cached
            // branch, because companyAccount now equals the account.
            if (array != null && array.length() > 0) {
                callback.presenter.companyAccount = callback.account;
                callback.presenter.companies = array;
                callback.presenter.onAccountInput(callback.account);
            } else {
                APP.showToast(R.string.error_data);
            }
        }
    }
}
