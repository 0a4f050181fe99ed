/*
 * Shows a university page in the inherited web view and watches for failure. onViewCreated posts a
 * 20-second timeout and installs a WebViewClient for SSL errors. If the page has not reached full
 * progress when the timeout fires, or an SSL error arrives, an alert is shown whose confirm event
 * closes the fragment. The SSL path and onDestroy both remove the pending timeout from the shared
 * handler so it cannot fire afterwards.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class LoginCarsiWebFragment extends WebFragment {

    /**
     * 20 * 1000 = 20000 ms, the delay before the timeout check runs.
     */
    public final static int TIMEOUT_MILLIS = 20 * 1000;

    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Progress of 100 means the page finished, so no alert is shown.
            if (getWebView().getProgress() < 100) {
                showAlertDialog("学校服务暂不可访问", "提示", "", "确定", new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int index, Object msg) {
                        // Only event index 11 closes the fragment; other events leave the page
                        // open.
                        if (index == 11) {
                            finish();
                        }
                    }
                });
            }
        }
    };

    /**
     * The listener is set before showDialog so the dialog's button events reach it.
     */
    private void showAlertDialog(String msg, String title, String leftString, String rightString, IDefaultFooterListener listenerResult) {
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(listenerResult);
        alertDialogController.showDialog(getContext(), msg, title, leftString, rightString, true, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler may be null; removing the runnable stops the timeout alert from appearing
        // after destruction.
        if (getHandler() != null) {
            getHandler().removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timeout and SSL handling are installed only when a web view exists.
        if (getWebView() != null) {
            getHandler().postDelayed(timeoutRunnable, TIMEOUT_MILLIS);

            getWebView().setWebViewClientEventProcessor(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    String errorMsg;
                    // Maps the primary SSL error code to a message; unknown codes fall back to
                    // showing the numeric code.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_EXPIRED:
                            errorMsg = "学校SSL证书已过期";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            errorMsg = "学校主机名不匹配。";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            errorMsg = "学校SSL证书尚未生效。";
                            break;
                        case SslError.SSL_UNTRUSTED:
                            errorMsg = "学校SSL证书颁发机构不受信任。";
                            break;
                        case SslError.SSL_DATE_INVALID:
                            errorMsg = "学校证书日期无效";
                            break;
                        case SslError.SSL_INVALID:
                            errorMsg = "发生一般错误";
                            break;
                        default:
                            errorMsg = "学校SSL证书错误,错误码：" + error.getPrimaryError();
                    }
                    // 证书无效，取消访问并返回
                    super.onReceivedSslError(webView, handler, error);
                    showAlertDialog(errorMsg + ",确定返回", "提示", "", "确定", new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int index, Object msg) {
                            if (index == 11) {
                                finish();
                            }
                        }
                    });
                    // The timeout is removed so a second alert does not stack on the SSL alert.
                    if (getHandler() != null) {
                        getHandler().removeCallbacks(timeoutRunnable);
                    }
                }
            });
        }
    }
}
