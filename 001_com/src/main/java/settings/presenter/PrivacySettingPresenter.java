/*
 * Backs the privacy settings screen: onViewCreated calls loadSettings, which fetches the current
 * switches from the server and passes four booleans to the fragment, or shows a load error. The
 * two toggle methods work out the new state from the switch item, send it with a progress dialog,
 * and set the item's checked state only in the success callback, so on failure the switch stays as
 * it was. The note-privacy flag is local: it is written through a lazily created ConfigChanger and
 * read back from ConfigMgr's read config.
 */
package settings.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.fragment.PrivacySettingFragment;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivacySettingPresenter extends FragmentPresenter<PrivacySettingFragment> {


    public ConfigChanger configChanger;

    public PrivacySettingPresenter(PrivacySettingFragment fragment) {
        super(fragment);
    }

    public void toggleRecommend(final SettingItemView item) {
        // The item's tag names the server parameter to send; a null item, or a tag that is not a
        // String or is empty, returns before any request.
        String key = item != null && item.getTag() instanceof String ? (String) item.getTag() : "";
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The new state is the opposite of the current switch, but the switch itself moves only
        // once the server answers.
        final boolean checked = !item.isSwitchOn();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userName", PluginRely.getUserName());
        // The value is inverted when sent: turning the switch on sends "0", and turning it off
        // sends "1".
        paramsMap.put(key, checked ? "0" : "1");
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.tip_submit));
        NetHelper.getInstance().get(URL.URL_PERSON_RECOMMEND_REPORT, new IRequestCallback<String>() {
            @Override
            public void onSuccess(String data, boolean fromDB) {
                if (isViewAttached() && item != null) {
                    item.setSwitchChecked(checked);
                }
            }

            @Override
            public void onFailed(NetException exception) {
                // A failure shows a toast through NetHelper and leaves the switch unchanged.
                NetHelper.handleFailedByToast(PrivacySettingPresenter.this, exception, APP.getString(R.string.tips_setting_fail));
            }
        }, paramsMap, NetProxy.CacheMode.NET_ONLY);
    }

    public void setNoteDefaultPrivate(boolean open) {
        // Created on first use and reused by later calls.
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNoteDefaultPrivate(open);
    }

    /**
     * Unlike toggleRecommend, the state goes out as the literal "true" or "false" under "status",
     * with the user name under "usr".
     */
    public void toggleAnonymousRank(final SettingItemView item) {
        if (item == null) {
            return;
        }
        final boolean checked = !item.isSwitchOn();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("status", checked ? "true" : "false");
        paramsMap.put("usr", PluginRely.getUserName());
        NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.tip_submit));
        NetHelper.getInstance().get(URL.URL_SETTING_READ_RANK_ANONYMOUS, new IRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data, boolean fromDB) {
                if (isViewAttached() && item != null) {
                    item.setSwitchChecked(checked);
                }
            }

            @Override
            public void onFailed(NetException exception) {
                NetHelper.handleFailedByToast(PrivacySettingPresenter.this, exception, APP.getString(R.string.tips_setting_fail));
            }
        }, paramsMap, NetProxy.CacheMode.NET_ONLY);
    }

    public void loadSettings() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("usr", PluginRely.getUserName());
        NetHelper.getInstance().get(URL.URL_GET_SETTING_INFO, new IRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data, boolean fromDB) {
                if (!isViewAttached()) {
                    return;
                }
                // A null or empty body is treated the same way as a failed request.
                if (data == null || data.length() == 0) {
                    getView().showLoadError();
                    return;
                }
                // Each switch sits in a nested object:
                // {"setAutoSecretRead":{"autoSecretRead":true}} yields true, while a missing outer
                // key or inner value yields false.
                boolean allowRecommend = readSwitch(PrivacySettingPresenter.this, data, "setPersonRecommend", "switchRecommend");
                boolean allowRank = readSwitch(PrivacySettingPresenter.this, data, "setAnonymousRank", "anonymousRank");
                // Both rank values come from the same nested object, read under different inner
                // keys.
                boolean allowRankAnonymous = readSwitch(PrivacySettingPresenter.this, data, "setAnonymousRank", "isShow");
                boolean autoPrivate = readSwitch(PrivacySettingPresenter.this, data, "setAutoSecretRead", "autoSecretRead");
                getView().showContent(allowRecommend, allowRankAnonymous, allowRank, autoPrivate);
            }

            @Override
            public void onFailed(NetException exception) {
                if (!isViewAttached()) {
                    return;
                }
                getView().showLoadError();
            }
        }, paramsMap, NetProxy.CacheMode.NET_ONLY);
    }

    /**
     * A static wrapper that only delegates to the instance's private helper.
     */
    public static boolean readSwitch(PrivacySettingPresenter presenter, JSONObject info, String versionKey, String valueKey) {
        return presenter.readJsonSwitch(info, versionKey, valueKey);
    }

    private boolean readJsonSwitch(JSONObject info, String versionKey, String valueKey) {
        if (info != null && info.has(versionKey)) {
            // optJSONObject gives null when the value is not an object, so a value such as
            // "setPersonRecommend": 1 reads as false.
            JSONObject json = info.optJSONObject(versionKey);
            return json != null && json.optBoolean(valueKey);
        }
        return false;
    }

    public boolean isNoteDefaultPrivate() {
        // Read from the local read config, so it reflects setNoteDefaultPrivate without any
        // network call.
        return ConfigMgr.getInstance().getReadConfig().mEnableNoteDefaultPrivate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view creation starts a fresh load.
        loadSettings();
    }

}
