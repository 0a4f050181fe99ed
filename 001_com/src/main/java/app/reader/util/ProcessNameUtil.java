/*
 * Finds the name of the current process and caches it in the static processName. getProcessName
 * tries three lookups in order: Application.getProcessName on API 28 and up, a reflective call to
 * ActivityThread.currentProcessName, and a scan of ActivityManager's running processes for this
 * pid. The first non-empty result is kept. The scan is skipped until the privacy dialog is agreed,
 * so the result can be null, and an empty result is looked up again on the next call.
 * isMainProcess compares the name with the package name and treats an unknown name as the main
 * process.
 */
package app.reader.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;
import java.util.List;

import privacy.PrivacyDialogHelper;

public class ProcessNameUtil {

    public static String logTag = "ProcessTag";

    /**
     * The cached result, shared by all callers. Once it is non-empty, it is returned without
     * running any lookup again.
     */
    public static String processName;

    /**
     * 获取进程名的对外方法
     */
    @Nullable
    public static String getProcessName(@NonNull final Context context) {
        if (!TextUtils.isEmpty(processName)) {
            LOG.E(logTag, "使用缓存进程名：" + processName);
            return processName;
        }

        // Each step overwrites the cache, so a later successful step replaces an earlier null.
        processName = getProcessNameFromApi();
        if (!TextUtils.isEmpty(processName)) {
            LOG.E(logTag, "第一种方式：Android 版本大于 9，使用快捷方式获取到进程名");
            return processName;
        }

        processName = getProcessNameByReflection();
        if (!TextUtils.isEmpty(processName)) {
            LOG.E(logTag, "第二种方式：使用反射方式获取到进程名");
            return processName;
        }

        processName = getProcessNameByActivityManager(context);
        return processName;

    }

    /**
     * 通过反射获取进程名
     *
     * @return 当前进程名
     */
    public static String getProcessNameByReflection() {
        String processName = null;
        try {
            // The class is loaded with initialize set to false, through Application's class
            // loader. Any failure, including a missing class or method, is caught and yields null.
            @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.app.ActivityThread", false,
                    Application.class.getClassLoader());
            Method declaredMethod = clazz.getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            // The receiver is null because currentProcessName is called as a static method. A
            // result that is not a String leaves processName null.
            Object invoke = declaredMethod.invoke(null);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * 通过 api 获取进程名, Android 版本 >= 9 时可用此方法
     */
    public static String getProcessNameFromApi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    /**
     * 通过 ActivityManager 获取进程名 <br/>
     * 未同意隐私协议时直接返回 null
     */
    public static String getProcessNameByActivityManager(@NonNull final Context context) {
        // The null check covers callers that ignore @NonNull. Agreement is required before
        // getRunningAppProcesses is called.
        if ((null == context) || (!PrivacyDialogHelper.isAgreed())) {
            return null;
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            LOG.E(logTag, "第三种方式：通过获取运行中进程获取当前进程名，不应出现");
            LOG.E(logTag, "ProcessUtil#getCurrentProcessNameByActivityManager(context) is getRunningAppProcesses");
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    // The entry whose pid equals myPid is this process. If no entry matches, the
                    // method falls through to null.
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        if (TextUtils.isEmpty(processName)) {
            //assume it is main process
            LOG.E(logTag, "进程名为空，默认主进程");
            return true;
        }
        // The names are compared exactly, so a secondary process named package:suffix counts as
        // not main.
        boolean isMainProcess = IreaderApplication.getInstance().getPackageName().equals(processName);
        LOG.E(logTag, "进程名：" + processName + "; 是否主进程：" + isMainProcess);
        return isMainProcess;
    }
}
