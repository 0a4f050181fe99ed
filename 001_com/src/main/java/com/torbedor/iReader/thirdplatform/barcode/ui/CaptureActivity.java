/*
 * Runs a camera screen that scans barcodes and QR codes, then acts on each result. The surface
 * callback asks for camera permission, and startPreview then opens the camera, starts a
 * ReaderState decoder thread and requests preview frames. Decode results come back through
 * onHandleMessage into handleDecodeResult. ISBN codes and some QR codes are sent to the server by
 * requestScanResult, and handleServerResponse then opens a page, asks for login, joins a site or
 * restarts scanning. pauseScanning, restartPreview and stopDecoding share the state, previewing
 * and flashOn fields, so each one sets them before it touches the camera.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import account.LoginHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import account.UserInfoManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.SiteLocalManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import app.launch.OnlineNavigator;
import app.permission.PermissionUtils;
import app.valvivio.OnlineDownloadManager;
import app.util.InfoBarMetrics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import book.BookManager;

import camera.BookScanInfo;
import camera.ReadTheme;
import camera.VoiceManager;
import camera.ReaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends ActivityBase {

    /**
     * PREVIEW means frames are being requested, SUCCESS is set when a decode arrives, and DONE is
     * set when scanning pauses or stops. The autofocus loop only repeats in PREVIEW.
     */
    public enum ScanState { PREVIEW, SUCCESS, DONE}

    public SurfaceView surfaceView;
    public ViewfinderView viewfinderView;
    public ImageView topBackView;
    public RelativeLayout returnLayout;
    public LinearLayout rootLayout;
    public ScanState state;
    /**
     * Null until the first successful startPreview. Its handler receives frame requests and the
     * quit message.
     */
    public ReaderState decodeThread;
    /**
     * True means the torch is off: setTorch(true) calls offLight. Every start, pause and stop
     * resets it to true.
     */
    public boolean flashOn = true;
    public boolean surfaceReady = false;
    public boolean previewing = false;
    public LinearLayout flashLightLayout;
    public TextView barContentView;
    public ImageView flashLightImage;
    public TextView switchTextView;
    public Vector<BarcodeFormat> decodeFormats;
    public String characterSet;
    public SurfaceHolder surfaceHolder;
    /**
     * Last QR text that was not a direct native link. Login retries reuse it to rebuild the check
     * request.
     */
    public String scanContent;
    /**
     * Counts server requests made since the last decode. requestScanResult stops sending once it
     * reaches 3.
     */
    public int retryCount;
    public static int TYPE_ISBN = 1;
    public static int TYPE_QR = 2;
    public static int REQUEST_LOGIN = 1010;
    public HttpRequest2 httpTask;
    /**
     * Base64 form of the scanned text, written by buildCheckUrl and later passed to joinSite.
     */
    public String encodedUrl;

    /**
     * Restarts the viewfinder animation. Callers remove it before posting it, so at most one copy
     * is queued.
     */
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            viewfinderView.startAnimation();
        }
    };

    @Override
    public int getStatusBarBgColor() {
        return 0;
    }

    @Override
    public int getContentPaddingTop() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before content is set.
        InfoBarMetrics.setupWindow(getWindow());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏
        super.onCreate(savedInstanceState);
        LOG.E("devTest", "onCreate");
        setContentView(R.layout.barcode_capture_act);
        View topLayout = findViewById(R.id.ll_top);
        // With a translucent info bar, the top bar gets a 24-unit top margin so it clears the bar.
        if (InfoBarMetrics.isTranslucent) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            layoutParams.topMargin = Util.dipToPixel2(24);
        }
        // Fields are reset and views bound before any surface callback can fire and start the
        // camera.
        resetState();
        initViews();
        bindListeners();

    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.E("devTest", "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the pcode login page opened in handleServerResponse. With no user name it
        // goes back to scanning; otherwise it resends the QR check for scanContent.
        if (requestCode == REQUEST_LOGIN) {
            String uid = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(uid)) {
                restartPreview();
            }else {
                APP.showProgressDialog(APP.getString(R.string.barcode_processing), cancelListener, null);
                requestScanResult(buildCheckUrl(new StringBuilder(), scanContent), TYPE_QR);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.E("devTest", "onPause");
        // Stops the preview and torch but keeps the decoder thread; only surfaceDestroyed tears
        // the camera down.
        pauseScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.E("devTest", "onResume");
        // Called before the surface exists on first launch. The frame request inside is skipped
        // while decodeThread is still null.
        restartPreview();
        try {
            // If a permission dialog is up and camera access is now granted,
            // PermissionUtils.isSupported() is called. Any throwable is caught so resuming cannot
            // fail here.
            if (PermissionUtils.isDialogShowing() && PermissionUtils.isPermissionGranted("android.permission.CAMERA")) {
                PermissionUtils.isSupported();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.E("devTest", "onStop");
        tryDismissDialog();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.root_view);
        surfaceView = findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());
        // Push buffers were required for camera preview on old platform versions; newer versions
        // ignore this type.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置类型
        returnLayout = findViewById(R.id.llreturn);
        topBackView = findViewById(R.id.top_back_view);
        viewfinderView = findViewById(R.id.viewfinder_view);
        flashLightImage = findViewById(R.id.ivFlashLight);
        flashLightLayout = findViewById(R.id.rlFlashLight);
        barContentView = findViewById(R.id.tvBarContent);
        switchTextView = findViewById(R.id.tvSwitch);
        // Hidden until a framing rect is known, so the button never sits at a wrong position.
        flashLightLayout.setVisibility(View.INVISIBLE);
        // The scan frame from VoiceManager places the hint text above it and the flash button
        // below it. Without a frame both stay hidden.
        final Rect frame = VoiceManager.get().getFramingRect();
        if (frame != null) {
            barContentView.setVisibility(View.VISIBLE);
            final RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) barContentView.getLayoutParams();
            // Posted so barContentView has been measured and getHeight() is non-zero when the
            // margin is computed.
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Example: frame.top 600, Util.dipToPixel(21) giving 63 and a view 40 tall
                    // give a topMargin of 497, so the text ends 63 above the frame.
                    barParams.topMargin = frame.top
                            - Util.dipToPixel(21) - barContentView.getHeight();
                    barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    barContentView.setLayoutParams(barParams);
                }
            });

            flashLightLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flashLightLayout
                    .getLayoutParams();
            // The flash button sits a fixed offset below the frame's bottom edge, centred
            // horizontally.
            layoutParams.topMargin = (frame.bottom
                    + Util.dipToPixel(getApplicationContext(), 13));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            flashLightLayout.setLayoutParams(layoutParams);
        } else {
            barContentView.setVisibility(View.INVISIBLE);
            flashLightLayout.setVisibility(View.INVISIBLE);
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            // surfaceChanged, not surfaceCreated, starts the camera, because the holder is ready
            // to take a preview at that point.
            surfaceReady = true;
            // The first runnable starts the preview once permission is granted. The third opens
            // app settings and then finishes, and the fourth just finishes.
            PermissionUtils.requestPermissionWithCallbacks("5", "android.permission.CAMERA", APP.getString(R.string.zz_tip_msg_permission_request_camera), new Runnable() {
                @Override
                public void run() {
                    startPreview(holder);
                }
            }, null, new Runnable() {
                @Override
                public void run() {
                    PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                    PermissionUtils.isSupported();
                    finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    PermissionUtils.isSupported();
                    finish();
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The surface is gone, so the decoder thread is joined and the camera driver closed. A
            // new surfaceChanged builds everything again.
            surfaceReady = false;
            stopDecoding();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
        // Decode of a frame failed, so the next frame is requested while the decoder thread
        // exists.
        case ReaderState.MSG_FAILED:
            if (decodeThread != null) {
                state = ScanState.PREVIEW;
                VoiceManager.get().requestPreviewFrame(decodeThread.getHandler(), ReaderState.MSG_DECODE);
            }
            break;

        // Scanning stops in SUCCESS and the ZXing Result goes to handleDecodeResult with no
        // bitmap.
        case ReaderState.MSG_SUCCEEDED:
            APP.removeMessage(ReaderState.MSG_SUCCEEDED);
            state = ScanState.SUCCESS;
            Result rawResult = (Result) msg.obj;
            handleDecodeResult(rawResult, null);
            TaskMgr.getInstance().addFeatureTask(6);
            break;
        // Redraws the flash button to match flashOn. Posted by start, restart and pause.
        case 7011:
            updateFlashLightUi(flashOn);
            break;
        // Autofocus result message. It requests the next autofocus with the same message only
        // while in PREVIEW, which keeps the loop running; any other state ends it.
        case 7001:
            if (state == ScanState.PREVIEW) {
                VoiceManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Multi-window mode is not supported for scanning, so the activity closes with a toast.
        finishIfMultiWindow();
    }

    private void finishIfMultiWindow() {
        // isInMultiWindowMode exists only from API level N, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode() && !isFinishing()) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }

    /**
     * Full teardown, used when the surface is destroyed or before a new decoder starts. Every step
     * sits inside one try so a failing step cannot crash the activity.
     */
    private void stopDecoding() {
        try {
            state = ScanState.DONE;
            // Setting flashOn to true and then calling setTorch turns the light off before the
            // preview stops.
            flashOn = true;
            previewing = false;
            setTorch(flashOn);
            VoiceManager.get().stopPreview();
            if (decodeThread != null) {
                try {
                    // The quit message goes before join so the decoder loop can exit. Joining
                    // makes sure the thread no longer uses the camera when closeDriver runs.
                    Message.obtain(decodeThread.getHandler(), ReaderState.MSG_QUIT).sendToTarget();
                    decodeThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Drops queued decode results, the animation restart and flash refresh, so nothing
            // acts on a closed camera.
            if (APP.getCurrHandler() != null) {
                APP.getCurrHandler().removeMessages(ReaderState.MSG_SUCCEEDED);
                APP.getCurrHandler().removeMessages(ReaderState.MSG_FAILED);
                APP.getCurrHandler().removeCallbacks(refreshRunnable);
                APP.getCurrHandler().removeMessages(7011);
            }
            VoiceManager.get().closeDriver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True turns the light off and false turns it on, matching the meaning of flashOn. Camera
     * errors are only printed.
     */
    private void setTorch(boolean newSetting) {
        try {
            if (newSetting) {
                VoiceManager.get().offLight();
            } else {
                VoiceManager.get().openLight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the light is off, the button shows the off icon and the open label; when it is on, it
     * shows the on icon and the close label.
     */
    private void updateFlashLightUi(boolean newSetting) {
        try {
            if (newSetting) {
                flashLightImage.setImageResource(R.drawable.barcode_light_off);
                switchTextView.setText(APP.getString(R.string.open));
                switchTextView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            } else {
                flashLightImage.setImageResource(R.drawable.barcode_light_on);
                switchTextView.setText(APP.getString(R.string.close));
                switchTextView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null formats and character set are later passed unchanged to the ReaderState constructor.
     */
    private void resetState() {
        previewing = false;
        decodeFormats = null;
        characterSet = null;
        flashOn = true;
    }

    private void bindListeners() {
        topBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        flashLightLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is flipped first, so the label and the torch both follow the new
                // value.
                flashOn = !flashOn;
                updateFlashLightUi(flashOn);
                setTorch(flashOn);
            }
        });
    }

    /**
     * Base64-encodes the scanned text without line breaks, URL-encodes it and appends it as the
     * url parameter. Example: "ab" becomes "YWI=" and then "YWI%3D". The result is signed with the
     * usr parameter, and an empty string is returned if building throws.
     */
    private String buildCheckUrl(StringBuilder content, String scanResult) {
        encodedUrl = Base64.encodeToString(scanResult.
                getBytes(), Base64.NO_WRAP);

        try {
            content.append(URL.CHECK_BARCODE_URL);
            content.append("url=");
            content.append(Uri.encode(encodedUrl));
            return PluginRely.appendURLParamWithSign(content.toString(), "usr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resets the retry budget, then picks an action by barcode format. ISBN formats and check-type
     * QR texts go to the server; other QR texts are handled locally.
     */
    public void handleDecodeResult(Result rawResult, Bitmap barcode) {
        retryCount = 0;
        String originResult = rawResult.getText();
        BarcodeFormat barcodeFormat = rawResult.getBarcodeFormat();
        StringBuilder stringBuilder = new StringBuilder();
        if (ReadTheme.isIsbnFormat(barcodeFormat)) {
            stringBuilder.append(URL.BARCODE_URL);
            stringBuilder.append("isbn=");
            stringBuilder.append(originResult);
            // The ISBN URL is signed over both the isbn and usr parameters.
            String url = PluginRely.appendURLParamWithSign(stringBuilder.toString(), "isbn", "usr");
            requestScanResult(url, TYPE_ISBN);
        } else if (ReadTheme.isQrFormat(barcodeFormat)) {
            LOG.E("TAG", originResult);
            // Texts with this native-link prefix open in-app right away and skip the server and
            // scanContent.
            boolean jumpDirectly = originResult.startsWith("ireaderpro://native");
            if (jumpDirectly) {
                OnlineNavigator.openWebPage(this, originResult, false);
                finish();
                return;
            }
            // scanContent is stored only for non-native QR texts, since the login paths resend it.
            boolean needRequest = ReadTheme.isCheckUrl(originResult);
            scanContent = originResult;
            if (needRequest) {
                requestScanResult(buildCheckUrl(stringBuilder, originResult), TYPE_QR);
            } else {
                // A plain http URL is handed to the browser and the scanner closes. If no browser
                // can open it, scanning resumes instead.
                if (ReadTheme.isHttpUrl(originResult)) {
                    if (!APP.openURLByBrowser(originResult)) {
                        APP.showToast(APP.getString(R.string.barcode_no_browser_open));
                        restartPreview();
                        return;
                    }
                    finish();
                } else {
                    // Any other QR text is rejected with an error toast and scanning resumes.
                    APP.showToast(getResources().getString(R.string.barcode_error_text));
                    restartPreview();
                }
            }
        }
    }

    /**
     * Opened when an ISBN lookup finds no book, with a title taken from resources.
     */
    private void openFeedbackPage() {
        Bundle bundle = new Bundle();
        bundle.putString("title",
                getResources().getString(R.string.barcode_title_text));
        PluginRely.startActivityOrFragment(this,
                PluginUtil.makePluginUrl("pluginweb_pub_search",
                        "FeedBackFragment"), bundle);
    }

    /**
     * Sends one GET request and counts it. Example: after a decode retryCount is 0; the first
     * check makes it 1, a login retry 2, another 3, and a fourth call only hides the dialog and
     * returns.
     */
    private void requestScanResult(String url, final int type) {
        if (retryCount >= 3) {
            APP.hideProgressDialog();
            return;
        }
        APP.showProgressDialog(APP.getString(R.string.barcode_processing), cancelListener, null);
        // An earlier request still in flight is cancelled before the new one replaces httpTask.
        if (httpTask != null) {
            httpTask.cancel();
        }

        httpTask = new HttpRequest2();
        httpTask.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object param) {
                switch (eventType) {
                // Event 5 carries the response body as a String in param. The dialog is hidden
                // before parsing.
                case 5:
                    APP.hideProgressDialog();
                    String result = (String) param;
                    handleServerResponse(result,type);
                    break;
                // Event 0 is handled as a network error: after a toast, scanning restarts after
                // 3000 ms so the user can read it.
                case 0:
                    APP.hideProgressDialog();
                    APP.showToast(APP.getString(R.string.network_general_error));
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restartPreview();
                        }
                    },3000);
                    break;
                default:
                    break;
                }
            }
        });
        // Common URL parameters are appended after signing, just before sending.
        url = URL.appendURLParam(url);
        LOG.E("devTest","request qr url:" + url);
        httpTask.getForString(url);
        // Counted after the send call, so a request that throws while sending is not counted.
        retryCount++;
    }

    /**
     * Parses the server reply for the given request type. It returns false when scanning was
     * restarted or paused because of empty text, a missing body or bad JSON, and also on the
     * site-join path. Otherwise it returns true.
     */
    private boolean handleServerResponse(String result,int type) {
        if (TextUtils.isEmpty(result)){
            restartPreview();
            return false;
        }
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            JSONObject body = json.optJSONObject("body");
            if (body == null ){
                restartPreview();
                return false;
            }

            if (type == TYPE_ISBN) {
                // Only the first entry of books is used, read as a string id. An empty id or array
                // leads to the feedback page instead.
                JSONArray array = body.optJSONArray("books");
                if (array != null && array.length() >= 1) {
                    String id = array.optString(0);
                    if (!TextUtils.isEmpty(id)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("bookid", id);
                        // The book detail page replaces this activity, so scanning does not
                        // resume.
                        PluginRely.startActivityAndDestoryCurrent(PluginUtil.makePluginUrl("pluginweb_pub_bookdetail", "BookDetailFragment"), bundle);
                    } else {
                        openFeedbackPage();
                    }
                } else {
                    openFeedbackPage();
                }
            } else if (type == TYPE_QR){
                // Code 0 is success. Status and joinStatus default to -1 when missing, so neither
                // branch below fires for them.
                if (code == 0 ) {
                    int status = body.optInt("status",-1);
                    int joinStatus = body.optInt("joinStatus",-1);
                    String url = body.optString("url");
                    // joinStatus 0 only refreshes user info, and control then falls through to the
                    // status handling and finish.
                    if (joinStatus == 0){
                        new UserInfoManager().requestUserInfo();
                    }else if (joinStatus == 2){
                        final String companyId = body.optString("companyId");
                        pauseScanning();
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is held through a WeakReference. Each callback acts
                                // only if the current activity is still a CaptureActivity: it
                                // finishes when isExit is set, and on success it otherwise resumes
                                // scanning.
                                SiteLocalManager.getInstance().joinSite(CaptureActivity.this, 12, encodedUrl, companyId, new WeakReference<>(new SiteLocalManager.ISiteLocalListener() {
                                    @Override
                                    public void siteLocalSuccess(String string, boolean isExit, String content) {
                                        if (!TextUtils.isEmpty(string)) {
                                            APP.showToast(string);
                                        }
                                        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof CaptureActivity) {
                                            if (isExit) {
                                                finish();
                                            } else {
                                                restartPreview();
                                            }
                                        }
                                    }

                                    @Override
                                    public void siteLocalFailed(String string, boolean isExit) {
                                        if (!TextUtils.isEmpty(string)) {
                                            APP.showToast(string);
                                        }
                                        if (isExit && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof CaptureActivity) {
                                            finish();
                                        }
                                    }
                                }));
                            }
                        });
                        return false;
                    }
                    // Status 1 or 3 opens the URL from the body. Status 2 opens the scanned text
                    // itself. Any other status just finishes.
                    if (status == 1 || status == 3){
                            OnlineNavigator.openWebPage(this, url, false);
                    }else if (code != 0 || status == 2) {
                        OnlineNavigator.openWebPage(this, scanContent, false);
                    }
                    // Every success path except joinStatus 2 closes the scanner, even when no page
                    // was opened.
                    finish();
                } else if (code == 50000){
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LoginHelper.startLoginThen(CaptureActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    APP.showProgressDialog(APP.getString(R.string.barcode_processing), cancelListener, null);
                                    requestScanResult(buildCheckUrl(new StringBuilder(), scanContent), TYPE_QR);
                                }
                            });
                        }
                    });
                }else if (code == 50001){     //pcode
                    // Code 50001 opens the pcode page for a result. onActivityResult resends the
                    // check or resumes scanning, depending on whether a user name is then set.
                    Bundle bundle = new Bundle();
                    bundle.putInt("pcodeFragmentType", 3);
                    PluginRely.startActivityOrFragmentForResult(this, PluginUtil.makePageUrl("LoginPcodeFragment"), bundle, REQUEST_LOGIN, true);
                } else {
                    // Any other code resumes scanning.
                    restartPreview();
                }

                // A non-empty toast from the body is shown for every QR reply that reaches here,
                // whatever the code.
                String toast = body.optString("toast","");
                if (!TextUtils.isEmpty(toast)){
                    APP.showToast(toast);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            restartPreview();
            return false;
        }
        return true;
    }

    /**
     * Resources come from the application rather than this activity's own context.
     */
    @Override
    public Resources getResources() {
        return IreaderApplication.getInstance()
                .getResources();
    }

    /**
     * Opens the URL in arg2 in a browser only when arg0 is 1 and arg1 is true. Every other case,
     * including a failed browser launch, resumes scanning.
     */
    public ListenerDialogEvent urlDialogListener = new ListenerDialogEvent() {
        @Override
        public void onEvent(int arg0, Object arg1, Object arg2, int arg3) {
            if (arg0 == 1) {
                if ((Boolean) arg1) {
                    if (arg2 != null) {
                        if (!APP.openURLByBrowser((String) arg2)) {
                            APP.showToast(APP.getString(R.string.barcode_no_browser_open));
                            restartPreview();
                        }
                    } else {
                        restartPreview();
                    }
                } else {
                    restartPreview();
                }
            } else {
                restartPreview();
            }
        }

    };

    /**
     * Asks to add the scanned books; the confirm answer arrives as a Boolean in objDialog. After a
     * yes, every item is queued, result 10 is set and the scanner closes.
     */
    private void showBookAddDialog(final ArrayList<BookScanInfo> items, String message) {
        ListenerDialogEvent listener = new ListenerDialogEvent() {

            @Override
            public void onEvent(int what, Object objDialog, Object objArg, int index) {
                // Scanning resumes on every dialog event first, so a no or a dismissal leaves the
                // camera running.
                restartPreview();
                if (what == 1) {
                    boolean yes = ((Boolean) objDialog).booleanValue();
                    if (yes) {
                        for (int i = 0; i < items.size(); i++) {
                            BookScanInfo book = items.get(i);
                            // Items with type 1 and subType 5 go to the download manager as a
                            // QRDownload order, but only when PluginRely.getP3() parses to at
                            // least the fixed threshold. Others use the local download path.
                            if ((Integer.parseInt(PluginRely.getP3()) >= 16020003) && (book.type == 1) && (book.subType == 5)) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("Action", "QRDownload");
                                    json.put("Data", book.data);
                                    OnlineDownloadManager.getInstance().handleOrderJson(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The shelf path is the book directory plus the file name, and it
                                // identifies the download task.
                                String bookPathName = PATH.getBookDir() + book.fileName;
                                if (!BookManager.getInstance().hasTask(bookPathName)) {
                                    String url = book.downloadUrl;
                                    LOG.E("devTest","downloadURL:" + url);
                                    if (!TextUtils.isEmpty(url)) {
                                        // Any old file, its cache file and its database record are
                                        // removed before a fresh task is added, so no stale copy
                                        // remains. Items with an empty URL are skipped with no
                                        // toast.
                                        FILE.delete(bookPathName);
                                        FILE.delete(PATH.getBookCachePathNamePostfix(bookPathName));
                                        DBAdapter.getInstance().deleteBook(bookPathName);
                                        int bookID = book.bookId;
                                        String realUrl = URL.appendURLParam(url);
                                        BookManager.getInstance().addTask(bookID, bookPathName, 0, "", realUrl, null);
                                        String name = "《" + PATH.getBookNameNoQuotation(book.bookName) + "》";
                                        APP.showToast(name + APP.getString(R.string.add_bookshelf_succ));
                                    }
                                } else {
                                    // An existing task is restarted only if it is not running, and
                                    // the item is still reported as added.
                                    if (!BookManager.getInstance().isRunning(bookPathName)) {
                                        BookManager.getInstance().startTask(bookPathName);
                                    }
                                    String name = "《" + PATH.getBookNameNoQuotation(book.bookName) + "》";
                                    APP.showToast(name + APP.getString(R.string.add_bookshelf_succ));
                                }
                            }
                        }
                        CaptureActivity.this.setResult(10);
                        CaptureActivity.this.finish();
                    }
                }
            }
        };
        APP.showDialog(APP.getString(R.string.ask_tital), message, R.array.alert_btn_d, listener, null);
    }

    /**
     * Resumes scanning after pause or a handled result without reopening the camera. With no
     * decoder thread yet, only the preview and UI refresh run.
     */
    private void restartPreview() {
        previewing = true;
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().removeCallbacks(refreshRunnable);
            APP.getCurrHandler().post(refreshRunnable);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }
        VoiceManager.get().startPreview();
        state = ScanState.PREVIEW;
        // Both a frame request and the autofocus loop are needed. The frame request yields
        // MSG_SUCCEEDED or MSG_FAILED, and the loop keeps the lens focusing.
        if (decodeThread != null) {
            VoiceManager.get().requestPreviewFrame(decodeThread.getHandler(), ReaderState.MSG_DECODE);
            VoiceManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Stops the preview and torch but keeps the driver and decoder thread, so restartPreview can
     * resume quickly. State DONE ends the autofocus loop.
     */
    private void pauseScanning() {
        try {
            state = ScanState.DONE;
            flashOn = true;
            previewing = false;
            if (APP.getCurrHandler() != null) {
                APP.getCurrHandler().sendEmptyMessage(7011);
                APP.getCurrHandler().removeMessages(ReaderState.MSG_SUCCEEDED);
                APP.getCurrHandler().removeMessages(ReaderState.MSG_FAILED);
                APP.getCurrHandler().sendEmptyMessage(7011);
            }
            // Stopping the animation here pairs with refreshRunnable, which starts it again on
            // restart.
            viewfinderView.stopAnimation();
            setTorch(flashOn);
            VoiceManager.get().stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera on the given holder and starts a new decoder thread. On open failure it
     * shows a toast and returns, leaving decodeThread unchanged and the preview off.
     */
    private void startPreview(SurfaceHolder surfaceHolder) {
        // A running decoder is fully stopped first so that only one thread is attached to the
        // camera.
        if (decodeThread != null && decodeThread.isAlive()) {
            stopDecoding();
        }
        try {
            VoiceManager.get().openDriver(surfaceHolder);
        } catch (IOException e) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
            return;
        } catch (Exception e) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
            return;
        }
        flashOn = true;
        previewing = true;

        // Uses the formats and character set from resetState, both null unless changed elsewhere.
        decodeThread = new ReaderState(decodeFormats, characterSet);
        decodeThread.start();
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().removeCallbacks(refreshRunnable);
            APP.getCurrHandler().post(refreshRunnable);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }
        VoiceManager.get().startPreview();
        // flashOn was just set to true, so this makes sure the light starts off.
        setTorch(flashOn);
        if (decodeThread != null) {
            state = ScanState.PREVIEW;
            VoiceManager.get().requestPreviewFrame(decodeThread.getHandler(), ReaderState.MSG_DECODE);
            VoiceManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Cancelling the progress dialog aborts any pending request and goes back to scanning.
     */
    public APP.ProgressDialogListener cancelListener = new APP.ProgressDialogListener() {
        @Override
        public void onCancel(Object tag) {
            if (httpTask != null) {
                httpTask.cancel();
            }
            restartPreview();
        }
    };

    /**
     * Passing 0 for both animations closes the screen with no transition.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, 0);
    }
}
