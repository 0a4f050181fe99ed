/*
 * Decides when to prompt the user to turn on app notifications, shows the prompts, and opens the
 * system settings page for this app. shouldShowDialog reads the cancel count, show count and last
 * show time from SPHelperTemp, and showSwitchDialog writes the show count and time. The dialog's
 * cancel path raises the cancel count, and updateSwitchState resets all three values when
 * notifications go from on to off. Notification state comes from isNotificationEnabled, which
 * picks a reflection-based check by API level and treats any failure as enabled. A separate
 * one-time prominent dialog is driven by checkObviousDialog through its own stored flag.
 */
package app.main;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class NotificationSwitchHelper {

    /**
     * These three keys are shared by shouldShowDialog, showSwitchDialog, increaseUserCancelTimes
     * and updateSwitchState, and only updateSwitchState resets them, all together.
     */
    public final static String KEY_USER_CANCEL_TIMES = "NOTIFICATION_SWITCH_USER_CANCEL_TIMES";
    public final static String KEY_SHOW_DIALOG_TIMES = "NOTIFICATION_SWITCH_SHOW_DIALOG_TIMES";
    public final static String KEY_SHOW_DIALOG_DATE = "NOTIFICATION_SWITCH_SHOW_DIALOG_DATE";
    /**
     * Static and never persisted, so it is null after process start; the first updateSwitchState
     * call only records a value and cannot trigger the reset.
     */
    public static String lastSwitchState;//上次记录的通知开关状态 on/off

    /**
     * 是否需要显示弹框,
     * 1.用户取消少于3次且通知未开启：已显示不超过1次时间隔5天，已显示2次时间隔15天
     * 2.其余情况不再弹窗
     */
    public static boolean shouldShowDialog(Context context) {
        // Gives way to another bookshelf dialog that is already showing, without reading or
        // changing any counter.
        if (GlobalFieldRely.isShowingDialogOnBookshelf()) {
            return false;
        }
        boolean touchShow = false;
        SPHelperTemp spc = SPHelperTemp.getInstance();
        int user_cancel_times = spc.getInt(KEY_USER_CANCEL_TIMES, 0);
        // Three or more cancels stop prompting until updateSwitchState resets the count.
        if (user_cancel_times < 3 && !isNotificationEnabled(context)) {
            //通知未开启
            int has_show_times = spc.getInt(KEY_SHOW_DIALOG_TIMES, 0);
            // A missing date defaults to 0, so before any prompt has been shown the gap is
            // measured from the epoch.
            long dateLongStampe = spc.getLong(KEY_SHOW_DIALOG_DATE, 0L);
            int intervalDay = DATE.betweenDay(new Date(dateLongStampe), new Date(System.currentTimeMillis()));
            // Example: shown 2 times, last shown 10 days ago, so this branch fails on the count
            // and the next fails because 10 < 15, giving false; with 3 or more shows neither
            // branch matches and prompting stops.
            if (has_show_times <= 1 && intervalDay >= 5) {//已显示不超过1次：距上次显示满5天
                touchShow = true;
            } else if (has_show_times == 2 && intervalDay >= 15) {//已显示2次：距上次显示满15天
                touchShow = true;
            }
        }
        return touchShow;
    }

    /**
     * Read-modify-write on the stored count, called from the cancel path of the dialog built in
     * showSwitchDialog.
     */
    public static void increaseUserCancelTimes() {
        SPHelperTemp spc = SPHelperTemp.getInstance();
        int user_cancel_times = spc.getInt(KEY_USER_CANCEL_TIMES, 0);
        user_cancel_times = user_cancel_times + 1;
        spc.setInt(KEY_USER_CANCEL_TIMES, user_cancel_times);
    }

    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK allows a context that is not an Activity to start the settings
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two version tests cover every API level: level 9 and above opens the app-details
        // settings page for this package, and level 8 and below targets the settings app's
        // installed-app component by class name, with the package passed as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }

    public static boolean isNotificationEnabled(Context context) {
        // Below KitKat no per-app check is made, and notifications are reported as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        boolean pushNotification = true;
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            // Oreo and later ask the notification service and earlier levels ask AppOps; an
            // exception here leaves the result true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushNotification = isEnabledByService(context, pkg, uid);
            } else {
                pushNotification = isEnabledByAppOps(context, pkg, uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushNotification;
    }

    public static boolean isEnabledByAppOps(Context context, String pkg, int uid) {
        boolean enabled = true;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The op constant and checkOpNoThrow are reached by reflection; the field is static,
            // so the argument passed to get is ignored.
            Class appOpsManagerClass = Class.forName(AppOpsManager.class.getName());
            Field field = appOpsManagerClass.getDeclaredField("OP_POST_NOTIFICATION");
            Integer opValue = (Integer) field.get(Integer.class);

            Method method = appOpsManagerClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Integer status = (Integer) method.invoke(appOpsManager, opValue, uid, pkg);
            // Only MODE_ALLOWED counts as enabled, and any reflection failure leaves enabled as
            // true.
            enabled = status == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
        }
        return enabled;
    }

    public static boolean isEnabledByService(Context context, String pkg, int uid) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reaches the binder behind NotificationManager through its hidden getService method,
            // then calls areNotificationsEnabledForPackage on that binder.
            Method getService = manager.getClass().getDeclaredMethod("getService");
            getService.setAccessible(true);
            Object iNotificationManagerBinder = getService.invoke(manager);
            Method areNotificationsEnabledForPackage = iNotificationManagerBinder.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, int.class);
            areNotificationsEnabledForPackage.setAccessible(true);
            return (boolean) areNotificationsEnabledForPackage.invoke(iNotificationManagerBinder, pkg, uid);
        } catch (Exception e) {
            // A failed lookup reports enabled, so callers never prompt when the state cannot be
            // read.
            return true;
        }
    }

    public static void updateSwitchState(Context context) {
        String switchState = isNotificationEnabled(context) ? "on" : "off";
        // Resetting all three values on an on-to-off change starts prompting over:
        // shouldShowDialog then sees 0 cancels, 0 shows and date 0.
        if ("off".equals(switchState) && "on".equals(lastSwitchState)) {//关闭了
            SPHelperTemp spc = SPHelperTemp.getInstance();
            spc.setLong(KEY_SHOW_DIALOG_DATE, 0);
            spc.setInt(KEY_SHOW_DIALOG_TIMES, 0);
            spc.setInt(KEY_USER_CANCEL_TIMES, 0);
        }
        lastSwitchState = switchState;
    }

    public static void showSwitchDialog(final Context context, String msg, final boolean overStatus) {
        if (context == null) {
            return;
        }

        // The count and time are saved before the dialog is built, so each call counts as a show
        // even if the user never taps a button.
        SPHelperTemp spc = SPHelperTemp.getInstance();
        //记录弹框次数和时间
        int has_show_times = spc.getInt(KEY_SHOW_DIALOG_TIMES, 0);
        has_show_times = has_show_times + 1;
        spc.setInt(KEY_SHOW_DIALOG_TIMES, has_show_times);
        spc.setLong(KEY_SHOW_DIALOG_DATE, System.currentTimeMillis());

        String sureBtnString = APP.getString(R.string.notification_switch_dialog_title);
        ArrayMap<String, String> map = new ArrayMap<>();
        // overStatus chooses the message in showSwitchDialogForStatus and the page_type reported
        // to analytics here and on each click.
        String page_type = overStatus ? "notify_dis_win" : "notify_bk_win";
        map.put("page_type", page_type);
        map.put("cli_res_type", "expose");
        BEvent.showEvent(map, true, null);

        AlertDialogController controller = new AlertDialogController();
        controller.showDialog(context, DefaultView.getDefaultContent(msg, null), sureBtnString, R.array.notification_switch, true, false);
        controller.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                ArrayMap<String, String> map = new ArrayMap<>();
                String page_type = "notify_dis_win";
                // Only which 12, which records a cancel, and which 11, which opens settings, are
                // handled; other values do nothing and leave the cancel count unchanged.
                switch (which) {
                    case 12:
                        map.put("page_type", overStatus ? page_type : "notify_bk_win");
                        map.put("cli_res_type", "cancel");
                        BEvent.clickEvent(map, true, null);
                        increaseUserCancelTimes();
                        break;
                    case 11:
                        map.put("page_type", overStatus ? page_type : "notify_bk_win");
                        map.put("cli_res_type", "open");
                        BEvent.clickEvent(map, true, null);
                        openNotificationSettings(context);
                        break;
                }
            }
        });
    }

    public static void showSwitchDialogForStatus(Context context, boolean overStatus) {
        String msg = overStatus ? APP.getString(R.string.notification_switch_dialog_msg_overstatus) : APP.getString(R.string.notification_switch_dialog_msg);
        showSwitchDialog(context, msg, overStatus);
    }

    public static void showObviousDialog() {
        // Builds on the current activity, which must be non-null; checkObviousDialog checks this
        // before calling.
        View view = LayoutInflater.from(APP.getCurrActivity()).inflate(R.layout.notification_switch_obvious_dialog, null);
        final ZYDialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
                .setGravity(Gravity.CENTER)// 中间
                .setBackgroundResource(R.color.transparent)
                .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setRootView(view)
                .setCanceledOnTouchOutside(false)
                .create();
        view.findViewById(R.id.notification_switch_obvious_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close control only dismisses the dialog and records nothing.
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.notification_switch_obvious_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The current activity is read again at click time rather than captured, so it is
                // null-checked here.
                if (APP.getCurrActivity() != null)
                    openNotificationSettings(APP.getCurrActivity());
            }
        });
        dialog.show();
    }

    public static void checkObviousDialog(boolean immediately) {
        // Does nothing unless the user is logged in and there is a current activity.
        if (PluginRely.isLoginSuccess() && APP.getCurrActivity() != null) {
            String keyNotificationSwitchObviousShown = "notificationSwitchObviousShown";
            boolean hasShown = SPHelperTemp.getInstance().getBoolean(keyNotificationSwitchObviousShown, false);
            //仅在未显示过且通知未开启时弹出明显弹窗
            boolean flag = !immediately && !hasShown;
            if (flag && !isNotificationEnabled(APP.getCurrActivity())) {
                showObviousDialog();
            }
            // The flag is set on the first eligible call regardless of immediately or notification
            // state, so the prominent dialog can appear only if that first call has immediately
            // false and notifications off.
            if (!hasShown) {
                SPHelperTemp.getInstance().setBoolean(keyNotificationSwitchObviousShown, true);
            }
        }
    }

    /**
     * 是否弹出提醒弹窗
     */
    public static void maybeShowSwitchDialog(Context context, boolean overStatus) {
        // Joins the throttle check to the show, since showSwitchDialog itself does not consult
        // shouldShowDialog.
        if (shouldShowDialog(context)) {
            showSwitchDialogForStatus(context, overStatus);
        }
    }

}
