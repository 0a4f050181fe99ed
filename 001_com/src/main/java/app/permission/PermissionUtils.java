/*
 * Wraps Android runtime permission checks and requests, and the dialogs and popups shown around
 * them. requestRuntimePermissions drops permissions that are already granted, stores the caller's
 * callback in pendingCallbacks under a fresh request code and starts PermissionActivity. When that
 * activity reports back, onPermissionsResult looks the callback up by code, removes it and reports
 * whether every result was granted. The single-permission helpers build on this: they run work at
 * once if the permission is held, and otherwise show a settings dialog on denial. One static
 * dialogController is shared by the rationale, settings and guide dialogs; a weakly held
 * PopupWindow shows a privacy hint while PermissionActivity is on screen.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.util.ResourceHelper;

/**
 * 权限请求管理工具类
 * <p>
 * 负责请求系统权限，并根据请求结果显示相应的提示和对话框
 * </p>
 */
@TargetApi(23)
public class PermissionUtils {

    /** 读取外部存储权限 */
    public static final String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    /** 写入外部存储权限 */
    public static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /** 相机权限 */
    public static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /** 读取手机状态权限 */
    public static final String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    /** 粗略位置权限 */
    public static final String COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";
    /** 精确位置权限 */
    public static final String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * 标签名，用于日志打印
     */
    public static final String LOG_TAG = "PermissionUtils";

    /**
     * 空权限列表常量，避免重复创建空数组
     */
    public static final String[] NO_PERMISSIONS = new String[0];

    /**
     * 空被拒绝权限列表常量，避免重复创建空数组
     */
    public static final String[] NO_DENIED_PERMISSIONS = new String[0];
    /**
     * 对话框控制器实例，用于管理权限相关对话框的显示和隐藏
     */
    public static AlertDialogController dialogController;


    /**
     * Source of request codes for requestRuntimePermissions. It starts at the int default of 0 and
     * moves up by one per request, so the third request issued gets code 2.
     */
    public static int nextRequestCode;
    /**
     * Callbacks waiting for PermissionActivity results, keyed by request code. Entries are added
     * in requestRuntimePermissions and removed in onPermissionsResult; both methods are
     * synchronized on the class, so the counter and this map change together.
     */
    public static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<PermissionCallback>();


    /**
     * 权限请求结果回调接口
     */
    public interface PermissionCallback {
        /**
         * 权限请求完成后的回调方法
         *
         * @param isGranted 是否允许获取权限
         */
        void onRequested(boolean isGranted);
    }

    /**
     * 默认的权限请求回调
     * <p>
     * 当权限请求失败时，显示权限设置对话框
     * </p>
     */
    public static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onRequested(boolean isGranted) {
            // Only a denial triggers the dialog. With NO_PERMISSIONS as input,
            // getUngrantedPermissions returns an empty array and showPermissionRationaleDialog
            // returns for an empty list. For that reason requestRuntimePermissions swaps this
            // instance for a wrapper that knows the denied names.
            if (!isGranted) {
                PermissionUtils.showPermissionDialog(PermissionUtils.getUngrantedPermissions(NO_PERMISSIONS));
            }
        }
    };


    /**
     * 请求单一、多个权限
     * <p>
     * 权限申请交由PermissionActivity处理，结果通过onPermissionsResult回调
     * </p>
     *
     * @param permissions 要申请的权限列表
     * @param flags       权限标志
     * @param callback    权限请求结果回调
     */
    public synchronized static void requestRuntimePermissions(String[] permissions, int flags,
                                                              PermissionCallback callback) {
        // A null callback falls back to the default one, so a denial still leads to the settings
        // dialog path.
        if (callback == null) {
            callback = defaultCallback;
        }

        // Before API 23 permissions are granted at install time. An empty list (null, zero length,
        // or only null or empty entries) has nothing to request. In both cases success is reported
        // synchronously on the caller's thread.
        if (!isMarshmallowOrLater() || isEmptyPermissionList(permissions)) {
            notifyCallback(callback, true); // 无需申请权限，回调成功
            return;
        }

        // Only permissions not yet granted are passed on. For example, asking for camera and
        // storage while storage is already granted requests camera alone.
        String[] deniedPermissions = getUngrantedPermissions(permissions);

        // If everything is already held, no activity is started and the callback runs immediately.
        if (isEmptyPermissionList(deniedPermissions)) {
            notifyCallback(callback, true); // 回调成功
        } else {
            // This is an identity comparison, so only the shared default instance is replaced. The
            // wrapper captures deniedPermissions, and on denial it re-checks which of them are
            // still ungranted and shows the rationale dialog for those.
            if (callback == defaultCallback) {
                // The default handling needs the requested names to show the settings dialog.
                callback = new PermissionCallback() {
                    @Override
                    public void onRequested(boolean isGranted) {
                        if (!isGranted) {
                            PermissionUtils.showPermissionDialog(PermissionUtils.getUngrantedPermissions(deniedPermissions));
                        }
                    }
                };
            }
            // Post-increment: the current counter value becomes this request's code and the
            // counter moves on, so requests made under the class lock never share a code.
            final int requestCode = nextRequestCode++;
            // The callback must be registered before the activity starts, so that
            // onPermissionsResult can find it under the same code.
            pendingCallbacks.put(requestCode, callback);
            PermissionActivity.startRequest(requestCode, flags, deniedPermissions);
        }
    }


    /**
     * 直接从Activity请求权限，不经过PermissionActivity
     *
     * @param context     调用的Activity
     * @param permissions 要申请的权限列表
     * @param requestCode 请求码
     * @param minVersion  为0时不检测Rationale
     * @return 是否已向系统发出权限请求，权限列表为空时返回false
     */
    public static boolean requestPermissionsFromActivity(Activity context, String[] permissions,
                                                         int requestCode, int minVersion) {
        if (context == null) {
            return false;
        }
        // Returns false without calling the system when no entry is a non-empty name. Otherwise
        // the privacy popup is scheduled before the system request is made. The result arrives
        // through the given Activity with requestCode, not through pendingCallbacks.
        boolean request = !isEmptyPermissionList(permissions);
        if (request) {
            checkRationaleBeforeRequest(context, permissions, minVersion);
            //显示提示
            showPrivacyTip(permissions);

            context.requestPermissions(permissions, requestCode);
        }
        return request;
    }


    /**
     * 检测某个权限是否需要显示Rationale阐述对话框
     *
     * @param context     调用的Activity或Fragment
     * @param permissions 要申请的权限列表
     * @return 是否需要
     */
    public static boolean shouldShowRationale(Activity context, String... permissions) {
        // Returns true as soon as any one permission needs a rationale. An empty varargs array
        // yields false.
        for (String permission : permissions) {
            if (context.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 打开应用设置界面
     *
     * @param context  上下文
     * @param packName 包名
     */
    public static void openAppSettings(Context context, String packName) {
        String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        String scheme = "package";
        // From API 9 the app details screen opens through the standard settings action with a
        // package: URI. FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        if (Build.VERSION.SDK_INT >= 9) {
            Intent intent = new Intent(action);
            intent.setData(Uri.fromParts(scheme, packName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // 兼容9以下，直接打开已安装应用详情页
            final String appPkgName = (Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packName);
            context.startActivity(intent);
        }
    }


    /**
     * Holds the privacy popup through a WeakReference, so this static field does not keep it
     * reachable. get() may return null once the popup is collected, which dismissPermissionTip
     * checks.
     */
    public static WeakReference<PopupWindow> tipWindow;

    /**
     * 向用户显示友好提示权限作用
     *
     * @param msg 提示内容
     */
    public static void showPermissionPopup(String msg) {
        try {
            // The popup only applies while PermissionActivity is on screen. The flag is checked
            // now and again when the delayed task runs, in case the activity went away during the
            // 200 ms delay.
            if (!PermissionActivity.isShowing) {
                return;
            }

            IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PermissionActivity.isShowing) {
                        return;
                    }

                    // The current activity hosts the popup. A finishing or destroyed activity is
                    // skipped because its window can no longer host one.
                    Activity activity = APP.getCurrActivity();
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    View contentView = LayoutInflater.from(activity)
                            .inflate(R.layout.permission_announce, null);
                    View anchor = contentView.findViewById(R.id.layer_content);
                    TextView textView = contentView.findViewById(R.id.permission_text);
                    textView.setText(msg);

                    // The popup fills the whole screen with clipping disabled, so the content is
                    // pushed down by the status bar height; without this margin the text would sit
                    // under the status bar.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchor.getLayoutParams();
                    layoutParams.topMargin = PluginRely.getStatusBarHeight(); // 设置顶部边距为状态栏高度
                    anchor.setLayoutParams(layoutParams);


                    // Full-screen size together with setFocusable(true) makes the popup take touch
                    // and key input while it is shown.
                    tipWindow = new WeakReference<>(new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    tipWindow.get().setContentView(contentView);
                    tipWindow.get().setFocusable(true);
                    tipWindow.get().setClippingEnabled(false); // 允许PopupWindow充满全屏
                    tipWindow.get().showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
                }
            }, 200);

        } catch (Throwable e) {
            // Only failures while scheduling are caught here, and they are just logged, so a popup
            // problem does not interrupt the permission request. Errors inside the posted Runnable
            // are not covered by this catch.
            LOG.I("权限弹窗","onError");
        }
    }

    /**
     * 根据申请的权限显示对应的隐私提示
     *
     * @param permissions 要申请的权限列表
     */
    public static void showPrivacyTip(String[] permissions) {
        // Only one message is chosen, by priority: camera first, then either storage permission,
        // then either location permission. For example, a request for camera and storage shows
        // only the camera tip, and a request with none of these shows nothing.
        List<String> permissionList = Arrays.asList(permissions);
        String permissionMsg = "";
        if (permissionList.contains(CAMERA_PERMISSION)) {
            permissionMsg = ResourceHelper.getString(R.string.privacy_camera_tip);
        } else if (permissionList.contains(READ_STORAGE_PERMISSION)
                || permissionList.contains(WRITE_STORAGE_PERMISSION)) {
            permissionMsg = ResourceHelper.getString(R.string.privacy_storage_tip);
        } else if (permissionList.contains(COARSE_LOCATION_PERMISSION)
                || permissionList.contains(FINE_LOCATION_PERMISSION)) {
            permissionMsg = ResourceHelper.getString(R.string.privacy_site_tip);
        }

        if (!TextUtils.isEmpty(permissionMsg)) {
            PermissionUtils.showPermissionPopup(permissionMsg);
        }
    }

    /**
     * 检测权限请求结果权限是否都被准予
     *
     * @param grantResults 权限请求结果
     * @return 是否全部准予
     */
    public static boolean allGranted(int[] grantResults) {
        // A null result array counts as not granted. An empty array passes the loop and counts as
        // granted; onPermissionsResult relies on this because it passes the raw results through.
        if (grantResults == null) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    /**
     * Replaces the shared controller and returns the new value. The dismiss listeners call it with
     * null, so the next dialog request builds a new controller.
     */
    public static AlertDialogController setDialogController(AlertDialogController controller) {
        PermissionUtils.dialogController = controller;
        return PermissionUtils.dialogController;
    }

    /**
     * 对于已经被拒绝的权限弹出对话框提示用户必须准予该权限
     */
    public static void showPermissionDialog(String[] deniedPermissions) {
        // Passing no task makes the confirm button open the app settings screen.
        showPermissionRationaleDialog(deniedPermissions, null);
    }

    /**
     * 显示权限说明对话框
     *
     * @param requestPermission 要请求的权限数组
     * @param task              用户确认后执行的操作，为空时打开应用设置界面
     */
    public static void showPermissionRationaleDialog(String[] requestPermission, final Runnable task) {
        // Nothing is shown in three cases: an empty list, no current activity to host the dialog,
        // or another dialog already showing on the shared controller. This keeps repeated denials
        // from stacking dialogs.
        if (requestPermission == null || requestPermission.length == 0) {
            return;
        }
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        if (dialogController.isShowing()) {
            return;
        }
        dialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // A which value of 11 is handled as confirmation. Every other value calls
                // APP.onAppExit.
                Boolean result = (which == 11);
                if (result) {
                    // 用户确认
                    if (task != null) {
                        task.run();
                    } else {
                        // With no task, confirming opens this app's details page and logs a click
                        // event with pos 1. This matches the display event logged at the end of
                        // this method.
                        openAppSettings(APP.getCurrActivity(), APP.getPackageName());

                        HashMap<String, String> eventParams = new HashMap<>();
                        eventParams.put("tg", "1");
                        eventParams.put("pos", "1");
                        BEvent.event("usPe_popup_click", eventParams);
                    }

                } else {
                    // 用户不准予则退出应用
                    APP.onAppExit();
                }
            }
        });
        // Clearing the shared controller on dismiss lets the next call create a fresh one, and it
        // also frees isDialogShowing to report false.
        dialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object arg) {
                setDialogController(null);
            }
        });

        String title = APP.getString(R.string.zz_dialog_permission_title);
        String left = APP.getString(R.string.cancel);
        // The confirm label depends on whether a task will run or the settings page will open.
        String right = APP.getString(task != null ? R.string.dialog_i_know : R.string.dialog_forward_start);

        // The body is built in code. A general explanation comes first, then a title and
        // description pair for each storage or phone-state entry in the list; other permissions
        // add no rows.
        LinearLayout linearLayout = new LinearLayout(APP.getAppContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(linearLayout);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tipMsg = new TextView(APP.getAppContext());
        tipMsg.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        // Colors are ARGB: the 0xA6 alpha makes explanation text partly transparent, while titles
        // use an opaque darker color.
        tipMsg.setTextColor(0xA6222222);
        tipMsg.setTextSize(16);// 默认单位为SP
        linearLayout.addView(tipMsg, layoutParam);

        for (String permission : requestPermission) {
            if (READ_STORAGE_PERMISSION.equals(permission) || WRITE_STORAGE_PERMISSION.equals(permission)) {
                TextView tipMsgTitle = new TextView(APP.getAppContext());
                tipMsgTitle.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                tipMsgTitle.setTextColor(0xFF101010);
                tipMsgTitle.setTextSize(16);// 默认单位为SP
                linearLayout.addView(tipMsgTitle, layoutParam);

                TextView tipMsgContent = new TextView(APP.getAppContext());
                tipMsgContent.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                tipMsgContent.setTextColor(0xA6222222);
                tipMsgContent.setTextSize(16);// 默认单位为SP
                linearLayout.addView(tipMsgContent, layoutParam);
            } else if (PHONE_STATE_PERMISSION.equals(permission)) {
                TextView tipMsgTitle = new TextView(APP.getAppContext());
                tipMsgTitle.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                tipMsgTitle.setTextColor(0xFF101010);
                tipMsgTitle.setTextSize(16);// 默认单位为SP
                linearLayout.addView(tipMsgTitle, layoutParam);

                TextView tipMsgContent = new TextView(APP.getAppContext());
                tipMsgContent.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                tipMsgContent.setTextColor(0xA6222222);
                tipMsgContent.setTextSize(16);// 默认单位为SP
                linearLayout.addView(tipMsgContent, layoutParam);

            }
        }

        dialogController.showDialog(APP.getCurrActivity(), linearLayout, title, left, right, false, false);

        // The display event is logged after showDialog is called, under pos 1.
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("pos", "1");
        BEvent.event("usPe_popup", eventParams);
    }


    /**
     * 显示权限设置对话框
     */
    public static void showSettingsDialog(String homeTitle, String msg, int statue, final IDefaultFooterListener listener) {
        // Reuses the shared controller and replaces its result listener with the caller's. statue
        // is handed to the controller to select the button set; callers here pass
        // R.array.alert_btn_setting_permission.
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        dialogController.setListenerResult(listener);
        dialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog, final Object arg) {
                setDialogController(null);
            }
        });
        dialogController.showDialog(APP.getCurrActivity(), msg, homeTitle, statue);
    }

    /**
     * 统一的通知回调调用方法
     *
     * @param callback 要进行回调的接口实例
     * @param result   权限申请结果
     */
    public static void notifyCallback(final PermissionCallback callback, final boolean result) {
        // A null callback is skipped. This is what happens when onPermissionsResult gets a code
        // with no stored entry.
        if (callback != null) {
            callback.onRequested(result);
        }
    }


    /**
     * 悬浮窗权限检测
     *
     * @return true, 表示有权限
     */
    public static boolean canDrawOverlays() {
        // Below API 23 the overlay permission is treated as held. From API 23 a current activity
        // is required, and without one the result is false.
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return true;
        }
        return APP.getCurrActivity() != null && Settings.canDrawOverlays(APP.getCurrActivity());
    }

    /**
     * 修改系统权限检测
     *
     * @return true, 表示有权限
     */
    public static boolean canWriteSettings(Context context) {
        // Same version rule as canDrawOverlays, but checked against the given context. A null
        // context yields false.
        if (!PermissionUtils.isMarshmallowOrLater()) {
            return true;
        }
        return context != null && Settings.System.canWrite(context);
    }


    /**
     * 检测相机权限，已授权或授权成功后执行incomingWork
     *
     * @param incomingWork 授权后执行的任务，可为空
     * @return 当前已有权限返回true，否则发起请求并返回false
     */
    public static boolean requestCamera(Runnable incomingWork) {
        // Uses an empty usage string. On denial, the prompt is the camera-specific request text.
        return requestCameraPermission("", incomingWork);
    }

    public static boolean requestCameraPermission(String usage, final Runnable incomingWork) {
        return PermissionUtils.requestPermissionWithTip(usage, CAMERA_PERMISSION,
                APP.getString(R.string.zz_tip_msg_permission_request_camera), incomingWork);
    }

    /**
     * 判断是否有所有文件访问权限
     */
    public static boolean isExternalStorageManager() {
        // All-files access exists only from API 30 (R); older versions always return false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();// 是否有所有文件访问权限
        } else {
            return false;
        }
    }


    /**
     * 是否拥有某个单一权限
     *
     * @param permission 要检测的权限，为空时视为拥有
     * @return 是否拥有该权限
     */
    public static boolean isPermissionGranted(String permission) {
        // Checks against the application context, so the result does not depend on which activity
        // is current. Null or empty names count as granted, which is how getUngrantedPermissions
        // drops them.
        if (!PermissionUtils.isMarshmallowOrLater()) {
            // 低于M等同于都拥有权限
            return true;
        }

        if (TextUtils.isEmpty(permission)) {
            return true;
        }

        Context context = APP.getAppContext();
        int ret = context.checkSelfPermission(permission);
        return ret == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取未被授权的权限列表
     */
    public static String[] getUngrantedPermissions(String[] permission) {
        // Returns the shared empty array before API 23 or for an empty list. Otherwise it builds a
        // new array of the failing names in input order; for example, {camera, "", storage} with
        // storage granted gives {camera}.
        if (!PermissionUtils.isMarshmallowOrLater() || isEmptyPermissionList(permission)) {
            return NO_DENIED_PERMISSIONS;
        }
        List<String> list = new ArrayList<String>();
        for (String p : permission) {
            if (!isPermissionGranted(p)) {
                list.add(p);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * 检测某个权限，如果未授权则会请求并提示用户
     *
     * @param permission 要检测的权限
     * @param work       在授权后执行的任务，可为空
     * @return 是否拥有该权限
     */
    public static boolean requestPermission(String permission, String prompt,
                                            final Runnable work) {
        // Same as requestPermissionWithTip with an empty usage string.
        return requestPermissionWithTip("", permission, prompt, work);
    }


    /**
     * 检测某个权限，如果未授权则会请求并提示用户
     *
     * @param permission 要检测的权限
     * @param work       在授权后执行的任务，可为空
     * @return 是否拥有该权限
     */
    public static boolean requestPermissionWithTip(String requestUsage, String permission, String prompt,
                                                   final Runnable work) {
        // Cancelling the settings dialog does nothing, and confirming opens this app's details
        // page. No immediate-denial runnable is passed.
        Runnable onCacelled = new Runnable() {
            @Override
            public void run() {
                // 暂无需处理
            }
        };
        Runnable onOpenSettings = new Runnable() {
            @Override
            public void run() {
                openAppSettings(APP.getCurrActivity(), APP.getPackageName());
            }
        };
        return requestPermissionWithCallbacks(requestUsage, permission, prompt, work,
                null, onOpenSettings, onCacelled);
    }


    /**
     * 检测某个权限，如果未授权则会请求并提示用户
     *
     * @param permission         要检测的权限
     * @param onGranted          在授权后执行的任务，可为空
     * @param onDeniedImmediatly 权限被拒绝、弹出设置对话框后立即执行
     * @param onOpenSettings     如果用户确定要打开设置界面
     * @param oncacelled         用户不愿意打开设置
     * @return 是否拥有该权限
     */
    public static boolean requestPermissionWithCallbacks(String requestUsage, String permission, final String prompt,
                                                         final Runnable onGranted,
                                                         final Runnable onDeniedImmediatly,
                                                         final Runnable onOpenSettings,
                                                         final Runnable oncacelled) {
        // If already granted, onGranted runs synchronously and true is returned. Otherwise the
        // request goes through requestRuntimePermissions and false is returned at once. onGranted
        // then runs later, through onPermissionsResult, and only if the user grants.
        if (isPermissionGranted(permission)) {
            if (onGranted != null) {
                onGranted.run();
            }
            return true;
        } else { // 未授权时发起请求，结果在回调中处理
            String[] requestPermissions = new String[]{permission};
            requestRuntimePermissions(requestPermissions, 0, new PermissionUtils.PermissionCallback() {

                @Override
                public void onRequested(boolean isGranted) {
                    if (isGranted) {
                        if (onGranted != null) {
                            onGranted.run();
                        }
                    } else {
                        // On denial the settings dialog shows the caller's prompt. A which of 1
                        // returns without running either runnable, 11 runs onOpenSettings, and any
                        // other value runs oncacelled.
                        showSettingsDialog(APP.getString(R.string.permission_setting), prompt, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object object) {
                                if (which == 1) {
                                    return;
                                }
                                boolean result = which == 11;
                                if (result) {
                                    if (onOpenSettings != null) {
                                        onOpenSettings.run();
                                    }
                                } else {
                                    if (oncacelled != null) {
                                        oncacelled.run();
                                    }
                                }
                            }
                        });

                        // Runs right after the dialog is requested, without waiting for the user's
                        // choice.
                        if (onDeniedImmediatly != null) {
                            onDeniedImmediatly.run();
                        }
                    }
                }
            });

            return false;
        }
    }

    /**
     * 悬浮窗权限，异步用户提示
     *
     * @param onGranted 用户选择前往设置后执行，可为空
     * @param onDenied  用户取消或关闭对话框后执行，可为空
     * @return 是否已经开启
     */
    public static boolean requestOverlayPermission(Context context, final Runnable onGranted, final Runnable onDenied) {
        if (context == null) {
            return false;
        }
        // When the permission is missing, the display event is logged and the dialog is shown. The
        // method returns false at once, and the outcome arrives later through onGranted or
        // onDenied.
        if (!canDrawOverlays()) {
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("pos", "9");
            BEvent.event("usPe_popup", eventParams);

            PermissionUtils.showSettingsDialog(APP.getString(R.string.title_ask_permission_overlay),
                    APP.getString(R.string.zz_tip_msg_permission_request_overlay),
                    R.array.alert_btn_setting_permission,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object object) {
                            // A which of 1 runs onDenied without logging a click. 11 opens the
                            // overlay settings, logs tg 1 and runs onGranted, before the user has
                            // changed anything there. Any other value logs tg 0 and runs onDenied.
                            if (which == 1) {
                                if (onDenied != null) {
                                    onDenied.run();
                                }
                                return;
                            }
                            boolean result = which == 11;
                            if (result) {
                                openOverlaySettings();

                                HashMap<String, String> eventParams = new HashMap<>();
                                eventParams.put("tg", "1");
                                eventParams.put("pos", "9");
                                BEvent.event("usPe_popup_click", eventParams);

                                if (onGranted != null) {
                                    onGranted.run();
                                }

                            } else {
                                HashMap<String, String> eventParams = new HashMap<>();
                                eventParams.put("tg", "0");
                                eventParams.put("pos", "9");
                                BEvent.event("usPe_popup_click", eventParams);

                                if (onDenied != null) {
                                    onDenied.run();
                                }
                            }
                        }
                    });

            return false;
        } else {
            return true;
        }
    }

    public static void checkRationaleBeforeRequest(Activity activity, String[] permissions,
                                                   int minVersion) {
        if (minVersion == 0) {
            return;
        }
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return;
            }
        }
    }


    /**
     * 从一组权限中挑选出未被授予、且shouldShowRequestPermissionRationale返回true的权限
     *
     * @param activity    调用的Activity
     * @param permissions 要申请的权限列表
     * @return 需要再次提示的权限列表
     */
    public static String[] findDeniedPermissions(Activity activity, String[] permissions) {
        // Keeps only permissions that are both ungranted and for which the system says a rationale
        // should be shown. Returns the shared empty array before API 23, for an empty list, or
        // without an activity.
        if (!isMarshmallowOrLater() || isEmptyPermissionList(permissions) || activity == null) {
            return NO_DENIED_PERMISSIONS;
        }
        List<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            LOG.I("findDeniedPermissions", "findDeniedPermissions permission:" + activity.checkSelfPermission(permission)
                    + " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    && activity.shouldShowRequestPermissionRationale(permission)) {
                list.add(permission);
            }
        }

        return list.toArray(new String[list.size()]);
    }


    public static boolean isDialogShowing() {
        // True only while a controller exists and reports its dialog as showing. The dismiss
        // listeners reset the controller to null.
        return PermissionUtils.dialogController != null && PermissionUtils.dialogController.isShowing();
    }

    /**
     * A list counts as empty when it is null, has zero length, or every entry is null or "". For
     * example, {null, ""} is empty while {null, camera} is not.
     */
    public static boolean isEmptyPermissionList(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        for (String permission : permissions) {
            if (permission != null && !"".equals(permission)) {// 存在有效权限
                return false;
            }
        }
        return true;
    }


    /**
     * API 23 is where runtime permissions start, so every version gate in this class goes through
     * this check.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Opens the overlay permission screen for this app with a package: URI. Any exception from
     * starting it, such as no activity handling the action, is caught and printed, so callers
     * continue.
     */
    public static void openOverlaySettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the write-settings screen, which pairs with canWriteSettings.
     */
    public static void openWriteSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called with a code that requestRuntimePermissions issued. The entry is removed before the
     * callback runs, so each result is delivered at most once. An unknown code yields a null
     * callback, which notifyCallback ignores.
     */
    public synchronized static void onPermissionsResult(int code, int[] permissionResults) {
        boolean isAllGranted = PermissionUtils.allGranted(permissionResults);
        PermissionCallback callback = pendingCallbacks.get(code);
        pendingCallbacks.remove(code);
        notifyCallback(callback, isAllGranted);
    }

    /**
     * Dismisses only if the popup is still reachable and showing, and clears the reference only in
     * that case.
     */
    public static void dismissPermissionTip() {
        if (tipWindow != null && tipWindow.get() != null && tipWindow.get().isShowing()) {
            tipWindow.get().dismiss();
            tipWindow = null;
        }
    }

    /**
     * 显示设置指引对话框
     *
     * @param msg         对话框提示信息
     * @param onConfirm   用户点击确认后执行的回调
     * @param onCancelled 用户点击取消后执行的回调
     */
    public static void showSettingsGuide(String msg, final Runnable onConfirm, final Runnable onCancelled) {
        // Uses PluginRely's current activity as host and the shared controller. A which of 11 runs
        // onConfirm, and any other value runs onCancelled. Dismissing resets the controller like
        // the other dialogs.
        if (PluginRely.getCurrActivity() == null) {
            return;
        }
        if (dialogController == null) {
            dialogController = new AlertDialogController();
        }
        // 创建对话框事件监听器
        IDefaultFooterListener dialogEvents = new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object object) {
                // 判断用户点击了哪个按钮
                boolean result = which == 11;
                if (result) {
                    // 确认按钮
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                } else {
                    // 取消按钮
                    if (onCancelled != null) {
                        onCancelled.run();
                    }
                }
            }
        };
        // 设置对话框监听器
        dialogController.setListenerResult(dialogEvents);
        // 设置对话框关闭时的监听器
        dialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog, final Object arg) {
                // 清除对话框控制器引用
                setDialogController(null);
            }
        });
        // 获取对话框标题
        String title = ResourceHelper.getString(R.string.permission_setting);
        // 显示设置指引对话框
        dialogController.showDialog(PluginRely.getCurrActivity(), msg, title, R.array.alert_btn_setting_permission);
    }

    /**
     * Always returns true; no version or device check is made.
     */
    public static boolean isSupported() {
        return true;
    }
}
