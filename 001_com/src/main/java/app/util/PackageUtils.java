/*
 * Static helpers that ask PackageManager about installed and archived packages, and start system
 * activities that install, launch or uninstall apps or open URLs. getPackageInfo is the shared
 * lookup. Each time it finds a package it records that package in TaskFlagStore, and isInstalled
 * and isInstalledAtLeast read that store before querying. Most query methods swallow lookup
 * failures and return a sentinel (null, 0, -1, an empty string or false), so callers must check
 * the value rather than expect an exception. installApkFile, openUrl and uninstallApp add
 * FLAG_ACTIVITY_NEW_TASK; launchApp and launchAppWithParam use the context as given.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.download3.TaskFlagStore;

import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.FILE;

import dalvik.system.DexClassLoader;

import java.io.File;

public class PackageUtils {
    /**
     * Returns 100 if the package is not installed, 301 if it is installed and its version name
     * ends with the given suffix, otherwise 300.
     */
    public static final int getInstallState(Context context, String packageName, String versionSuffix) {
        try {
            PackageInfo info = getPackageInfo(context, packageName);
            if (info != null) {
                // An empty suffix gives 300 even though every string ends with it. For example,
                // versionName "2.1.0beta" with suffix "beta" gives 301, and with suffix "" gives
                // 300. Any exception, such as one from a null context, gives 100 as if the package
                // were not installed.
                return (info.versionName != null && info.versionName.endsWith(versionSuffix) && !TextUtils.isEmpty(versionSuffix)) ? 301 : 300;
            }
            return 100;
        } catch (Exception e) {
            return 100;
        }
    }

    public static final String getAppName(Context context) {
        String name;
        try {
            // This looks up the label of this app's own package; if NameNotFoundException is
            // thrown, the name falls back to an empty string.
            name = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    public static final PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // Each successful lookup has a side effect: it marks the package done in
            // TaskFlagStore. isInstalled and isInstalledAtLeast consult that mark before querying.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                TaskFlagStore.markDone(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives null rather than an exception, so callers
            // either test for null or rely on their own catch block.
            packageInfo = null;
        }
        return packageInfo;
    }

    public static final PackageInfo getPackageInfoWithVersion(Context context, String packageName, int versionCode) {
        try {
            PackageInfo info = getPackageInfo(context, packageName);
            // When the package is absent, info is null and the empty catch swallows the resulting
            // NullPointerException. A null result therefore means either not installed or a
            // different versionCode.
            if (info.versionCode == versionCode) {
                return info;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static final int getAppVersionCode(Context context) {
        String packageName = getAppPackageName(context);
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package gives -1 here, whereas getVersionCode returns 0 for the same case.
            return -1;
        }
    }

    public static final String getAppVersionName(Context context) {
        String versionName;
        String packageName = getAppPackageName(context);
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            e.printStackTrace();
        }
        return versionName;
    }

    public static final int getVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // isInstalledAtLeast relies on this 0. With the done flag set and the package gone, a
            // minimum of 0 or less still passes.
            return 0;
        }
    }

    public static final String getVersionName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static final String getAppPackageName(Context context) {
        // A null context gives an empty string instead of throwing.
        return context == null ? "" : context.getPackageName();
    }

    public static final boolean hasSystemBrowser(Context context) {
        try {
            // Only this one fixed component is checked. Any Throwable, including
            // NameNotFoundException when the component is missing, gives false.
            return context.getPackageManager().getActivityInfo(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static final boolean isInstalledVersionLower(Context context, String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(context, packageName);
        // An absent package gives false. For example, installed version 5 checked against 7 gives
        // true, and against 5 gives false.
        return info != null && info.versionCode < versionCode;
    }

    public static final void installApk(Context context, String path) {
        installApkFile(context, path, true);
    }

    public static final void installApkFile(Context context, String path, boolean checkApkExtension) {
        // The screen filter service is stopped before any check, even when the path is empty or is
        // not an APK.
        ScreenFilterService.stop(context);
        if (StringUtil.isEmpty(path)) {
            return;
        }
        // Permissions are set to 644 before the extension test, so a path that test rejects has
        // still had its mode changed.
        FILE.chmod("644", path);
        // The lower-cased copy is used only for the extension test; File below is built from the
        // original path.
        String lowerCase = path.toLowerCase();
        if (checkApkExtension && !FILE.isApk(lowerCase)) {
            return;
        }
        File file = new File(path);
        // A missing or unreadable file makes the method return silently, without starting
        // anything.
        if (file.exists() && file.canRead()) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24, a file Uri handed to another app throws FileUriExposedException. A
            // FileProvider content Uri is used instead, with
            // FLAG_GRANT_READ_URI_PERMISSION.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // getUriForFile throws IllegalArgumentException, which is not caught here, unless
                // this authority matches a FileProvider declared for the app whose paths cover the
                // file.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.torbedor.read.iReader.provider", file), "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

    public static final boolean isUpdateNeeded(Context context, String packageName, int versionCode) {
        if (StringUtil.isEmpty(packageName)) {
            return false;
        }
        try {
            // A missing package makes getPackageInfo return null; the NullPointerException is
            // caught and gives false, so a package that is not installed counts as not needing an
            // update.
            return getPackageInfo(context, packageName).versionCode < versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean isInstalled(Context context, String packageName) {
        try {
            // A set flag answers true without asking PackageManager. Otherwise getPackageInfo is
            // queried, and it sets the flag on success.
            if (TaskFlagStore.isDone(packageName)) {
                return true;
            }
            return getPackageInfo(context, packageName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVersionInstalled(Context context, String packageName, int versionCode) {
        try {
            // Only an exact versionCode match counts as installed, not a higher or lower version.
            return getPackageInfoWithVersion(context, packageName, versionCode) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean isInstalledAtLeast(Context context, String packageName, int minVersionCode) {
        try {
            // A done flag still compares the installed version code against minVersionCode.
            if (TaskFlagStore.isDone(packageName)) {
                // getVersionCode returns 0 for a package that is gone. For example, a minimum of 3
                // then gives false and a minimum of 0 gives true.
                return minVersionCode <= getVersionCode(context, packageName);
            }
            PackageInfo info = getPackageInfo(context, packageName);
            return info != null && minVersionCode <= info.versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    public static final PackageInfo getArchiveInfo(Context context, String apkPath) {
        if (StringUtil.isEmpty(apkPath)) {
            return null;
        }
        PackageInfo packageInfo = null;
        try {
            // Flag value 1 is PackageManager.GET_ACTIVITIES. A file that cannot be parsed gives
            // null, as does any exception.
            packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static final Class<?> loadDexClass(Context context, String dexPath, String className) throws Exception {
        String dataDir = context.getApplicationInfo().dataDir;
        // The loader's parent is the system class loader rather than this app's loader. The loaded
        // class therefore resolves its dependencies from the dex file and the platform, with no
        // native library path. The app's dataDir is passed as the optimized-output directory.
        return new DexClassLoader(dexPath, dataDir, null, ClassLoader.getSystemClassLoader()).loadClass(className);
    }

    public static final boolean isValidApk(Context context, String apkPath) {
        if (StringUtil.isEmpty(apkPath)) {
            return false;
        }
        return getArchiveInfo(context, apkPath) != null;
    }

    public static final void launchApp(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity. That
            // failure, and any failure to start from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK, is caught and printed.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchAppWithParam(Context context, String packageName, String launchParam) {
        try {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // The target app can read launchParam under the extra key "LaunchParam". A null launch
            // intent or any other failure is ignored with no trace.
            launchIntentForPackage.putExtra("LaunchParam", launchParam);
            context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
        }
    }

    public static final void openUrl(Context context, String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        Uri parse = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        // setFlags replaces any existing flags instead of adding to them. Nothing is caught here,
        // so an ActivityNotFoundException for an unhandled URL scheme reaches the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final void uninstallApp(Context context, String packageName) {
        // The package: URI names the package for the system uninstall prompt. packageName is not
        // checked, so a null becomes the text "package:null".
        Uri parse = Uri.parse("package:" + packageName);
        Intent intent = new Intent("android.intent.action.DELETE", parse);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
