/*
 * Loads the push-notification settings from the server when called, with a loading dialog
 * configured before the request, and passes the JSON to the view or shows a retry state. Each
 * callback returns early once the view is detached, so no view is touched after the fragment goes
 * away.
 */
package settings.presenter;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.setting.ui.fragment.PushSettingFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.reader.util.ApiUrlBuilder;

import java.util.Map;

import org.json.JSONObject;

public class PushSettingPresenter extends FragmentPresenter<PushSettingFragment> {

    public PushSettingPresenter(PushSettingFragment fragment) {
        super(fragment);
    }

    public void loadPushSettings() {
        // The request parameters come from ApiUrlBuilder.buildParams(true) and are not built here.
        Map<String, String> params = ApiUrlBuilder.buildParams(true);
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.common_loadind_desc));
        NetHelper.getInstance().get(URL.URL_GET_SETTING_PUSH_INFO, new IRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data, boolean fromDB) {
                if (!isViewAttached()) {
                    return;
                }
                // The JSON is passed on as received, and parsing is left to the fragment.
                getView().showPushList(data);
            }

            @Override
            public void onFailed(NetException exception) {
                if (!isViewAttached()) {
                    return;
                }
                getView().showRetry();
                // After the retry state is shown, the exception is also passed to
                // NetHelper.handleLogin.
                NetHelper.handleLogin(exception);
            }
        }, params, NetProxy.CacheMode.NET_ONLY);
    }

}
