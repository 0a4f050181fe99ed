/*
 * Fetches a store popup from the server after login and, on the UI thread, shows it as an image
 * dialog if its display frequency rule allows. requestPopup returns early if either static flag is
 * set, the network is down or the user is not logged in. Otherwise it sends a signed GET, and a
 * response with code 0 and a non-empty body sets hasPendingPopup and passes image, url, showType
 * and id to showPopup. showPopup checks the last-shown time stored in SPHelperTemp under a
 * per-user, per-popup key, then builds and shows the dialog, records the current time and sets
 * dialogShowing. Neither flag is reset within these methods, so once one is set, later
 * requestPopup and refresh calls return without a request.
 */
package app.promo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import net.jalvovia.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.StringUtil;

/**
 * 商城弹窗 Helper
 * 登录成功后静默请求弹窗数据，检查是否满足展示条件，有则展示，无则忽略静默操作。
 */
public class BookStorePopupHelper {

    public static String TAG = "BookStoreDialogHelper";
    /**
     * Set before the UI-thread post, so a second requestPopup arriving before showPopup runs is
     * blocked; it stays true even when showPopup then rejects the popup.
     */
    public static volatile boolean hasPendingPopup = false;// 是否已获取到待展示的弹窗数据
    /**
     * Set only after a dialog is actually shown; the close and image handlers do not clear it, so
     * it records that a popup has appeared.
     */
    public static volatile boolean dialogShowing = false;// 是否已展示过弹窗

    /**
     * 请求弹窗数据
     */
    public static void requestPopup() {
        if (hasPendingPopup || dialogShowing){
            return;
        }
        if (PluginRely.isNetInvalid()) {
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        // Event type 0 is handled as a failure and 5 as a response string; any other type matches
        // no case and is ignored.
        request.setEventListener((req, type, payload) -> {
            switch (type) {
                case 0: {
                    LOG.E(TAG, "网络请求异常，不符合条件不弹");
                    break;
                }
                case 5: {
                    try {
                        JSONObject json = new JSONObject((String) payload);
                        // A missing or non-numeric code reads as -1 and takes the error branch.
                        if (json.optInt("code", -1) == 0) {
                            JSONObject body = json.optJSONObject("body");
                            // An empty body means nothing to show, so hasPendingPopup stays false
                            // and a later request may try again.
                            if (body != null && body.length() > 0) {
                                hasPendingPopup = true;
                                // showPopup inflates views, so it is posted to the UI thread; body
                                // is captured by the lambda.
                                PluginRely.runOnUiThread(() -> {
                                    showPopup(body.optString("image"), body.optString("url"), body.optInt("showType"), body.optString("id"));
                                });
                            }
                        } else {
                            LOG.E(TAG, "网络请求异常，不符合条件不弹");
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    break;
                }
            }
        });
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("usr", PluginRely.getUserName());
        reqParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // usr and timestamp are put in the map before signing; the signed map becomes a query
        // string on the popup endpoint, and the common URL parameters are appended last.
        PluginRely.addSignParam(reqParams);
        String finalUrl = URL.appendURLParam(URL.URL_GET_BOOK_STORE_POPUP + Util.getUrledParamStr(reqParams));
        request.getForString(finalUrl);
    }

    /**
     * 刷新：重新请求弹窗数据
     */
    public static void refresh() {
        // Goes through the same guards, so it does not bypass hasPendingPopup or dialogShowing.
        requestPopup();
    }

    public static void showPopup(final String imgUrl, final String skipUrl, final int showType, final String id) {
        // Only the image and id are required here; an empty skip url still allows the popup.
        if (APP.getCurrActivity() == null || StringUtil.isEmpty(imgUrl) || StringUtil.isEmpty(id)) {
            LOG.E(TAG, "image、url、id有一个为空，不符合条件不弹");
            return;
        }
        // 记录该用户该弹窗上次展示时间的 key
        String key = Account.getInstance().getUserId() + "-" + Account.getInstance().getCompanyId() + "-" + id + "-KEY_BOOK_STORE_DIALOG";
        // The key joins user id, company id and popup id, so each popup is counted separately per
        // account, and a stored 0 means never shown. showType 1 shows on every call, 2 at most
        // once per calendar day, 3 once ever for that key; any other value shows nothing. Example:
        // a key holding a time from earlier today makes type 2 return, and any non-zero time makes
        // type 3 return.
        switch (showType) {
            case 1: {
                LOG.E(TAG, "showType = 每次打开都弹出");
                break;
            }
            case 2: {
                LOG.E(TAG, "showType = 每天一次");
                if (DATE.isSameDayOfMillis(System.currentTimeMillis(), SPHelperTemp.getInstance().getLong(key, 0))) {
                    LOG.E(TAG, "showType = 每天一次，不符合条件不弹");
                    return;
                }
                break;
            }
            case 3: {
                LOG.E(TAG, "showType = 每人一次");
                if (SPHelperTemp.getInstance().getLong(key, 0) != 0) {
                    LOG.E(TAG, "showType = 每人一次，不符合条件不弹");
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        View contentView = LayoutInflater.from(APP.getCurrActivity()).inflate(R.layout.book_store_dialog, null);
        ZYDialog dialog = ZYDialog.newDialog(APP.getCurrActivity()).setGravity(Gravity.CENTER).setBackgroundResource(R.color.transparent).setContent(contentView).setCanceledOnTouchOutside(true).create();
        View closeIv = contentView.findViewById(R.id.iv_close);
        closeIv.setOnClickListener(v->{dialog.dismiss();});
        ImageView imageView = contentView.findViewById(R.id.iv_content);
        PluginRely.loadImage(imageView, imgUrl, 0, 0, Bitmap.Config.RGB_565);
        // Tapping the image dismisses first, then opens skipUrl in a new activity if one was
        // given; with an empty skipUrl the tap only closes the popup.
        imageView.setOnClickListener(v -> {
            dialog.dismiss();
            if (!StringUtil.isEmpty(skipUrl)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newActivity", true);
                PluginRely.startActivityOrFragment(APP.getCurrActivity(), skipUrl, bundle);
            }
        });
        dialog.show();
        // The time is stored right after show, so the type 2 and 3 checks see it on the next call.
        SPHelperTemp.getInstance().setLong(key, System.currentTimeMillis());
        dialogShowing = true;
    }

}
