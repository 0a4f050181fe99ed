/*
 * Holds editable copies of the URL type, protocol, channel, version and base URL, taken from
 * static config values when the presenter is created, plus two flags. saveSettings writes these
 * values to a named SharedPreferences file, and clearSettings empties that same file. Both then
 * call DgConfig.emptyHook. The environment labels are built in onCreate.
 */
package app.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.reader.util.DgConfig;

public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    /**
     * Each of these is copied once from a static when the object is built, so later changes to
     * those statics are not seen here.
     */
    public int urlType = DgConfig.urlType;
    public String httpProtocolType = DgConfig.httpProtocol;
    public int defaultType = DgConfig.configure;

    public String channel = Device.channel;
    public String appUpdateVersion = Device.APP_UPDATE_VERSION;
    public String baseUrl = URL.URL_BASE_PHP;

    public boolean miniprogramRelease = true;
    public boolean beventRealTime = false;

    public SparseArray<String> envNames;

    /**
     * The labels are keyed 1 and 3 and are built only in onCreate, so envNames is null before that
     * call.
     */
    private void initEnvironmentNames() {
        envNames = new SparseArray<String>();
        envNames.put(1, "测试");
        envNames.put(3, "正式");
    }

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
    }

    /**
     * Removes every key in the file saveSettings writes, committed asynchronously through apply.
     */
    public void clearSettings() {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP",
                APP.getPreferenceMode());

        sp.edit().clear().apply();
        DgConfig.emptyHook();
    }

    /**
     * urlType, httpProtocolType and both boolean flags are always written. channel, version and
     * apkUrl are written only when non-empty, so a blank argument keeps the previously stored
     * value. apkUrl goes under the custom_host key. The channel stored is the argument, which
     * shadows the field of that name.
     */
    public void saveSettings(String apkVersion, String channel, String version, String apkUrl) {

        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP",
                APP.getPreferenceMode());

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("com.torbedor.iReader.UrlType", urlType);
        editor.putString("com.torbedor.iReader.httpProtocolType", httpProtocolType);
        if (!TextUtils.isEmpty(channel))
            editor.putString("com.torbedor.iReader.channel", channel);
        if (!TextUtils.isEmpty(version))
            editor.putString("com.torbedor.iReader.innerversion", version);
        if (!TextUtils.isEmpty(apkUrl)) editor.putString("com.torbedor.iReader.custom_host", apkUrl);

        editor.putBoolean("com.torbedor.iReader.isMiniprogramRelease", miniprogramRelease);
        editor.putBoolean("com.torbedor.iReader.beventRealTime", beventRealTime);

        editor.apply();
        DgConfig.emptyHook();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initEnvironmentNames();
    }
}
