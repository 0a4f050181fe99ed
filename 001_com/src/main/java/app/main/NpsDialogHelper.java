/*
 * Runs a user satisfaction survey shown as a web page in a bottom dialog, using one shared
 * instance whose fields hold the survey state between calls. tryShowNps checks the stored interval
 * and either marks the instance as waiting for login or fetches the survey config. A successful
 * fetch stores the survey URL and the reading-time limit. onReadingTimeChanged then shows the
 * survey once reading time reaches timeLimit / 60, or retries the interval check while still
 * waiting for login. Showing records the time the next interval check starts from, and dismissing
 * clears the URL and the wait flag, so nothing shows again until a new fetch.
 */
package app.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc   : 用户满意度调查助手类
 */

public class NpsDialogHelper {
    /**
     * Compared with readingTime as timeLimit / 60 using integer division: 600 gives 10, 90 gives
     * 1, and the default 0 lets any reading time pass.
     */
    public int timeLimit;  //服务端返回的阅读时长限制(timeLimit)
    /**
     * Epoch seconds cast to int, refreshed on each interval check and each time the survey is
     * shown.
     */
    public int currentTimeSeconds;   //记录的当前时间戳(秒)
    /**
     * Non-empty means a config was fetched and the survey is armed; cleared when the dialog is
     * dismissed.
     */
    public String npsUrl;
    /**
     * Set when the interval allows a fetch but the user is not logged in; cleared when a fetch
     * returns a body and when the dialog is dismissed.
     */
    public boolean waitingForLogin;
    public int readingTime;
    /**
     * The last dialog built by showDialog, used to avoid stacking a second survey and by
     * dismissDialog.
     */
    public ZYDialog dialog;

    public static NpsDialogHelper getInstance() {
        return NpsDialogHelper.SingletonHolder.getInstance();
    }

    /**
     * INSTANCE is created once, when the JVM first initializes SingletonHolder.
     */
    public static class SingletonHolder {
        public static final NpsDialogHelper INSTANCE = new NpsDialogHelper();

        public static NpsDialogHelper getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 请求是否显示Nps
     */
    private void fetchNpsConfig(final Context context) {
        String url = URL.URL_CHECK_NPS;
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        // NET_ONLY sends every call to the network, and a failed request changes no state.
        NetHelper.getInstance().get(url, new IRequestCallback<Object>() {
            @Override
            public void onSuccess(Object result, boolean isCached) {
                try {
                    if (result != null && !TextUtils.isEmpty(result.toString())) {
                        LOG.E("NPS = ", result.toString());
                        JSONObject obj = new JSONObject(result.toString());
                        JSONObject body = obj.optJSONObject("body");
                        if (body != null) {
                            boolean open = body.optBoolean("open", false);  //是否打开开关(控制不显示)
                            // The open flag is saved even when the survey will not be armed,
                            // because canShowNps reads it below Lollipop.
                            SPHelper.getInstance().setBoolean("canShowDialogNps", open);
                            boolean show = body.optBoolean("show", false);   //是否显示
                            int height = body.optInt("height"); //弹窗高度
                            timeLimit = body.optInt("timeLimit");
                            int daysLimit = body.optInt("daysLimit");
                            String npsUrl = body.optString("url");   //弹窗URL
                            // All three conditions must hold to arm the survey; otherwise no URL
                            // is stored and the saved interval is unchanged.
                            if (open && show && !TextUtils.isEmpty(npsUrl)) {
                                SPHelper.getInstance().setInt("timeIntervalForShowDialogNps", daysLimit);
                                setNpsUrl(npsUrl);
                                // Shows at once only for a fetch made from the login-wait retry
                                // with a context and with reading time already past the limit;
                                // tryShowNps passes null, so a survey it arms waits for
                                // onReadingTimeChanged.
                                if (isWaitingForLogin() && context != null) {
                                    if (getReadingTime() >= getTimeLimit() / 60) {
                                        showDialogForUrl(getNpsUrl(), context);
                                    }
                                }
                            }
                            // Cleared whenever a body arrives, so the login wait ends with this
                            // response whether or not the survey was armed.
                            setWaitingForLogin(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(NetException e) {

            }
        }, params, NetProxy.CacheMode.NET_ONLY);
    }

    /**
     * 检查显示间隔，满足条件时请求Nps配置
     */
    private void showNpsIfNeeded(Context context) {
        // Returns early while a URL is armed, so a pending survey is not fetched again.
        if (!canShowNps()) return;
        if (!TextUtils.isEmpty(npsUrl))  //配置完成，在读书环节弹出弹窗
            return;
        // -1 means no interval has been saved yet, and a missing last-show time of 0 makes the gap
        // equal to the current epoch seconds.
        int timeIntervalForShowDialogNps = SPHelper.getInstance().getInt("timeIntervalForShowDialogNps", -1);
        int timeForShowDialogNps = SPHelper.getInstance().getInt("timeForShowDialogNps", 0);
        currentTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        LOG.E("NPS  时间间隔", "当前时间 = " + currentTimeSeconds + "最后显示时间 = " + timeForShowDialogNps + "间隔 = " + (currentTimeSeconds - timeForShowDialogNps) + "服务返回间隔" + timeIntervalForShowDialogNps);
        //没有保存过间隔或者距上次显示已超过间隔才去获取配置
        if (timeIntervalForShowDialogNps == -1 || (currentTimeSeconds - timeForShowDialogNps >= timeIntervalForShowDialogNps)) {
            if (!PluginRely.isLoginSuccess()) {
                LOG.E("NPS", PluginRely.isLoginSuccess() + "");
                // Without login, record the wait and let onReadingTimeChanged run this check again
                // later.
                waitingForLogin = true;
                return;
            }
            fetchNpsConfig(context);
        }
    }

    /**
     * 尝试显示Nps弹窗
     */
    public void tryShowNps() {
        showNpsIfNeeded(null);
    }

    /**
     * 根据读书时间是否要显示弹窗
     *
     * @param readingTime 有效阅读时间
     */
    public void onReadingTimeChanged(Context context, int readingTime) {  //没有配置且不在等待登录时不处理
        // Nothing to do unless a URL is armed or a login wait is pending.
        if (TextUtils.isEmpty(npsUrl) && !waitingForLogin)
            return;
        this.readingTime = readingTime;
        LOG.E("当前有效阅读时间 = ", this.readingTime + "");
        if (this.readingTime >= timeLimit / 60) {
            // Prevents opening a second survey over one that is still showing.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            if (!TextUtils.isEmpty(npsUrl)) {//已配置条件，立即显示
                this.showDialogForUrl(npsUrl, context);
            } else if (waitingForLogin) { //在登录中，登录完成之后再请求显示，需要再次判断是否能否显示
                // Reruns the interval and login checks; once logged in, fetchNpsConfig receives
                // this context and can show the survey immediately.
                showNpsIfNeeded(context);
            }
        }
    }

    /**
     * 进行关闭弹窗操作
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean canShowNps() {
        // From Lollipop on, the server's open flag is ignored; below it the saved flag applies,
        // defaulting to true before any fetch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return true;
        return SPHelper.getInstance().getBoolean("canShowDialogNps", true);
    }

    public void showDialog(int height, String url, Context context) {
        currentTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        // The show time is saved before the dialog is built, and showNpsIfNeeded measures the next
        // interval from it.
        SPHelper.getInstance().setInt("timeForShowDialogNps", currentTimeSeconds);
        dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)  // 底部
                .setContent(createNpsView(height, url, context))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {  //清空操作
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the URL and the wait flag disarms onReadingTimeChanged until
                        // the next fetch.
                        setNpsUrl(null);
                        setWaitingForLogin(false);
                    }
                })
                .create();

        dialog.show();
    }

    public void showDialogForUrl(String url, Context context) {
        // Height 0 is passed through, and createNpsView sizes the sheet from dp_480 instead.
        showDialog(0, url, context); //暂时没有用到
    }

    private View createNpsView(int height, String url, Context context) {
        int NORMAL_CONTROL_WIDTH = PluginRely.getDimen(R.dimen.dp_48);
        int NORMAL_CONTENT_PADDING = PluginRely.getDimen(R.dimen.dp_12);
        LinearLayout ZService_view = new LinearLayout(context);
        ZService_view.setOrientation(LinearLayout.VERTICAL);
        // The root has a fixed dp_480 height, and the web view below the title bar fills the
        // remaining space.
        ZService_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.dp_480)));

        RelativeLayout layout_title = new RelativeLayout(context);
        ViewGroup.LayoutParams params_layout_title = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.general_titlebar_height));
        layout_title.setLayoutParams(params_layout_title);
        ZService_view.addView(layout_title);

        TextView ZService_title = new TextView(context);
        ZService_title.setText(ThemeManager.getInstance().getString((R.string.nps_title)));
        ZService_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_16));
        ZService_title.setTextColor(PluginRely.getColor(R.color.common_text_primary));
        RelativeLayout.LayoutParams params_ZService_title = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_ZService_title.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout_title.addView(ZService_title, params_ZService_title);

        ImageView iv_left = new ImageView(context);
        iv_left.setId(R.id.id_close_nps);
        iv_left.setImageResource(R.drawable.icon_arrow_down);
        iv_left.setPadding(NORMAL_CONTENT_PADDING, NORMAL_CONTENT_PADDING, NORMAL_CONTENT_PADDING, NORMAL_CONTENT_PADDING);
        RelativeLayout.LayoutParams iv_left_pars = new RelativeLayout.LayoutParams(NORMAL_CONTROL_WIDTH, NORMAL_CONTROL_WIDTH);
        // Places the close icon at the right edge of the title bar, vertically centred.
        iv_left_pars.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iv_left_pars.addRule(RelativeLayout.CENTER_VERTICAL);
        iv_left_pars.rightMargin = PluginRely.getDimen(R.dimen.dp_4);
        layout_title.addView(iv_left, iv_left_pars);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog field, which showDialog assigns after this view is built; clicks
                // can only arrive once that dialog is shown.
                dialog.dismiss();
            }
        });

        NestedScrollWebView webView = new NestedScrollWebView(context, true);
        webView.setIsNeedShowProgress(false);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ZService_view.addView(webView);
        webView.loadUrl(url);
        webView.disablePullToRefresh();
        return ZService_view;
    }

    private int getTimeLimit() {
        return timeLimit;
    }

    private String getNpsUrl() {
        return npsUrl;
    }

    private String setNpsUrl(String url) {
        npsUrl = url;
        return npsUrl;
    }

    private boolean isWaitingForLogin() {
        return waitingForLogin;
    }

    private boolean setWaitingForLogin(boolean waitingForLogin) {
        this.waitingForLogin = waitingForLogin;
        return this.waitingForLogin;
    }

    private int getReadingTime() {
        return readingTime;
    }
}
