/*
 * Reads a six-character alphanumeric code from the clipboard, asks the server for matching dialog
 * data and shows it as a welfare dialog. checkClipboard resets redeemCode and dialogInfo, then
 * calls requestRedeemDialog, which sets requesting and posts a signed form. Both outcomes move to
 * the main thread: success clears requesting, stores dialogInfo and calls showDialog; failure only
 * clears requesting. showDialog consumes the stored data and, once a dialog is created, removes
 * the code from the clipboard so the same code is not picked up again. isDialogShowing counts an
 * in-flight request or pending data as busy.
 */
package app.promo;

import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.userNew.ui.ActivityUserNewGuide;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.jalvovia.HttpEventListener;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

import account.AccountTaskBase;
import privacy.PrivacyDialogHelper;

/**
 * 兑换码，从剪切板读取兑换码，请求接口，按接口内容显示弹窗
 */
public class RedeemCodeDialogHelper {

    /**
     * Blocks overlapping requests; set on the calling thread and cleared by a task posted to the
     * main thread.
     */
    public static volatile boolean requesting;

    /**
     * Set by checkClipboard, cleared by checkClipboard and showDialog, and compared against the
     * clipboard before clearing it.
     */
    public static String redeemCode;

    /**
     * Non-null means data has arrived but has not yet been shown.
     */
    public static JSONObject dialogInfo;

    /**
     * Last dialog created; isDialogShowing drops it once it is no longer showing.
     */
    public static ZYDialog dialog;

    public static boolean setRequesting(boolean requesting) {
        RedeemCodeDialogHelper.requesting = requesting;
        return requesting;
    }

    public static JSONObject setDialogInfo(JSONObject dialogInfo) {
        RedeemCodeDialogHelper.dialogInfo = dialogInfo;
        return dialogInfo;
    }

    /**
     * 最终在主线程执行
     */
    public static void onInfoReceived(JSONObject content) {
        scheduleShowDialog(content);
    }

    /**
     * 最终在主线程执行
     */
    public static void onRequestFailed() {
        clearRequesting();
    }

    /**
     * 检查兑换码格式
     */
    public static boolean isRedeemCode(String code) {
        // Example: "Ab12cd" matches, while "Ab12c" or "Ab12c!" do not. The pattern is compiled on
        // each call.
        return !TextUtils.isEmpty(code) && Pattern.compile("^[0-9A-Za-z]{6}$").matcher(code).matches();
    }

    /**
     * 请求兑换码弹窗信息
     */
    public static void requestRedeemDialog() {
        // requesting is set right after this check, so a second call before the response returns
        // here.
        if (requesting || PluginRely.isNetInvalid()) {
            return;
        }
        requesting = true;
        // 生成 URL 与请求参数
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("code", redeemCode);
        paramMap.put("usr", PluginRely.getUserName());
        AccountTaskBase.putSignature(paramMap);
        // The code is sent both in the URL path and in the form parameters.
        String requestUrl = URL.URL_REDEEMCODE_DIALOG_INFO + redeemCode;
        requestUrl = PluginRely.appendURLParam(requestUrl);
        // 发送请求
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object obj) {
                switch (eventType) {
                    case 0: {
                        onRequestFailed();
                        break;
                    }
                    case 5: {
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            int code = json.optInt("code", -1);
                            // Only code 0 calls onInfoReceived and breaks; a non-zero code or a
                            // parse error falls through to onRequestFailed. A null body still
                            // reaches showDialog, which then returns false.
                            if (code == 0) {
                                onInfoReceived(json.optJSONObject("body"));
                                break;
                            }
                        } catch (Exception ignore) {
                        }
                        onRequestFailed();
                        break;
                    }
                }
            }
        });
        httpRequest.postForm(requestUrl, paramMap);
    }

    /**
     * 在主线程清除请求标识
     */
    public static void clearRequesting() {
        // The reset is posted, so requesting stays true until the main thread runs it.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setRequesting(false);
            }
        });
    }

    /**
     * 在主线程保存弹窗数据并显示弹窗
     */
    public static void scheduleShowDialog(final JSONObject content) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The data is stored before showDialog reads it, and showDialog clears it again
                // whether or not a dialog was created.
                setRequesting(false);
                setDialogInfo(content);
                showDialog();
            }
        });
    }

    public static boolean isDialogShowing() {
        // A dismissed dialog reference is dropped here so it no longer counts as showing.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        // 请求中或有待展示的数据也视为正在显示
        if (requesting || dialogInfo != null || (dialog != null && dialog.isShowing())) {
            return true;
        }
        return false;
    }

    /**
     * 检查剪切板，发现兑换码则发起查询
     */
    public static void checkClipboard() {
        // While a request is pending, the current code and data are kept; a new cycle starts only
        // when idle.
        if (requesting) {
            return;
        }
        // The clipboard is not read until the privacy agreement is accepted.
        if (!PrivacyDialogHelper.isAgreed()) {
            return;
        }
        // 设置数据以代表一个新周期
        redeemCode = null;
        setDialogInfo(null);
        // 检查剪切板
        CharSequence clipTxt = Util.getClipTxt();
        if (clipTxt != null && isRedeemCode(clipTxt.toString())) {
            redeemCode = clipTxt.toString();
            requestRedeemDialog();
        }
    }

    /**
     * 显示弹窗，返回是否显示
     */
    public static boolean showDialog() {
        // With no page, or on the guide or welcome page, this returns false but keeps dialogInfo,
        // so a later call can still show it.
        if (APP.getCurrActivity() == null || APP.getCurrActivity() instanceof ActivityUserNewGuide || APP.getCurrActivity() instanceof WelcomeActivity) {
            return false;
        }
        if (dialogInfo == null) {
            return false;
        }
        // 先关闭原来正在显示的弹窗
        if (dialog != null && dialog.isShowing()) {
            // Only one redeem dialog is kept open at a time.
            dialog.dismiss();
        }
        // The clipboard is cleared only if a dialog was created and it still holds the same code,
        // so text copied since the check is left alone.
        if ((dialog = NewWelfareDialogs.createWelfareDialog(dialogInfo, 2, "", true)) != null) {
            CharSequence clipTxt = Util.getClipTxt();
            if (clipTxt != null && clipTxt.toString().equals(redeemCode)) {
                Util.setClipTxt("");
            }
        }
        // 用于等待请求的东西可清除
        redeemCode = null;
        setDialogInfo(null);
        return dialog != null;
    }

}
