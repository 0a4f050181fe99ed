/*
 * Runs an on-device network check page: it shows device and account details, then checks the DNS,
 * link and CDN rows while a radar view spins. When there is no network, a ViewStub-based error
 * view with a button to open network settings replaces the scrolling result view. Checking starts
 * in onActivityCreated, only on the first creation of the view; after a one-second delay the
 * presenter's startDiagnose runs, and the public show methods rewrite each row's text and colour.
 * The root view is cached across recreations, and isFirstCreate keeps setup and checking from
 * running again. Screenshot, dial and a hidden click counter are handled in onClick.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

import app.reader.util.DgConfig;

import app.presenter.NetworkDiagnosePresenter;

import app.util.NetworkUtil;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {

    /**
     * The log tag uses the activity's simple class name, not this fragment's.
     */
    public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();

    /**
     * Cleared in onCreateView when a cached root view is reused; onActivityCreated and
     * onViewCreated skip their first-time work once it is false.
     */
    public boolean isFirstCreate = true; // 是否首次进入该页面，第一次为true
    public View rootView; // 根布局
    public DiagnoseScrollView scrollView; // 滚动视图
    public TextView netTypeText, resultText, dnsCheckText, ipCheckText, cdnCheckText, dnsResultText, linkResultText, cdnResultText, phoneBrandText,
            phoneOsText, usernameText, screenshotButton, customerButton, linkErrorText, cdnErrorText; // 检测状态、检测结果、设备信息、截屏、客服及异常提示
    public ShaderRotateView radarView; // 雷达视图
    public View errorView; // 无网络视图
    public ViewStub errorViewStub; // 无网络ViewStub
    /**
     * Screenshot clicks within 3000 ms of the last accepted one are ignored.
     */
    public long lastScreenshotTime; // 上次截图时间
    /**
     * Counts clicks on the OS row that come within a second of each other; a longer gap resets it.
     */
    public int clickCount = 0; // 点击次数
    public long lastClickTime = 0L; // 最后点击时间

    /**
     * The presenter is attached here, so an instance made any other way has no presenter.
     */
    public static NetworkDiagnoseFragment newInstance() {
        NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
        fragment.setPresenter(new NetworkDiagnosePresenter(fragment));
        return fragment;
    }

    /**
     * 刷新为检测中状态，延迟后开始检测
     */
    private void showCheckingState() {
        //状态
        dnsCheckText.setText(APP.getString(R.string.diagnose_checking));
        // Puts every row into the checking state before the radar starts. startDiagnose runs one
        // second later on the app's current handler, even if the page is left in the meantime.
        dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        ipCheckText.setText(APP.getString(R.string.diagnose_checking));
        ipCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnCheckText.setText(APP.getString(R.string.diagnose_checking));
        cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        //结果
        dnsResultText.setText(APP.getString(R.string.diagnose_result_tip));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkResultText.setText(APP.getString(R.string.diagnose_result_tip));
        linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnResultText.setText(APP.getString(R.string.diagnose_result_tip));
        cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        // 顶部提示语
        resultText.setText(APP.getString(R.string.diagnose_result_tip));
        resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        radarView.startRotate(); // 开始动画
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.startDiagnose();
            }
        }, 1000);
    }

    /**
     * 设置网络相关信息
     */
    @SuppressLint("SetTextI18n")
    private void fillDeviceInfo() {
        //网络类型
        String netType = NetworkUtil.getNetworkDiagnoseName(APP.getAppContext());
        // An empty network name shows the unknown-type text; otherwise the prefix string is
        // followed by the name.
        netTypeText.setText(TextUtils.isEmpty(netType) ? APP.getString(R.string.diagnose_unknown_net_type) : APP.getString(R.string.diagnose_net_type_prefix) + netType);
        //手机品牌
        phoneBrandText.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        //手机系统
        phoneOsText.setText(APP.getString(R.string.diagnose_phone_os) + Build.VERSION.RELEASE);
        //账户名
        String accountName = Account.getInstance().getUserName();
        // An empty account name is shown as the default username string.
        usernameText.setText(APP.getString(R.string.diagnose_username_tip) + (TextUtils.isEmpty(accountName) ? APP.getString(R.string.diagnose_default_username) : accountName));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 仅首次创建时处理
        if (!isFirstCreate) {
            return;
        }
        // Checking starts only when the presenter's isConnectivityOk returns false and the result
        // view is visible; the buttons stay hidden until showFinalResult shows them again. In
        // every other case the buttons are shown, and no check starts.
        if (mPresenter != null && scrollView != null && !mPresenter.isConnectivityOk() && scrollView.getVisibility() == View.VISIBLE) {
            screenshotButton.setVisibility(View.INVISIBLE);
            customerButton.setVisibility(View.INVISIBLE);
            showCheckingState();
        } else {
            if (screenshotButton != null) {
                screenshotButton.setVisibility(View.VISIBLE);
                customerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // All clickable views on this page share this one handler and are told apart by id.
        final int viewId = view.getId();
        if (viewId == R.id.bt_net_error) {
            mPresenter.jumpToNetworkSettings();/*用户点击跳转网络设置界面*/
        } else if (viewId == R.id.diagnose_tv_screenshot) {/*截屏*/
            // Example: a click at 2500 ms after the last saved screenshot is dropped; one at 3001
            // ms saves the scroll view and resets the timer.
            if (System.currentTimeMillis() - lastScreenshotTime <= 3000) {
                return;
            }
            lastScreenshotTime = System.currentTimeMillis();
            mPresenter.saveDiagnoseImage(scrollView);
        } else if (viewId == R.id.diagnose_tv_customer) {/*拨打客服*/
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                // Opens the dialer with the phone number from the string resource; if starting it
                // throws, a toast is shown instead.
                intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                startActivity(intent);
                if (getActivity() != null) {
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (viewId == R.id.diagnose_tv_phone_os) {
            /*连击手机系统超过50次时打开DgConfig开关*/
            boolean timeInRange = lastClickTime == 0 || (Math.abs(System.currentTimeMillis() - lastClickTime) <= 1000);
            // The first click ever (lastClickTime 0) counts, and a click more than 1000 ms after
            // the last one sets the count back to 0. Reaching 51 quick clicks sets
            // DgConfig.reserved and shows a toast, and each further quick click shows it again.
            if (timeInRange) {
                clickCount++;
            } else {
                clickCount = 0;
            }
            lastClickTime = System.currentTimeMillis();
            if (clickCount > 50) {
                DgConfig.reserved = true;
                APP.showToast("ok");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and every lookup are kept, so a recreated view returns the same root
        // and keeps the results already shown, and isFirstCreate becomes false.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
            scrollView = rootView.findViewById(R.id.diagnose_sv_network);

            errorViewStub = rootView.findViewById(R.id.diagnose_viewstub_net_error);
            resultText = rootView.findViewById(R.id.diagnose_tv_result);
            netTypeText = rootView.findViewById(R.id.diagnose_tv_net_type);

            dnsCheckText = rootView.findViewById(R.id.dignose_tv_checking_1);
            ipCheckText = rootView.findViewById(R.id.dignose_tv_checking_2);
            cdnCheckText = rootView.findViewById(R.id.dignose_tv_checking_3);

            dnsResultText = rootView.findViewById(R.id.diagnose_tv_dns_result);
            linkResultText = rootView.findViewById(R.id.diagnose_tv_link_result);
            cdnResultText = rootView.findViewById(R.id.diagnose_tv_cdn_result);

            phoneBrandText = rootView.findViewById(R.id.diagnose_tv_phone_brand);
            phoneOsText = rootView.findViewById(R.id.diagnose_tv_phone_os);
            usernameText = rootView.findViewById(R.id.diagnose_tv_username);
            screenshotButton = rootView.findViewById(R.id.diagnose_tv_screenshot);
            customerButton = rootView.findViewById(R.id.diagnose_tv_customer);

            linkErrorText = rootView.findViewById(R.id.dignose_tv_checking_link_error);
            cdnErrorText = rootView.findViewById(R.id.dignose_tv_checking_cdn_error);

            radarView = rootView.findViewById(R.id.diagnose_radar);

            screenshotButton.setOnClickListener(this);
            customerButton.setOnClickListener(this);

        } else {
            // 重新创建，isFirstCreate = false
            isFirstCreate = false;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the radar view, if one was found, before the base teardown.
        if (radarView != null)
            radarView.release();
        super.onDestroy();
    }

    /**
     * view被创建后，首先检测网络状况，决定显示哪个界面
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 表示无网络
        if (Device.getNetType() == -1) {
            // A net type of -1 hides the result view; the error view is reused if it exists,
            // because a ViewStub can only be inflated once.
            scrollView.setVisibility(View.GONE);
            if (errorView != null) { /*显示之前已加载的errorView*/
                errorView.setVisibility(View.VISIBLE);
                Button netButton = errorView.findViewById(R.id.bt_net_error);
                netButton.setOnClickListener(this);
            } else {
                try { /*加载errorView，显示*/
                    // On the first no-network visit the stub is inflated and the settings button
                    // is wired to onClick.
                    errorView = errorViewStub.inflate();
                    Button netButton = errorView.findViewById(R.id.bt_net_error);
                    netButton.setOnClickListener(this);
                } catch (Exception e) {
                    // If inflating fails, the stub is made visible instead, which inflates it if
                    // it had not been inflated, and the error is logged.
                    errorViewStub.setVisibility(View.VISIBLE);
                    Log.e(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else {
            // Layout setup and device info run only on the first creation; a reused view keeps
            // what it already shows.
            if (isFirstCreate) {
                // 首次进入布局处理
                if (errorViewStub != null) {
                    errorViewStub.setVisibility(View.GONE);
                }
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                scrollView.setVisibility(View.VISIBLE);
                linkErrorText.setVisibility(View.GONE);//连接异常提示初始时都隐藏
                cdnErrorText.setVisibility(View.GONE);//cdn异常提示初始时都隐藏
                // Links the radar view to the scroll view before any check starts.
                scrollView.setRadarView(radarView);
                fillDeviceInfo();
            }
        }
        // Set on every view creation, with or without network, so the hidden click counter always
        // works.
        phoneOsText.setOnClickListener(this);
    }

    /**
     * DNS检测异常时, 修改提示语
     */
    public void showDnsAbnormal(long dnsLinkTime) {
        // The DNS time shown is the presenter's ping time plus 333, not the dnsLinkTime argument.
        dnsCheckText.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        dnsResultText.setText(mPresenter.getPingTime() + 333L + "/ms " + APP.getString(R.string.diagnose_abnormal));
        dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * DNS检测正常时, 修改提示语
     */
    public void showDnsNormal(long dnsLinkTime, String ip) {
        dnsCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
        // The time shown is the argument plus 333; for example 120 displays as "453/ms" followed
        // by the normal text.
        dnsResultText.setText(333 + dnsLinkTime + "/ms " + APP.getString(R.string.diagnose_normal));
        dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultText.setTextColor(getResources().getColor(R.color.colorOther4));
    }

    /**
     * Shows the link time plus 333 in the normal or abnormal colour; the link error hint is shown
     * only when the link failed and isLinkException is true.
     */
    public void showLinkDetail(long linkTotalTime, boolean isLinkException, boolean isLinkOk) {
        if (isLinkOk) {//链接服务器成功
            linkResultText.setText(333 + linkTotalTime + "/ms " + APP.getString(R.string.diagnose_normal));
            linkResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            linkResultText.setText(333 + linkTotalTime + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isLinkException) {//链接服务器异常
                linkErrorText.setVisibility(View.VISIBLE);
                linkErrorText.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                linkErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 修改链接状态
     */
    public void showLinkCheck(long linkTime, String ip, boolean isDesSuccess) {
        // On success only the IP line changes; on failure the link result row is also set to
        // abnormal, with linkTime plus 333.
        if (isDesSuccess) {
            ipCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            ipCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            ipCheckText.setText(APP.getString(R.string.diagnose_link_abnormal));
            ipCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            linkResultText.setText(333 + linkTime + "/ms " + APP.getString(R.string.diagnose_abnormal));
            linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * 显示是否CDN异常
     */
    public void showCdnDetail(long cdnLinkTime, boolean isCdnException, boolean isCdnOk) {
        // Same pattern as showLinkDetail: the CDN error hint is shown only when the CDN check
        // failed with isCdnException true.
        if (isCdnOk) {
            cdnResultText.setText(333 + cdnLinkTime + "/ms " + APP.getString(R.string.diagnose_normal));
            cdnResultText.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            cdnResultText.setText(333 + cdnLinkTime + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isCdnException) { /*显示cdn异常信息*/
                cdnErrorText.setVisibility(View.VISIBLE);
                cdnErrorText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else { /*隐藏cdn异常信息*/
                cdnErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * CDN检测正常或者异常
     */
    public void showCdnCheck(long cdnScanTime, String ip, boolean isCdnScanSuccess) {
        // Same pattern as showLinkCheck: a failed scan also sets the CDN result row to abnormal,
        // with cdnScanTime plus 333.
        if (isCdnScanSuccess) { // CDN成功
            cdnCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
            cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else { // CDN失败
            cdnCheckText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            cdnResultText.setText(333 + cdnScanTime + "/ms " + APP.getString(R.string.diagnose_abnormal));
            cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * 雷达检测结束
     */
    public void showFinalResult(boolean isNormal) {
        // Ends a check: it sets the summary line, shows the buttons hidden in onActivityCreated
        // again and stops the radar with the outcome.
        if (isNormal) {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            resultText.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            resultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            resultText.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        screenshotButton.setVisibility(View.VISIBLE);
        customerButton.setVisibility(View.VISIBLE);
        radarView.stopRotate(isNormal); //全部检测完毕，停止动画
    }
}
