/*
 * Fetches welfare guide data from the server, caches it in SPHelperTemp and later shows it once
 * per device as a list dialog. requestWelfareGuide stores a non-empty body as
 * userNewGuideDialogData, or sets userNewGuideDialogShown when the body is empty so the guide is
 * not offered. shouldShowWelfareGuide requires an account that needs binding, no shown mark, no
 * reading page and cached data, and starts a request when the data is missing. showWelfareGuide
 * builds one row per config entry, shows the dialog, then sets the shown mark and clears the cache
 * so it appears only once.
 */
package app.promo;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.userNew.ui.ActivityUserNewGuide;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.jalvovia.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.StringUtil;

/**
 * 福利引导弹窗 Helper
 * 请求弹窗信息，如果满足条件展示弹窗，如果不满足，忽略本次静默操作。
 */
public class UserWelfareGuideHelper {
    /**
     * Blocks overlapping requests; reset on failure and after every response, parsed or not.
     */
    public static volatile boolean requesting = false;

    public static boolean setRequesting(boolean requesting) {
        UserWelfareGuideHelper.requesting = requesting;
        return requesting;
    }

    /**
     * 请求福利引导弹窗信息并缓存
     */
    public static void requestWelfareGuide() {
        if (requesting)
            return;
        if (PluginRely.isNetInvalid()) {
            return;
        }
        requesting = true;
        // 生成 URL
        String requestUrl = URL.URL_USER_WELFARE_GUIDE_INFO;
        requestUrl = URL.appendURLParam(requestUrl);
        // 发送请求
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object payload) {
                switch (eventType) {
                    case 0: {
                        // Only the flag is reset on failure, so the next shouldShowWelfareGuide
                        // call requests again.
                        setRequesting(false);
                        break;
                    }
                    case 5: {
                        try {
                            JSONObject json = new JSONObject((String) payload);
                            int code = json.optInt("code", -1);
                            // A non-zero code leaves both stored values unchanged.
                            if (code == 0) {
                                JSONObject body = json.optJSONObject("body");
                                // An empty body is recorded as already shown, which makes
                                // shouldShowWelfareGuide return false from then on.
                                if (body == null || body.length() == 0) {
                                    SPHelperTemp.getInstance().setBoolean("userNewGuideDialogShown", true);
                                } else {
                                    SPHelperTemp.getInstance().setString("userNewGuideDialogData", body.toString());
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        // Reset after parsing, including when parsing throws.
                        setRequesting(false);
                        break;
                    }
                }
            }
        });
        httpRequest.getForString(requestUrl);
    }

    /**
     * 福利引导弹窗展示检查及前置处理
     *
     * @return 是否允许展示
     */
    public static boolean shouldShowWelfareGuide() {
        // 账号需绑定时才展示
        if (!Account.getInstance().needsBinding()) {
            return false;
        }
        // 当前设备未弹出过
        if (SPHelperTemp.getInstance().getBoolean("userNewGuideDialogShown", false)) {
            return false;
        }
        // 未处于阅读页
        Activity curAct = APP.getCurrActivity();
        // Activities not derived from ActivityBase are treated as not reading.
        if (curAct != null && curAct instanceof ActivityBase && ((ActivityBase) curAct).isReadingPage()) {
            return false;
        }
        // 有现成数据，无数据时先请求
        if (StringUtil.isEmpty(SPHelperTemp.getInstance().getString("userNewGuideDialogData", ""))) {
            // Missing data starts a background fetch and returns false; a later call returns true
            // once the response has been cached.
            requestWelfareGuide();
            return false;
        }
        return true;
    }

    /**
     * 尝试展示福利引导弹窗
     *
     * @return 是否做出了展示动作
     */
    public static boolean tryShowWelfareGuide() {
        // Returns true as soon as showWelfareGuide is called, even if that method then returns
        // early for missing data or a parse error.
        if (APP.getCurrActivity() == null
                || APP.getCurrActivity() instanceof ActivityUserNewGuide
                || APP.getCurrActivity() instanceof LoginActivity) {// 无页面、福利引导页和登录页时不弹
            return false;
        }
        showWelfareGuide();
        return true;
    }

    /**
     * 展示福利引导弹窗
     * 展示后标记已展示并清除缓存数据
     */
    public static void showWelfareGuide() {
        // Can be called directly, so it checks the activity and data again.
        if (APP.getCurrActivity() == null)
            return;
        // 无数据时不展示
        String dataStr = SPHelperTemp.getInstance().getString("userNewGuideDialogData", "");
        if (StringUtil.isEmpty(dataStr))
            return;
        try {
            // 解析数据
            JSONObject data = new JSONObject(dataStr);
            final String jumpUrl = data.optString("url");
            // Without a configs array the loop below throws, the catch ends the method before
            // show, and the cached data stays.
            JSONArray configs = data.optJSONArray("configs");
            // 加载布局
            View contentView = LayoutInflater.from(APP.getCurrActivity())
                    .inflate(R.layout.user_welfare_guide_dialog, null);
            // 创建 dialog
            final ZYDialog dialog = ZYDialog.newDialog(APP.getCurrActivity()).setGravity(Gravity.CENTER)
                    .setBackgroundResource(R.color.transparent).setContent(contentView).setCanceledOnTouchOutside(false)
                    .create();
            // 初始化关闭按钮
            View closeBtn = contentView.findViewById(R.id.user_welfare_guide_close);
            // Outside taps do not close this dialog, so this button and the action button are the
            // visible ways to dismiss it.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // 初始化文本列表
            // 1.数据
            LinearLayout parent = contentView.findViewById(R.id.user_welfare_guide_desc_root);
            FrameLayout.LayoutParams layoutParams;
            // Sizes are converted from dp; the text column starts after the dot plus a 10dp gap.
            // Example: at density 2 the dot is about 17px and contentMarginLeft about 37px.
            int rowMargin = Util.dipToPixel(16);
            int descMargin = Util.dipToPixel(2);
            int dotWidth = Util.dipToPixel(8.3f);
            int contentMarginLeft = dotWidth + Util.dipToPixel(10f);
            int primaryColor = APP.getResources().getColor(R.color.common_text_secondary);
            int secondaryColor = APP.getResources().getColor(R.color.common_text_tertiary);
            // One drawable is shared as the background of every dot view.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFFFD9A6);
            // 2.填充
            for (int i = 0, len = configs.length(); i < len; ++i) {
                JSONObject config = configs.optJSONObject(i);
                String textPrimary = config.optString("title");
                // Entries without a title are skipped along with their content text.
                if (StringUtil.isEmpty(textPrimary))
                    continue;
                // Each title row is a FrameLayout, so the dot and title share the left edge, with
                // the title shifted right by contentMarginLeft.
                FrameLayout row = new FrameLayout(APP.getCurrActivity());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margin depends on index i, so if the first entry was skipped the first
                // visible row still gets a 16dp top margin.
                if (i > 0) {
                    rowParams.topMargin = rowMargin;
                }
                row.setLayoutParams(rowParams);
                // 圆点
                View dotView = new View(APP.getCurrActivity());
                dotView.setBackgroundDrawable(dot);
                layoutParams = new FrameLayout.LayoutParams(dotWidth, dotWidth);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                dotView.setLayoutParams(layoutParams);
                row.addView(dotView);
                // 主要文字
                TextView summary = new TextView(APP.getCurrActivity());
                summary.setMaxLines(1);
                summary.setEllipsize(TextUtils.TruncateAt.END);
                summary.setText(textPrimary);
                summary.setTextSize(14);
                summary.setTextColor(primaryColor);
                summary.getPaint().setFakeBoldText(true);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = contentMarginLeft;
                summary.setLayoutParams(layoutParams);
                row.addView(summary);
                parent.addView(row);
                // 次要文字
                String textSecondary = config.optString("content");
                // The content line is added to the parent as a sibling after its row, indented and
                // spaced to sit under the title.
                if (!StringUtil.isEmpty(textSecondary)) {
                    TextView desc = new TextView(APP.getCurrActivity());
                    desc.setMaxLines(1);
                    desc.setEllipsize(TextUtils.TruncateAt.END);
                    desc.setText(textSecondary);
                    desc.setTextSize(13);
                    desc.setTextColor(secondaryColor);
                    LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    descParams.leftMargin = contentMarginLeft;
                    descParams.topMargin = descMargin;
                    desc.setLayoutParams(descParams);
                    parent.addView(desc);
                }
            }
            // 初始化跳转按钮
            View btn = contentView.findViewById(R.id.user_welfare_guide_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // 检查登录
                    PluginRely.doAfterLogin(APP.getCurrActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // Runs in doAfterLogin's callback and reads the current activity only
                            // at that time; an empty url leaves the user on the current page.
                            if (!StringUtil.isEmpty(jumpUrl)) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("newActivity", true);
                                PluginRely.startActivityOrFragment(APP.getCurrActivity(), jumpUrl, bundle);
                            }
                        }
                    });
                }
            });
            // 展示 dialog
            dialog.show();
            // 请求被使用，清除数据
            SPHelperTemp.getInstance().setBoolean("userNewGuideDialogShown", true);
            // With the shown mark just set and the cache emptied here, shouldShowWelfareGuide
            // returns false from now on, whatever the user taps.
            SPHelperTemp.getInstance().setString("userNewGuideDialogData", "");
        } catch (Exception e) {
            // ignore  
        }
    }

}
