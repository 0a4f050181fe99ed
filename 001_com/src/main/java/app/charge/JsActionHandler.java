/*
 * Static bridge between web pages and the app. handleJsAction reads the Enable field of a JSON
 * command from a page and dispatches on it, ignoring case. The targets include launching other
 * apps, opening screens, account actions, dialogs, or calling back into the page; unknown names do
 * nothing. Download broadcasts are split by DownloadType between two shared helpers. The callback
 * helpers build javascript: URLs that call a page function by name with quoted arguments.
 */
package app.charge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import avatar.AvatarManager;
import app.aldarel.BookProgress;
import download.list.DownloadTask;
import app.jump.IntentJumper;
import app.launch.OnlineNavigator;
import app.main.NotificationSwitchHelper;
import app.page.PageRouter;
import hotfix.HotfixManager;
import app.util.PackageUtils;
import app.util.StringUtil;

import org.json.JSONObject;

public class JsActionHandler {

    public static final long RETRY_DELAY_MS = 500L;
    public static long lastActionTime;

    /**
     * Shared helpers created once when the class loads; chargeHandler is the instance that carries
     * the payeco gate.
     */
    public static final DownloadCommandHandler webDownloader = new DownloadCommandHandler();
    public static final ChargeHandler chargeHandler = new ChargeHandler();
    public static final WebDownloadBridge pluginDownloader = new WebDownloadBridge();
    public static final JsBridgeHandler sharedHelper = new JsBridgeHandler();

    /**
     * Appends the device MAC address as the macAddress query value of the APK report endpoint.
     */
    public static final String buildApkReportUrl(String hostHash) {
        return URL.URL_APKREPORT_DOWNLOAD_INFO + "?macAddress=" + DeviceInfor.getLocalMacAddress();
    }

    /**
     * A DownloadType of 1 goes to the plugin download bridge. Any other value, including a missing
     * key (read as 0), goes to the web download handler. A null widget or bundle does nothing.
     */
    public static final void dispatchDownload(CustomWebView wvWidget, String hostHash, Bundle params) {
        if (wvWidget == null || params == null) {
            return;
        }
        if (params.getInt("DownloadType", 0) != 1) {
            webDownloader.notifyDownloadStatus(wvWidget, hostHash, params);
        } else {
            pluginDownloader.onDownloadBroadcast(wvWidget, hostHash, params);
        }
    }

    /**
     * hostHash is the name of the page's JavaScript function, and an empty name means no callback.
     * Both strings are inserted verbatim inside single quotes: hostHash "onPay" with "1" and "ok"
     * loads javascript:onPay('1','ok').
     */
    public static final void callbackWithTwoStrings(WebView httpWeb, String hostHash, String text01, String text02) {
        if (StringUtil.isEmpty(hostHash)) {
            return;
        }
        String cmd = "javascript:" + hostHash + "('" + text01 + "','" + text02 + "')";
        LOG.I("LOG", "onJSCallBackServer:" + cmd);
        httpWeb.loadUrl(cmd);
    }

    public static final void handleJsAction(Activity activity, AbsDownloadWebView wvWidget, JSONObject jsObj) {
        if (jsObj == null) {
            return;
        }
        // A missing Enable gives "", which matches no branch, so nothing happens. "exp" here and
        // "Experience" below also return at once.
        String actionName = jsObj.optString("Enable", "");
        if (actionName.equalsIgnoreCase("exp")) {
            return;
        }
        if (actionName.equalsIgnoreCase("app")) {
            try {
                String packageName = jsObj.optString("packageName", "");
                String tagName = jsObj.optString("install", "");
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                // An installed package is launched directly. The browser fallback runs only when
                // it is absent and install is "1" and a Url is given. Any exception in this branch
                // is ignored.
                boolean isInstalled = PackageUtils.isInstalled(APP.getAppContext(), packageName);
                if (isInstalled) {
                    PackageUtils.launchApp(APP.getAppContext(), packageName);
                } else if (tagName.equalsIgnoreCase("1")) {
                    String selUrl = jsObj.optString("Url", "");
                    if (TextUtils.isEmpty(selUrl)) {
                        return;
                    }
                    APP.openURLByBrowser(selUrl);
                }
            } catch (Exception ex) {
            }
            return;
        }
        if (actionName.equalsIgnoreCase("soft")) {
            OnlineNavigator.openWebPage(activity, URL.URL_MARKET, true);
        } else if (actionName.equalsIgnoreCase("plugin")) {
            Plugin.startPlugin(activity, null);
        } else if (actionName.equalsIgnoreCase("lbs")) {
            // nothing to do for this action
        } else if (actionName.equalsIgnoreCase("barcode")) {
            IntentJumper.openCaptureActivity(activity);
        } else if (actionName.equalsIgnoreCase("download")) {
            Plugin.startDownload(activity, null);
        } else if (actionName.equalsIgnoreCase("cloudshelf") || actionName.equalsIgnoreCase("cloudnote")) {
            // nothing to do for these actions
        } else if (actionName.equalsIgnoreCase("upfile")) {
            UploadIconUtil.showDialog(activity, jsObj.optString("uploadUrl"));
        } else if (actionName.equalsIgnoreCase("booklist")) {
            try {
                String actionType = jsObj.optString("Action", "");
                if (TextUtils.isEmpty(actionType)) {
                    return;
                }
                // book-list actions are recognised but not acted upon
                if ("BookListChannel".equals(actionType) || "BookListSearch".equals(actionType)
                        || "BookListSearchFruit".equals(actionType)
                        || "MyBookList".equals(actionType)
                        || "CreateBookList".equals(actionType)
                        || "BookListDetail".equals(actionType)
                        || "Add2BookList".equals(actionType)
                        || "BookListCommentDetail".equals(actionType)) {
                }
            } catch (Exception ex) {
            }
        } else if (actionName.equalsIgnoreCase("apkUpdate")) {
            // The update check runs only when ShowUpdateWindow is false or absent.
            boolean updateFlag = jsObj.optBoolean("ShowUpdateWindow", false);
            if (!updateFlag) {
                HotfixManager.checkUpdate();
            }
        } else if (actionName.equalsIgnoreCase("MessageCenter")) {
            // The message screen opens only inside an ActivityBase, since it needs that activity's
            // cover fragment manager; other activities ignore the command.
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).getCoverFragmentManager().startFragment(new MessageFragment());
            }
        } else if (actionName.equalsIgnoreCase("Experience")) {
            return;
        } else if (actionName.equalsIgnoreCase("telephone")) {
            // Shows a confirmation dialog first; the number from telephoneData.phone is dialed
            // only from its callback.
            try {
                JSONObject telObj = jsObj.getJSONObject("telephoneData");
                final String phone = telObj.optString("phone");
                APP.showDialog(APP.getString(R.string.movie_telphone), APP.getString(R.string.do_telephone),
                        R.array.tel_alert_btn, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int eventCode, Object param) {
                                // Only footer event 11 dials. The dial intent starts only if some
                                // activity can resolve it; otherwise the no-phone toast is shown.
                                if (eventCode == 11) {
                                    Intent telIntent = new Intent();
                                    telIntent.setAction(Intent.ACTION_DIAL);
                                    Uri uri = Uri.parse("tel:" + phone);
                                    telIntent.setData(uri);
                                    if (telIntent.resolveActivity(activity.getPackageManager()) != null) {
                                        activity.startActivity(telIntent);
                                        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                                    } else {
                                        APP.showToast(R.string.telphone_null);
                                    }
                                }
                            }
                        }, null);
            } catch (Exception e) {
                // A missing telephoneData object throws above, so the user sees the no-phone toast
                // instead of a dialog.
                APP.showToast(R.string.telphone_null);
            }
        } else if (actionName.equalsIgnoreCase("timeout")) {
            try {
                // Only a CustomWebView has a title-bar fragment to flag; other web views ignore
                // the timeout.
                if (wvWidget instanceof CustomWebView) {
                    JavascriptAction.TitlebarCallback fragment = ((CustomWebView) wvWidget).getFragment();
                    if (fragment != null) {
                        fragment.setIsTimeOut(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (actionName.equalsIgnoreCase("User")) {
            String actionValue = jsObj.optString("Action");
            if (StringUtil.isBlank(actionValue)) {
                return;
            }
            // Logout also finishes the current activity when there is one; StatusChanges only
            // re-verifies the session.
            if (actionValue.equalsIgnoreCase("logout")) {
                Account.getInstance().logout();
                if (activity != null) {
                    activity.finish();
                }
            } else if (actionValue.equalsIgnoreCase("StatusChanges")) {
                Account.getInstance().verifySession();
            }
        } else if (actionName.equalsIgnoreCase("search")) {
            try {
                String actionValue = jsObj.optString("Action");
                if (StringUtil.isBlank(actionValue)) {
                    return;
                }
                // Only the "result" action is handled: Data is forwarded as the search result to
                // the search plugin, launched with mode 4.
                if (actionValue.equalsIgnoreCase("result")) {
                    String dataValue = jsObj.optString("Data");
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "searchResult");
                    bundle.putString("data", dataValue);
                    PluginFactory.launchSearchPlugin(activity, bundle, 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (actionName.equalsIgnoreCase("pageIdentify") || actionName.equalsIgnoreCase("Sign")) {
        } else if (actionName.equalsIgnoreCase("Movie")) {
        } else if (actionName.equalsIgnoreCase("Location")) {
            handleLocation(activity, wvWidget, jsObj.optString("Callback"));
        } else if (actionName.equalsIgnoreCase("AvatarFrame")) {
            String dataValue = jsObj.optString("AvatarFrameData");
            AvatarManager.getInstance().applyAvatarFrame(dataValue);
        } else if (actionName.equalsIgnoreCase("getBookShelfIds")) {
            if (wvWidget != null) {
                final String callback = jsObj.optString("Callback");
                // The shelf ids are read on the main handler and passed back to the page's
                // Callback function inside single quotes, after this method has returned.
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String ids = DBAdapter.getInstance().getBookShelfIds();
                        wvWidget.loadUrl("javascript:" + callback + "('" + ids + "')");
                    }
                });
            }
        } else if (actionName.equalsIgnoreCase("cloudNoteDetail")) {
            if (activity != null) {
                // Only the book id is set on the BookProgress. The page is opened from the current
                // activity, while the transition uses the passed activity.
                BookProgress bookNote = new BookProgress();
                bookNote.bookId = jsObj.optString("Id");
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", bookNote);
                PageRouter.openUrlFromPage(APP.getCurrActivity(), PageRouter.buildPageUrl("BookNoteListFragment"),
                        bundle, 5, false);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        } else if (actionName.equalsIgnoreCase("Push")) {
            // The dialog is posted only when notifications are off and no global dialog is already
            // showing, and it is attached to whatever activity is current when it runs.
            if (!NotificationSwitchHelper.isNotificationEnabled(IreaderApplication.getInstance()) && !GlobalFieldRely.isShowingGlobalDialog) {
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationSwitchHelper.showSwitchDialog(APP.getCurrActivity(), "开启通知才能接收阅读提醒", true);
                    }
                });
            }
        }

    }

    /**
     * A null activity does nothing. Otherwise the intent is built on the UI thread and carries the
     * URL with app parameters as the "url" extra for targetClass.
     */
    public static final void startActivityForUrl(Activity activity, String targetUrl,
                                                 Class<?> targetClass, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(activity, targetClass);
                intent.putExtra("url", URL.appendURLParam(targetUrl));
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Same pattern as callbackWithTwoStrings with one quoted argument; an empty hostHash means no
     * call.
     */
    public static final void callbackWithString(WebView httpWeb, String hostHash, String hostUri) {
        if (StringUtil.isEmpty(hostHash)) {
            return;
        }
        String cmd = "javascript:" + hostHash + "('" + hostUri + "')";
        httpWeb.loadUrl(cmd);
    }

    public static final void callbackWithIntAndString(WebView httpWeb, String hostHash, int digit, String msg) {
        if (StringUtil.isEmpty(hostHash)) {
            return;
        }
        // The number goes in unquoted and the message quoted: digit 0 with "ok" loads
        // javascript:cb(0,'ok') for hostHash "cb".
        String cmd = "javascript:" + hostHash + "(" + String.valueOf(digit) + ",'" + msg + "')";
        httpWeb.loadUrl(cmd);
    }

    /**
     * Calls the page's clientUnClock() with no arguments; httpWeb is used without a null check.
     */
    public static final void notifyClientUnClock(WebView httpWeb) {
        httpWeb.loadUrl("javascript:clientUnClock()");
    }

    public static final void handlePluginEvent(DownloadTask dlTask, int taskStatus) {
    }

    public static final void handleProgressFloat(int errCode, int state, float percent) {
    }

    public static final void handleMessageAction(JSONObject actionsArr) {
    }

    public static void handleLocation(Activity activity, final WebView wvWidget,
                                      final String callback) {
    }
}
