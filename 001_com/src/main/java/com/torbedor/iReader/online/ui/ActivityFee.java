package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.lang.ref.WeakReference;

import app.voice2.DownloadController;
import pay.PayManager;
import pay.PayProcess;

/**
 * The order (fee) page. It shows "feeUrl"; opened for a running payment without a url (message
 * 600), it shows the page that payment's request returned. It slides up from the bottom, as high
 * as "heightPercent" of the screen when that is given.
 * <p>
 * The result goes back to the opener: RESULT_OK once the order is done (message 601, with
 * "downloadWholeBook" when the page asked for the whole book, 920019), RESULT_CANCELED when the
 * user or the page closes it (message 603, back, closeFee), which also cancels the running
 * payment. "closeCallback" is handed back in the result data. "start_from" tells who opened it:
 * 1 the reader, 2 other pages.
 */
public class ActivityFee extends ActivityOnline {

    public static WeakReference<ActivityFee> current;

    public int startFrom;
    public boolean backEnabled = true;
    public String closeCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        startFrom = getIntent().getIntExtra("start_from", 0);
        closeCallback = getIntent().getStringExtra("closeCallback");
        super.onCreate(savedInstanceState);
        current = new WeakReference<ActivityFee>(this);
        setResult(Activity.RESULT_CANCELED, createResultData());

        float heightPercent = getIntent().getFloatExtra("heightPercent", 0);
        if (heightPercent > 0 && heightPercent < 1) {
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = (int) (getResources().getDisplayMetrics().heightPixels * heightPercent);
            getWindow().setAttributes(wlp);
        }
    }

    public String getFeeUrl() {
        return getIntent().getStringExtra("feeUrl");
    }

    @Override
    public Bundle createArguments(Intent intent) {
        Bundle bundle = super.createArguments(intent);
        String feeUrl = getFeeUrl();
        bundle.putString(WebFragment.WEB_URL, feeUrl);
        // Without a url the page of the running payment is loaded in onStart.
        bundle.putBoolean(WebFragment.IS_LOAD, !TextUtils.isEmpty(feeUrl));
        bundle.putBoolean(WebFragment.IS_SHOWTITLE, false);
        bundle.putBoolean(WebFragment.IS_ENABLPULL, false);
        bundle.putBoolean(WebFragment.NEED_HANDLE_IMMERSIVE, false);
        return bundle;
    }

    @Override
    public void onStart() {
        boolean firstStart = webView == null;
        super.onStart();
        if (firstStart && webView != null && TextUtils.isEmpty(getFeeUrl())) {
            PayProcess payment = PayManager.getInstance().getCurrentPayment();
            if (payment == null || TextUtils.isEmpty(payment.getResult())) {
                cancelFee();
                return;
            }
            webView.loadDataWithBaseURL(payment.getRequestUrl(), payment.getResult(), "text/html", "utf-8", null);
        }
    }

    public int getStartFrom() {
        return startFrom;
    }

    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 601:
                hideProgressDialog();
                finishFee(false);
                return true;
            case 920019:
                finishFee(true);
                return true;
            case 603:
                hideProgressDialog();
                cancelFee();
                return true;
            default:
                return super.handleMessage(msg);
        }
    }

    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            return;
        }
        if (getCoverFragmentManager() != null && getCoverFragmentManager().onBackPress()) {
            return;
        }
        cancelFee();
    }

    private Intent createResultData() {
        Intent data = new Intent();
        if (!TextUtils.isEmpty(closeCallback)) {
            data.putExtra("closeCallback", closeCallback);
        }
        return data;
    }

    /**
     * The order is done: RESULT_OK goes back to the opener.
     */
    public void finishFee(boolean downloadWholeBook) {
        Intent data = createResultData();
        if (downloadWholeBook) {
            data.putExtra("downloadWholeBook", true);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Closed without an order: the running payment is dropped and RESULT_CANCELED goes back.
     */
    public void cancelFee() {
        PayManager.getInstance().cancelPayment();
        // An audio order (DownloadController's "feeKey") ends unbought: its request is dropped.
        String feeKey = getIntent().getStringExtra("feeKey");
        if (!TextUtils.isEmpty(feeKey)) {
            DownloadController.getInstance().cancelDownload(feeKey);
        }
        setResult(Activity.RESULT_CANCELED, createResultData());
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }

    @Override
    public void onDestroy() {
        if (current != null && current.get() == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Closes the open fee page, if there is one, as a cancel.
     */
    public static void closeFee() {
        ActivityFee activity = current == null ? null : current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.cancelFee();
        }
    }
}
