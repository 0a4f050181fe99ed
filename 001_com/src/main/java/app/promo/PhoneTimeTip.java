/*
 * Shows a prompt that sends the user to the system date settings, once per pendingShow request,
 * unless the never-show box was ticked. showIfNeeded checks the pending flag, the never-show
 * preference and that the main tab fragment is the only cover fragment. It then posts
 * showPhoneTimeDialog to the main thread, which checks for other global dialogs and the shelf
 * popup queue before showing the dialog through the activity's AlertDialogController. Once the
 * dialog is shown it clears pendingShow, sets dialogShowing and logs an exposure; button and
 * checkbox actions log click events.
 */
package app.promo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import app.main.MainTabs;
import app.popup.PopupQueue;

/**
 * 修改时间弹框管理类
 * 提醒用户跳转到系统时间设置，或取消/不再提醒。
 */
public class PhoneTimeTip {

    /**
     * SPHelperTemp key written by the checkbox; when it is true, showIfNeeded returns at once.
     */
    public static final String NEVER_SHOW_KEY = "phone_time_tip_never";

    /**
     * Callers must set this before showIfNeeded does anything; it is cleared only after the dialog
     * has been shown.
     */
    public static boolean pendingShow = false;
    /**
     * Set after showDialog and reset by the dismiss listener.
     */
    public static boolean dialogShowing = false;

    public static void logPhoneTimeClick(String cli_res_type) {
        logClickEvent(cli_res_type);
    }

    /**
     * 已设置 pendingShow、用户未勾选不再提醒、当前位于主 tab 页时弹出修改时间提示。
     */
    public static void showIfNeeded(BaseFragment fragment) {
        if (!pendingShow) {
            return;
        }
        if (SPHelperTemp.getInstance().getBoolean(NEVER_SHOW_KEY, false)) {
            return;
        }
        // A null fragment falls back to the top fragment of the current activity; if the activity
        // is not an ActivityBase or has no top fragment, the call ends.
        if (fragment == null) {
            Activity a = APP.getCurrActivity();
            if (a instanceof ActivityBase) {
                fragment = ((ActivityBase) a).getCoverFragmentManager().getTopFragment();
            }

            if (fragment == null) {
                return;
            }
        }

        // Shows only when the main tab is on top with no other fragment stacked in the manager.
        if (!(fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)
                || fragment.getCoverFragmentManager().getFragmentCount() > 1) {
            return;
        }
        // The dialog is posted instead of shown directly, so the checks in showPhoneTimeDialog run
        // at that later point.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showPhoneTimeDialog();
            }
        });
    }

    public static void logClickEvent(String cli_res_type) {
        EventMapData map = new EventMapData();
        map.page_type = "window";
        map.cli_res_type = cli_res_type;
        map.block_type = "window";
        map.block_name = "修改时间弹窗";
        Util.clickEvent(map);
    }

    public static void showPhoneTimeDialog() {
        // These early returns leave pendingShow set, so a later showIfNeeded can try again.
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }

        // On the shelf tab it gives way to any popup that is shown or waiting in PopupQueue.
        if (MainTabs.isShelfTab() && (PopupQueue.getInstance().hasCurrent() || PopupQueue.getInstance().hasPending())) {
            return;
        }

        Activity activity = APP.getCurrActivity();

        if (activity == null || !(activity instanceof ActivityBase)) {
            return;
        }

        AlertDialogController alertDialogController = ((ActivityBase) activity).getAlertDialogController();

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.alert_phone_time_tip, null);
        Util.applyAlertDialogCenterMargin(view);

        CheckBox checkbox = view.findViewById(R.id.delete_source_checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking and unticking both store the new state and log the same prompt_no click.
                SPHelperTemp.getInstance().setBoolean(NEVER_SHOW_KEY, isChecked);
                logPhoneTimeClick("prompt_no");
            }
        });

        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int res, Object data) {
                // Result 11 opens the system date settings and logs set_time, 12 logs cancel, and
                // any other result does nothing.
                if (res == 11) {
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    activity.startActivity(intent);

                    logPhoneTimeClick("set_time");
                } else if (res == 12) {
                    logPhoneTimeClick("cancel");
                }
            }
        };

        // Resets dialogShowing when the dialog closes.
        alertDialogController.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object bundle) {
                dialogShowing = false;
            }
        });
        alertDialogController.setListenerResult(listener);

        alertDialogController.showDialog(activity, view, activity.getString(R.string.ask_tital),
                activity.getString(R.string.btn_cancel), activity.getString(R.string.phone_time_modify), true, false);
        // Clearing pendingShow after showing means each request produces the prompt once.
        dialogShowing = true;
        pendingShow = false;

        logExposeEvent();
    }

    /**
     * Uses the same fields as logClickEvent but reports through Util.showEvent with the type
     * expose.
     */
    public static void logExposeEvent() {
        EventMapData map = new EventMapData();
        map.page_type = "window";
        map.cli_res_type = "expose";
        map.block_type = "window";
        map.block_name = "修改时间弹窗";
        Util.showEvent(map);
    }
}
