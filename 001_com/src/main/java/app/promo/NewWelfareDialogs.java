/*
 * Decides when to show a welfare dialog to a logged-in user and shows it from a cached JSON body.
 * shouldShowNewWelfare checks login, a disable flag and a comma-joined list of shown dates kept in
 * SPHelperTemp. When no body is cached it calls requestWelfareInfo, whose response handler stores
 * the body, disables the dialog, logs out or marks today as shown, depending on the returned code.
 * showPendingDialog then reads the cached body and records its dates through saveShownDate before
 * showing. It passes the JSON to createWelfareDialog, which builds the view through
 * showWelfareDialog, and the static requesting flag allows only one request at a time.
 */
package app.promo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import app.page.PageRouter;
import app.util.StringUtil;

/**
 * 新用户福利弹窗管理
 *
 * 数据来源：福利信息接口，code=0 时 body 中包含弹窗数据。
 */
public class NewWelfareDialogs {

    /** 样式1：默认头图 */
    public static final int STYLE_PLAIN = 1;
    /** 样式2：礼物头图 */
    public static final int STYLE_GIFT = 2;
    /** 样式3：火箭头图 */
    public static final int STYLE_ROCKET = 3;

    /**
     * Set to true just before a request is sent, and cleared on event 5 after the response is
     * handled or on event 0; while it is true, requestWelfareInfo returns without sending
     * anything.
     */
    public static volatile boolean requesting;

    /**
     * 标记指定日期为已展示。
     */
    public static void markShownDate(long timestamp) {
        // Delegates to saveShownDate, so the cached dialog body is cleared as well.
        saveShownDate(timestamp);
    }

    /**
     * 设置接口请求中的flag，防止重复调用。
     */
    public static boolean setRequesting(boolean requesting) {
        // Returns the value passed in.
        NewWelfareDialogs.requesting = requesting;
        return requesting;
    }

    /**
     * 请求新用户福利信息接口。
     */
    public static void requestWelfareInfo() {
        // If a request is already pending or the network is unusable, the call ends with no
        // request and the flag unchanged.
        if (NewWelfareDialogs.requesting) {
            return;
        }

        if (PluginRely.isNetInvalid()) {
            return;
        }

        // Set before sending, so a second call made while waiting returns at the check above.
        NewWelfareDialogs.requesting = true;

        String url = URL.appendURLParam(URL.URL_USER_WELFARE_INFO);
        HttpRequest2 http = new HttpRequest2();
        http.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object obj) {
                // Only events 5 and 0 clear the flag; on event 5 the string body is parsed and its
                // top-level code picks one of four outcomes.
                switch (event) {
                    case 5:
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            int code = json.optInt("code", -1);
                            // Codes 1 and 5 disable the dialog for good and wipe the shown-date
                            // list, so shouldShowNewWelfare then stops at its disable check.
                            if (code == 1 || code == 5) {
                                // 屏蔽弹窗
                                SPHelperTemp.getInstance().setBoolean("userNewWelfareDialogDisable", true);
                                SPHelperTemp.getInstance().setString("userNewWelfareDialogShown", "");
                            } else if (code == 50000) {
                                // 退出登录
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Login state is checked again on the main thread, so
                                        // logout runs only if the user is still logged in at that
                                        // point.
                                        if (PluginRely.isLoginSuccess()) {
                                            Account.getInstance().logout();
                                        }
                                    }
                                });
                            } else if (code == 0) {
                                // 缓存福利数据
                                String body = json.optString("body", "");
                                // With code 0 the body is cached as it is, even when empty; an
                                // empty body makes shouldShowNewWelfare request again on its next
                                // call.
                                SPHelperTemp.getInstance().setString("userNewWelfareDialogData", body);
                            } else {
                                // 其他情况，标记当天已展示
                                markShownDate(DATE.getFixedTimeStamp());
                            }
                        } catch (Exception e) {
                            // json错误，不处理
                        }
                        // Runs after every parse outcome, including a JSON error, so a bad
                        // response does not leave the flag set.
                        NewWelfareDialogs.setRequesting(false);
                        break;
                    case 0:
                        NewWelfareDialogs.setRequesting(false);
                        break;
                }
            }
        });
        http.getForString(url);
    }

    /**
     * 判断指定日期是否已展示过。
     */
    public static boolean isShownOnDate(long timestamp) {
        // Shown dates are kept as one string with a leading comma, for example ",d1,d2", and are
        // matched by substring.
        String shownDates = SPHelperTemp.getInstance().getString("userNewWelfareDialogShown", "");
        boolean result = shownDates.contains(DATE.getDateYMD(timestamp));
        // split keeps the leading empty piece, so ",d1,...,d50" gives 51 parts; with 50 or more
        // stored dates, any new date disables the dialog, clears the list and the cached body, and
        // is reported as shown.
        if(!result && shownDates.split(",").length > 50){
            SPHelperTemp.getInstance().setBoolean("userNewWelfareDialogDisable", true);
            SPHelperTemp.getInstance().setString("userNewWelfareDialogShown", "");
            SPHelperTemp.getInstance().setString("userNewWelfareDialogData", "");
            result = true;
        }
        return result;
    }

    /**
     * 判断是否应该展示新用户福利弹窗。
     * 必须已登录且缓存了弹窗数据，无缓存时请求接口。
     */
    public static boolean shouldShowNewWelfare() {
        // The request at the end is reached only for a logged-in, enabled user whose day is not
        // yet marked, so a day that is already marked sends no request.
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }
        if(SPHelperTemp.getInstance().getBoolean("userNewWelfareDialogDisable", false)){
            return false;
        }
        if (isShownOnDate(DATE.getFixedTimeStamp())) {
            return false;
        }
        String data = SPHelperTemp.getInstance().getString("userNewWelfareDialogData", "");
        // An empty cache starts a fetch but still returns false; the fetched body can only be used
        // on a later call.
        if (StringUtil.isEmpty(data)) {
            requestWelfareInfo();
            return false;
        }
        return true;
    }

    /**
     * 保存展示日期到 SP（本地日期），并清除缓存避免重复展示。
     */
    public static void saveShownDate(long timestamp) {
        // Example: with the list ",d1", a data timestamp on d2 and today on d3, the result is
        // ",d1,d2,d3"; if the timestamp falls on today, only one date is added.
        String shownDates = SPHelperTemp.getInstance().getString("userNewWelfareDialogShown", "");
        String currentDate = DATE.getDateYMD(timestamp);
        if (!shownDates.contains(currentDate)) {
            shownDates += "," + currentDate;
        }
        // 同时记录当前本地日期
        String currentRealDate = DATE.getDateYMD(DATE.getFixedTimeStamp());
        // Today's local date is recorded too, so the check in shouldShowNewWelfare, which uses the
        // current time, also sees the day as shown when the data timestamp falls on another day.
        if (!currentRealDate.equals(currentDate) && !shownDates.contains(currentRealDate)) {
            shownDates += "," + currentRealDate;
        }
        SPHelperTemp.getInstance().setString("userNewWelfareDialogShown", shownDates);
        // Clearing the body makes showPendingDialog return early until a new body is fetched.
        SPHelperTemp.getInstance().setString("userNewWelfareDialogData", "");
    }

    /**
     * 使用之前缓存的数据弹出对话框（style=1，title/content/url）。
     */
    public static void showPendingDialog() {
        // With no current activity to host the dialog it returns and leaves the cached body for a
        // later call.
        if (APP.getCurrActivity() == null) {
            return;
        }

        String data = SPHelperTemp.getInstance().getString("userNewWelfareDialogData", "");
        if (StringUtil.isEmpty(data)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            // The server timestamp is read as seconds and multiplied into milliseconds; a missing
            // field gives 0, which is still checked and saved as a date.
            long timestamp = json.optLong("timestamp", 0) * 1000L;

            if (isShownOnDate(timestamp)) {
                return;
            }

            // 立即保存展示日期，避免取消/关闭/跳转后同一天重复展示
            saveShownDate(timestamp);

            // Always uses the plain header, the layout's default button text and no login step.
            createWelfareDialog(json, STYLE_PLAIN, "", false);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads title, content and url from the JSON and shows a dialog whose button opens the url.
     * Returns the dialog, or null when showWelfareDialog shows nothing or an exception is thrown;
     * no close callback is passed.
     */
    public static ZYDialog createWelfareDialog(
            JSONObject jsonObject,
            final int style,
            final String buttonText,
            final boolean requireLogin) {
        try {
            String title = jsonObject.optString("title", "");
            String content = jsonObject.optString("content", "");
            final String url = jsonObject.optString("url", "");

            return showWelfareDialog(true, title, content, style, buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty url the button only dismisses the dialog.
                    if (!StringUtil.isEmpty(url)) {
                        // requireLogin=true 时先走登录流程，再跳转
                        if (requireLogin) {
                            // With requireLogin the url opens only after login completes, in a new
                            // activity through the newActivity flag; the current activity is
                            // looked up again at that moment.
                            PluginRely.doAfterLogin(APP.getCurrActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    // 登录成功后在新页面打开
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("newActivity", true);
                                    PageRouter.openUrl(APP.getCurrActivity(), url, bundle);
                                }
                            });
                        } else {
                            PageRouter.openUrl(APP.getCurrActivity(), url, null);
                        }
                    }
                }
            }, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates the welfare layout into a ZYDialog on the current activity, fills it in and shows
     * it, returning the dialog or null. The first parameter goes to setCancelable, while touching
     * outside never cancels.
     */
    public static ZYDialog showWelfareDialog(
            final boolean isCanceledOnTouchOutside,
            String title,
            String content,
            int style,
            String buttonText,
            View.OnClickListener clickListener,
            final View.OnClickListener closeClickListener) {
        try {
            // 标题和内容均为空则不弹窗
            if (StringUtil.isEmpty(title) && StringUtil.isEmpty(content)) {
                // Past this point at least one of title and content is non-empty, so the two
                // margin branches below never both apply to a blank dialog.
                return null;
            }
            View v = LayoutInflater.from(APP.getCurrActivity()).inflate(R.layout.user_welfare_new_dialog, null);
            final ZYDialog dlg = ZYDialog.newDialog(APP.getCurrActivity())
                    .setGravity(Gravity.CENTER)
                    .setBackgroundResource(R.color.transparent)
                    .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setRootView(v)
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(isCanceledOnTouchOutside)
                    .create();
            // Dismisses the dialog first, then runs the optional close callback.
            v.findViewById(R.id.user_welfare_new_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mView) {
                    dlg.dismiss();
                    if (closeClickListener != null) {
                        closeClickListener.onClick(mView);
                    }
                }
            });

            // Any other style value keeps the header image defined in the layout.
            if (STYLE_GIFT == style) {
                ((ImageView) v.findViewById(R.id.user_welfare_new_head_img)).setImageResource(R.drawable.gift_box);
            } else if (STYLE_ROCKET == style) {
                ((ImageView) v.findViewById(R.id.user_welfare_new_head_img)).setImageResource(R.drawable.rocket);
            }
            TextView tv_title = v.findViewById(R.id.user_welfare_new_title);
            if (StringUtil.isEmpty(title)) {
                tv_title.setVisibility(View.GONE);
            } else {
                tv_title.setText(title);
            }
            TextView tv_cont = v.findViewById(R.id.user_welfare_new_content);
            if (StringUtil.isEmpty(content)) {
                tv_cont.setVisibility(View.GONE);
            } else {
                tv_cont.setText(content);
            }
            // Hidden content means the title is shown because of the early return; the scroll view
            // gets an 18 dp top margin and 8 dp more bottom margin.
            if (tv_cont.getVisibility() == View.GONE) {
                // title显示但content不显示，title和content及ScrollView距离拉大
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                        v.findViewById(R.id.user_welfare_new_scrollview).getLayoutParams();
                layoutParams.topMargin = Util.dipToPixel(18);
                layoutParams.bottomMargin += Util.dipToPixel(8);
            } else if (tv_title.getVisibility() == View.GONE) {
                // title不显示但content显示，title和content及ScrollView距离缩小
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                        v.findViewById(R.id.user_welfare_new_scrollview).getLayoutParams();
                // With the title hidden, the scroll view's top margin becomes 14 dp and the
                // content's own top margin is removed.
                layoutParams.topMargin = Util.dipToPixel(14);
                ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)
                        tv_cont.getLayoutParams();
                layoutParams2.topMargin = 0;
            }
            TextView tv_btn = v.findViewById(R.id.user_welfare_new_btn);
            // Empty text keeps the button label from the layout.
            if (!StringUtil.isEmpty(buttonText)) {
                tv_btn.setText(buttonText);
            }

            tv_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mView) {
                    // The dialog is dismissed before the caller's listener runs.
                    dlg.dismiss();
                    if (clickListener != null) {
                        clickListener.onClick(mView);
                    }
                }
            });
            // Any exception while building or showing the dialog ends in null.
            dlg.show();
            return dlg;
        } catch (Exception e) {
            // ignore
        }
        return null;
    }
}
