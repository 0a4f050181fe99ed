/*
 * Keeps the user's privacy consent in two static flags, shows the consent dialog, and builds its
 * clickable document links. loadPrivacyState (through init or loadAgreedState) reads the stored
 * "privacyDialogConfirm" flag. shouldShowPrivacyDialog holds the dialog back for two days after a
 * saved rejection. applyPrivacyDecision records a choice. On agreement it stores the flag and
 * starts device info, event tracking, paths, config, push and crash monitoring. setupContentLinks
 * and applyLinkSpans colour each document title in the dialog text. Tapping a title maps its full
 * phrase back to a URL through findUrl.
 */
package privacy;

import android.app.Activity;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bun.miitmdid.core.JLibrary;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ClickableSpanWithPress;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.reader.util.ProcessNameUtil;

import event.EventTracker;

import push.UmengPushAgent;

import config.ConfigManager;

import app.util.ResourceHelper;

import app.page.PageRouter;

public class PrivacyDialogHelper {

    /**
     * After loadPrivacyState this equals the stored consent, and applyPrivacyDecision sets it to
     * true. So it is true once consent was saved or a decision was made in this process.
     */
    public static boolean initialized;
    public static boolean agreed;
    /**
     * 1000 * 3600 * 24 * 2 = 172,800,000 ms, which is 48 hours and fits in an int.
     */
    public static final int SHOW_INTERVAL_MS = 1000 * 3600 * 24 * 2;
    public static AlertDialogController dialogController;

    /**
     * Compares content with six full-phrase string resources and returns the URL of the first
     * exact match. It returns "" for empty content or for a phrase that matches none.
     */
    public static String findUrl(String content){
         if (TextUtils.isEmpty(content))
            return "";
         String abstructContent = ResourceHelper.getString(R.string.privacy_abstract_full);
         String privacyContent = ResourceHelper.getString(R.string.privacy_full);
         String privacyPersonal = ResourceHelper.getString(R.string.privacy_personal_full);
         String privacyThirdShare = ResourceHelper.getString(R.string.privacy_third_share_full);
         String userContent = ResourceHelper.getString(R.string.privacy_user_full);
         String privacyChild = ResourceHelper.getString(R.string.privacy_child_full);
         String url = "";
         if(abstructContent.equals(content)){
             url = URL.URL_PRIVACY_ABSTRACT;
         }else if(privacyContent.equals(content)){
            url = URL.URL_PAGE_PRIVACY_POLICY;
         }else if(privacyPersonal.equals(content)){
             url = URL.URL_PRIVACY_PERSONAL;
         }else if(privacyThirdShare.equals(content)){
             url = URL.URL_PRIVACY_THIRD_SHARE;
         }else if(userContent.equals(content)){
             url = URL.URL_PAGE_USER_AGREEMENT;
         }else if(privacyChild.equals(content)){
             url = URL.URL_PRIVACY_CHILD;
         }
         return url;
    }

    public static boolean isAgreed() {
        return agreed;
    }

    public static void loadPrivacyState() {
        // The chained assignment sets both flags from the stored value, and both are false when
        // nothing was saved.
        initialized = agreed = SPHelperTemp.getInstance().getBoolean("privacyDialogConfirm", false);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isInitialized2() {
        return isInitialized();
    }

    public static void loadAgreedState() {
        loadPrivacyState();
    }

    public static void init() {
        loadPrivacyState();
    }

    /**
     * Drops the privacy dialog, closing it first if it is showing.
     */
    public static void release() {
        if (dialogController != null && dialogController.isShowing()) {
            dialogController.dismiss();
        }
        // Clearing the reference makes the next showPrivacyDialog build a fresh controller.
        dialogController = null;
    }

    /**
     * Returns false once the user has agreed. If not, a stored rejection time within 48 hours
     * suppresses the dialog. For example, a rejection at T checked at T+24h gives 86,400,000 ≤
     * 172,800,000, so false; checked at T+49h, or with a stored 0, the result is true.
     */
    public static boolean shouldShowPrivacyDialog() {

        if (!isAgreed()) {
            long readedTimestamp = SPHelperTemp.getInstance().getLong("KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP", 0);

            if (readedTimestamp != 0 && System.currentTimeMillis() - readedTimestamp <= SHOW_INTERVAL_MS) {
                // Passing false records the rejection in memory without rewriting the timestamp. A
                // rewrite here would restart the 48-hour window on every check.
                applyPrivacyDecision(false, false);
                return false;
            }

            return true;
        }

        return false;
    }

    public static void openPrivacyPolicy() {
        // Returns without navigating when Util.inQuickClick reports a click too soon after the
        // last one.
        if (Util.inQuickClick()) return;
        PageRouter.openUrlFromPage(APP.getCurrActivity(), URL.URL_PAGE_PRIVACY_POLICY, null, 0, true);
    }

    public static void openUserAgreement() {
        if (Util.inQuickClick()) return;
        PageRouter.openUrlFromPage(APP.getCurrActivity(), URL.URL_PAGE_USER_AGREEMENT, null, 0, true);
    }

    /**
     * A null activity shows nothing. The controller is reused, and a call while it is showing is
     * ignored, so the dialog is never stacked. The listener is set before showDialog so it
     * receives the reject and allow buttons.
     */
    public static void showPrivacyDialog(Activity context, IDefaultFooterListener listener) {
        if (context == null)
            return;

        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        if (dialogController.isShowing()) {
            return;
        }

        dialogController.setListenerResult(listener);
        dialogController.showDialog(context, createDialogContent(context), APP.getString(R.string.privacy_dialog_title), APP.getString(R.string.privacy_dialog_reject), APP.getString(R.string.privacy_dialog_allow_on), false, false);
    }

    public static View createDialogContent(final Activity context) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_privacy_content, null);
        ScrollView scrollview = layout.findViewById(R.id.view_container);
        ViewGroup.LayoutParams parm = scrollview.getLayoutParams();
        // The scroll area gets the display height minus the dp_128, dp_80 and dp_32 dimensions. If
        // those resolve to 384, 240 and 96 on a 2000-high display, it gets 1280.
        parm.height = PluginRely.getDisplayHeight() - PluginRely.getDimen(R.dimen.dp_128) - PluginRely.getDimen(R.dimen.dp_80) - PluginRely.getDimen(R.dimen.dp_32);
        scrollview.setLayoutParams(parm);

        setupContentLinks(context, layout.findViewById(R.id.tv_content));
        return layout;
    }

    /**
     * resultStr is a format string whose first two arguments take the legal-provision and
     * privacy-policy names. Each name gets an underlined clickable span on its first occurrence
     * only. The legal provision opens the user agreement and the policy opens the privacy policy
     * page.
     */
    public static View createLinkedText(String resultStr, final int color) {
        final String legalProvision = APP.getString(R.string.about_legal_provision);
        final String privacyPolicy = APP.getString(R.string.about_privacy_policy);
        resultStr = String.format(resultStr, legalProvision, privacyPolicy);
        SpannableStringBuilder ssb = new SpannableStringBuilder(resultStr);

        int start = resultStr.indexOf(legalProvision);
        int end = start + legalProvision.length();
        ClickableSpanWithPress span = new ClickableSpanWithPress(color) {
            @Override
            public void onClick(View widget) {
                openUserAgreement();
            }

        };
        span.setUnderLine(true);
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = resultStr.indexOf(privacyPolicy);
        end = start + privacyPolicy.length();
        span = new ClickableSpanWithPress(color) {
            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }
        };
        span.setUnderLine(true);
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return DefaultView.getDefaultContent("", ssb);
    }

    /**
     * Unlike the silent path in shouldShowPrivacyDialog, a rejection made here is saved with the
     * current time.
     */
    public static void applyPrivacyChoice(boolean value) {
        applyPrivacyDecision(value, true);
    }

    /**
     * Both flags change in memory first. On agreement the confirmation is stored. On rejection the
     * current time is stored only when saveSharedPreferencesNow is true, and a rejection never
     * clears an earlier stored confirmation.
     */
    public static void applyPrivacyDecision(boolean value, boolean saveSharedPreferencesNow) {
        initialized = true;
        agreed = value;

        if (agreed) {
            SPHelperTemp.getInstance().setBoolean("privacyDialogConfirm", true);
            if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                JLibrary.InitEntry(APP.getAppContext());
            }
        } else {
            if (saveSharedPreferencesNow) {
                SPHelperTemp.getInstance().setLong("KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP", System.currentTimeMillis());
            }
        }

        // These service starts run on every agreeing call, so calling this twice with true runs
        // each of them twice.
        if (agreed) {
            DeviceInfor.init(APP.getAppContext());
            EventTracker.init(APP.getAppContext());
            PATH.init();
            ConfigManager.getInstance().init();
            UmengPushAgent.onApplicationCreate(APP.getAppContext());
            UmengPushAgent.startPush(APP.getAppContext());
            APP.monitorCrashStart();
        }
    }

    /**
     * A null TextView leaves everything unchanged. Each of the six documents pairs a full phrase
     * with the short title inside it. applyLinkSpans makes that title clickable, and a tap on it
     * resolves the full phrase back to a URL through findUrl.
     */
    public static void setupContentLinks(final Activity context, TextView contentTv) {
        if (contentTv != null) {

            String abstructContent = ResourceHelper.getString(R.string.privacy_abstract_full);
            String abstructTitile = ResourceHelper.getString(R.string.privacy_abstract);

            String privacyContent = ResourceHelper.getString(R.string.privacy_full);
            String privacyTitile = ResourceHelper.getString(R.string.privacy);

            String privacyPersonal = ResourceHelper.getString(R.string.privacy_personal_full);
            String privacyPersonalTitile = ResourceHelper.getString(R.string.privacy_personal);

            String privacyThirdShare = ResourceHelper.getString(R.string.privacy_third_share_full);
            String privacyThirdShareTitile = ResourceHelper.getString(R.string.privacy_third_share);

            String userContent = ResourceHelper.getString(R.string.privacy_user_full);
            String userTitile = ResourceHelper.getString(R.string.privacy_user);

            String privacyChild = ResourceHelper.getString(R.string.privacy_child_full);
            String privacyChildTitle = ResourceHelper.getString(R.string.privacy_child);

            String content = ResourceHelper.getString(R.string.privacy_dialog_content);
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            applyLinkSpans(context, ssb, content, abstructContent, abstructTitile);
            applyLinkSpans(context, ssb, content, privacyContent, privacyTitile);
            applyLinkSpans(context, ssb, content, privacyPersonal, privacyPersonalTitile);
            applyLinkSpans(context, ssb, content, privacyThirdShare, privacyThirdShareTitile);
            applyLinkSpans(context, ssb, content, userContent, userTitile);
            applyLinkSpans(context, ssb, content, privacyChild, privacyChildTitle);

            contentTv.setText(ssb);
            // A transparent highlight keeps a tapped link from showing a coloured press
            // background.
            contentTv.setHighlightColor(0);
            // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans.
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * For each occurrence of matchStr, a clickable span covers the first linkStr found from that
     * occurrence, and the whole matchStr is coloured. For example, with matchStr "[Terms]" at
     * index 10 and linkStr "Terms", the click span covers 11 to 16 and offset becomes 17.
     * Overlapping occurrences are therefore skipped, and the loop ends when none remain.
     */
    public static void applyLinkSpans(final Activity context, SpannableStringBuilder ssb, String content, final String matchStr, final String linkStr) {
        final int matchStrSize = matchStr.length();
        final int linkStrSize = linkStr.length();

        int offset = 0;
        final int color = APP.getResources().getColor(R.color.common_blue);
        while (content.indexOf(matchStr, offset) != -1) {
            int start = content.indexOf(matchStr, offset);
            int realStart = content.indexOf(linkStr, start);
            int end = realStart + linkStrSize;
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Repeated taps within the 1200 guard window are ignored.
                    if (PluginRely.inQuickClick(1200L)) {
                        return;
                    }
                    String url = getUrl(matchStr);
                    if (!TextUtils.isEmpty(url)) {
                        PageRouter.openUrl(context, url, null);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Setting linkColor before super lets ClickableSpan's default drawing paint
                    // the text in common_blue.
                    ds.linkColor = color;
                    super.updateDrawState(ds);
                }
            };
            ssb.setSpan(span, realStart, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color), start, start + matchStrSize, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            offset = start + matchStrSize;
        }
    }

    /**
     * Stored 0 counts as "never rejected" in shouldShowPrivacyDialog, so the dialog is due again
     * while consent is missing.
     */
    public static void resetLastShownTimestamp() {
        SPHelperTemp.getInstance().setLong("KEY_PRIVACY_DIALOG_LAST_SHOW_TIMESTAMP", 0);
    }

    /**
     * The UI-thread task checks the flag again, because agreement may have arrived between posting
     * and running. It stores consent but does not set initialized or start the services that
     * applyPrivacyDecision starts.
     */
    public static void markAgreedAsync() {
        if (agreed)
            return;
        PluginRely.runOnUiThread(new Runnable() {
            public void run() {
                if (getAgreed())
                    return;
                setAgreed(true);
                SPHelperTemp.getInstance().setBoolean("privacyDialogConfirm", true);
            }
        });
    }

    /**
     * Returns its argument, so the call can be used as a value.
     */
    public static boolean setAgreed(boolean b) {
        agreed = b;
        return b;
    }

    public static String getUrl(String content) {
        return findUrl(content);
    }

    public static boolean getAgreed() {
        return agreed;
    }
}
