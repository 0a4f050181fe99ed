/*
 * Keeps an eye-protection overlay (ScreenFilterView) on screen, tinted with the color, intensity
 * and dim values from the reading config. The static helpers start, startWithUpdate and stop send
 * intents to the service, and onStart chooses among three paths. An "update" extra of true creates
 * or reshows the view, false may hide it, and no extra creates the view or reapplies the current
 * config. The filterView field lives across start commands so each one acts on the same overlay.
 * onCreate stops the service at once when no current activity exists.
 */
package com.torbedor.iReader.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.View.box.ScreenFilterView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.permission.PermissionUtils;

public class ScreenFilterService extends Service {

    /**
     * Set true in onCreate only after a current activity was found and keyguardManager was
     * fetched.
     */
    public boolean             initialized = false;

    /**
     * Created on the first start command that needs it and reused by later ones; onDestroy clears
     * it.
     */
    public ScreenFilterView    filterView;
    /**
     * Fetched in onCreate; hideFilterIfLocked calls it, so it must be set before any hide request
     * arrives.
     */
    public KeyguardManager     keyguardManager;

    /**
     * 启动护眼模式
     */
    public static void start(Context context) {
        // Any Throwable from startService is only printed, so callers never see a failure.
        try {
            Intent intent = new Intent(context, ScreenFilterService.class);
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新设置护眼模式 update
     */
    public static void startWithUpdate(Context context, boolean update) {
        // Does nothing while eye protection is off in the reading config.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            // A show request becomes a hide request without overlay permission, e.g. update=true
            // with no permission reaches onStart as false.
            if (update && !PermissionUtils.canDrawOverlays()) {
                update = false;
            }

            Intent intent = new Intent(context, ScreenFilterService.class);
            // onStart branches on whether this extra is present, so false is still sent to select
            // the hide path rather than the plain create-or-update path.
            intent.putExtra("update", update);
            try {
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭护眼模式
     */
    public static void stop(Context context) {

        // The stop intent is sent only while eye protection is enabled in the reading config.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            try {
                Intent intent = new Intent(context, ScreenFilterService.class);
                context.stopService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides a visible overlay when the app is in the background or the keyguard restricts input; a
     * null or already hidden view is left alone.
     */
    private void hideFilterIfLocked() {
        if (filterView != null && filterView.isShow()) {
            if (!isAppForeground() || keyguardManager.inKeyguardRestrictedInputMode()) {
                filterView.updateHide();
            }
        }
    }
    
    /**
     * The first call builds and shows the view from the current config; later calls only reshow a
     * hidden view, and only while eye protection is still on. A view that is already visible is
     * not updated with new config values.
     */
    private void showOrUpdateFilter() {
        if (filterView == null) {
            filterView = new ScreenFilterView(this.getApplicationContext(),
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                    ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
            
            filterView.show();
        } else if (filterView != null && !filterView.isShow()) {
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                filterView.updateShow();
            }
        }
    }
    
    /**
     * Reads the global foreground flag kept in APP.
     */
    public boolean isAppForeground() {
        return APP.sIsFontground;
    }

    @Override
    public void onCreate() {
        // With no current activity the service stops right away, leaving keyguardManager null and
        // initialized false.
        if (APP.getCurrActivity() == null) {
            stopSelf();
            return;
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        initialized = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The view is destroyed and dropped only when isShown reports it as visible.
        if (filterView != null && filterView.isShown()) {
            filterView.destroy();
            filterView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            // A present "update" extra selects show-or-update (true) or hide-if-locked (false).
            if (intent != null && intent.hasExtra("update")) {
                if (intent.getBooleanExtra("update", false)) {
                    showOrUpdateFilter();
                } else {
                    hideFilterIfLocked();
                }
            } else if (filterView == null) {
                filterView = new ScreenFilterView(getApplicationContext(),
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
                filterView.show();
            } else {
                // A plain start with an existing view reapplies the current color, intensity and
                // dim to it.
                filterView.update(ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start and stop intents.
        return null;
    }
}
