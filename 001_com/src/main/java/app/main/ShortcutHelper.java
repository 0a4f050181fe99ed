package app.main;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;

public final class ShortcutHelper {

    public static ShortcutHelper sInstance;

    /**
     * 获取ShortcutHelper单例
     */
    public static ShortcutHelper getInstance() {
        if (sInstance == null)
            sInstance = new ShortcutHelper();

        return sInstance;
    }

    /**
     * 为当前APP添加桌面快捷方式
     */
    public void addShortcut(Context context) {
        // 判断是否已经添加过快捷图标
        if (SPHelper.getInstance().getBoolean("HasAddShorCut", false)) return;

        // 创建快捷图标Intent
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME",
                context.getResources().getString(R.string.app_name));
        shortcutIntent.putExtra("duplicate", false);
        // 设置了启动的Activity
        ComponentName component = new ComponentName(context.getPackageName(),
                "com.vellelor.iReader.ui.activity.WelcomeActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
        // 设置启动显示的快捷图标
        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                Intent.ShortcutIconResource.fromContext(context, com.vellelor.iReaderFree.R.mipmap.icon));

        // 发送快捷图标创建广播
        context.sendBroadcast(shortcutIntent);

        // 记录已经添加过快捷图标
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }

    /**
     * 判断是否已经存在当前APP的桌面快捷方式
     */
    public boolean hasShortcut(Context context) {
        boolean isInstallShortcut = false;
        ContentResolver cr = null;
        Cursor c = null;
        String appName = null;
        try {
            PackageManager manager = context.getPackageManager();
            appName = manager.getApplicationLabel(manager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }
        Uri uri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        try {
            cr = context.getContentResolver();
            c = cr.query(uri, null, "title=?",
                    new String[]{appName}, null);
            if (c != null && c.getCount() > 0) {
                isInstallShortcut = true;
            }
        } finally {
            Util.close(c);
        }
        return isInstallShortcut;
    }

    public interface IntentCallback {
        public void onResult(Intent intent);
    }
}
