/*
 * Static helpers used across the reader app, called directly from UI, reader and network code
 * without any instance. They cover unit and time conversion, click debouncing, soft-keyboard
 * control, preference reads and writes, reflection into framework internals, bitmap and drawable
 * building, URL and string formatting, file and content-URI reading, the eye-protection overlay
 * flow, and event logging. Several methods keep shared static state: the click timestamps, the
 * cached input method manager, the cached status-bar height, the cached system-property lookups
 * and the eye-dialog flag. setServerTime must run before getServerTime can return anything but -1.
 * The eye-protection entry points all end in changeProtectEyes, either directly or after a
 * settings dialog or an overlay-permission request.
 */
package com.torbedor.iReader.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.model.BaseIdea;
import app.model.IdeaItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.ui.JNIEnum;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.ClickableSpanWithPress;
import com.torbedor.iReader.ui.view.widget.ZYToast;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import dalvik.system.DexClassLoader;

import app.reader.util.ProcessNameUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;

import app.logger.BEventConstants;

import app.permission.PermissionUtils;
import app.util.CodecUtil;
import app.util.StorageUtils;
import app.util.StringUtil;

/**
 * 工具类.只处理static方法.
 */
public class Util {
    public static final String TAG = "Util";

    /* the path of SharedImage */
    public static final String SHARED_IMAGE_DIR = "sharedImage";

    /**
     * DES key string of the kind desEncrypt and desDecrypt take. DESKeySpec reads only the first 8
     * bytes of the string's default-charset encoding and throws when there are fewer than 8.
     */
    public static final String DESKEY = "DES_KEY_PLACEHOLDER";

    /**
     * Matches a whole string of exactly 11 digits whose first digit is 1. For example
     * "10000000000" matches, while a 10-digit string or one starting with 2 does not.
     */
    public static final String PHONE_NUMBER_REGEX = "^[1]\\d{10}$";

    /**
     * Absolute tolerance used by floatEquals. Two floats count as equal when their difference lies
     * within plus or minus this value.
     */
    public static final float FLOAT_EPSILON = 1e-6f;

    /**
     * Shared formatters and Date. SimpleDateFormat keeps parse and format state inside the
     * instance, so concurrent use from several threads needs outside synchronization. The first
     * pattern ends with a space, which appears in every formatted string.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
    public static final SimpleDateFormat mDateYMDFormatter = new SimpleDateFormat("yyyy/MM/dd");
    public static final Date mDate = new Date();
    /**
     * Filled lazily by hideSoftKeyboard or showSoftKeyboard from the application context. It stays
     * null until one of them has run, which is what getInputMethodManager returns before then.
     */
    public static InputMethodManager inputMethodManager;

    /**
     * Default window in milliseconds for inQuickClick().
     */
    public static final long INTERVAL = 500L;
    public static int distance;
    /**
     * Cache for getStatusBarHeight(). Zero or less means not yet read, so a device that reports no
     * status bar dimension is looked up again on every call.
     */
    public static int statusBarHeight;
    /**
     * When true, getTextureSize returns its input unchanged. When false, it rounds the input up to
     * the next power of two.
     */
    public static boolean mIsNonPowerOfTwo = true;
    /**
     * Reflective handle to Display.getRealMetrics, found once by getBottomStatusHeight and reused
     * on later calls.
     */
    public static Method displayRealMetricsMethod = null;
    public static int[] position1 = new int[2];
    public static int[] position2 = new int[2];

    /**
     * Eases a 0..1 fraction through a sine curve centred on 0.5. f = 0.5 gives sin(0) = 0. f = 1
     * gives sin(0.5 × 0.4712…) = sin(0.2356) ≈ 0.233. f = 0 gives the negative of that.
     */
    public static float distanceInfluenceForSnapDuration(float f) {
        return (float) Math.sin((float) ((f - 0.5f) * 0.4712389167638204D));
    }

    /**
     * Puts the view on a hardware layer, looking up setLayerType and the LAYER_TYPE_HARDWARE field
     * by reflection. Any lookup or invoke failure is printed and the view is left as it was.
     * closeHardwareAccelerated is the software-layer counterpart.
     */
    public static final void OpenHardwareAccelerated(View view) {
        try {
            Method method = View.class.getMethod("setLayerType", new Class[]{int.class, Paint.class});

            if (method != null) {
                method.invoke(view, new Object[]{View.class.getField("LAYER_TYPE_HARDWARE").getInt(null), null});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单击转双击，的间隔毫秒数数
     */
    public static boolean doubleClickFilter(long delayMs) {
        // Returns true when this call comes within delayMs of the previous call from any caller,
        // as the second tap of a double click.
        boolean result = false;
        long now = System.currentTimeMillis();
        // Zero means use the 500 ms default. For example, calls at t = 1000 and t = 1300 give
        // false and then true.
        if (delayMs == 0) delayMs = 500;
        if ((now - lastDoubleClickTime) <= delayMs) {
            result = true;
        }
        // The timestamp is updated on every call, including calls that return true. Three taps 300
        // ms apart therefore give false, true, true.
        lastDoubleClickTime = now;
        return result;
    }

    /**
     * Starts at 0, so the first doubleClickFilter call measures against the epoch and always
     * returns false.
     */
    public static long lastDoubleClickTime = 0;

    /**
     * 防多按，在整个app内防多按。
     */
    public static long lastClickTime = -1;

    /**
     * 检测快慢按，间隔时间默认500毫秒
     *
     * @return true 快速多按click
     * false 正常单次click
     */
    public static boolean inQuickClick() {
        // Uses the default INTERVAL of 500 ms.
        return inQuickClick(INTERVAL);
    }

    public static boolean inQuickClick(long interval) {
        boolean result = false;
        // The difference must be strictly positive and below interval. Two calls in the same
        // millisecond, or a clock that moved backwards, are not treated as quick. With last =
        // 1000, interval = 500: now = 1300 gives true and now = 1600 gives false.
        if (((System.currentTimeMillis() - lastClickTime) > 0) && ((System.currentTimeMillis() - lastClickTime) < interval)) {
            result = true;
        }
        // Recorded even when the click is rejected, so a rapid stream of taps keeps being rejected
        // until a full interval passes between two of them.
        lastClickTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Starts a new window. An inQuickClick call within the interval after this returns true.
     */
    public static void resetLastClickTime() {
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Uses scaledDensity, so the user's font-size setting is included, and adds 0.5 to round to
     * nearest. With scaledDensity 2.25, 14 sp gives 31.5 + 0.5 = 32 px.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    @VersionCode(11800)
    public static String getThrowableInfo(Throwable th, int limitSize) {
        // A null throwable yields an empty string rather than a trace.
        String strThrowableInfo = "";
        if (th == null) return strThrowableInfo;

        StringWriter strWriter = null;
        PrintWriter pw = null;
        try {
            strWriter = new StringWriter();
            pw = new PrintWriter(strWriter);
            // Writes the trace, then walks the cause chain and prints each cause again into the
            // same writer. The text therefore grows with chain depth before it is truncated.
            th.printStackTrace(pw);
            Throwable cause = th.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // FILE.close runs after the explicit close above. A second close on a PrintWriter has
            // no effect.
            FILE.close(pw);
        }

        if (strWriter != null) {
            strThrowableInfo = strWriter.toString();
        }
        // Truncates to limitSize characters, counted as UTF-16 units, so the deepest causes are
        // the first to be cut.
        if (strThrowableInfo.length() > limitSize) {
            strThrowableInfo = strThrowableInfo.substring(0, limitSize);
        }

        return strThrowableInfo;
    }

    @VersionCode(11800)
    public static String getThrowableInfo(Throwable th) {
        // Default cap of 1000 characters.
        return Util.getThrowableInfo(th, 1000);
    }

    public static void printStackTraceOnDebug() {
    }

    /**
     * 隐藏软键盘
     *
     * @param view
     */
    public static void hideSoftKeyboard(View view) {
        // A null view is ignored. The window token comes from the view, so a view not attached to
        // a window hides nothing.
        if (view == null) return;

        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // isActive() is checked first so that no hide request goes out when no input connection is
        // active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(final View view, boolean isDelay) {
        if (view == null) return;

        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try {
            // showSoftInput returns false when the view cannot take input yet, for example before
            // it has focus or a window.
            boolean ret = inputMethodManager.showSoftInput(view, 0);
            // When isDelay is set, one retry is posted 200 ms later on the view's queue. The
            // retry's own result is ignored.
            if (isDelay && !ret) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the static manager, which was filled a few lines above before the
                        // retry was posted.
                        Util.getInputMethodManager().showSoftInput(view, 0);
                    }
                }, 200);
            }
        } catch (RuntimeException re) {
            // safe
        }
    }

    /**
     * Returns the lazily cached manager. The result is null if neither keyboard helper has run in
     * this process.
     */
    public static InputMethodManager getInputMethodManager() {
        return inputMethodManager;
    }

    /**
     * Replaces the view's layout params with FrameLayout params of full width and wrapped height.
     * The left and right margins both come from the left-padding dimen.
     */
    public static void applyAlertDialogCenterMargin(View contentView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int top = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_top);
        int lr = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_left);
        int bottom = APP.getResources().getDimensionPixelSize(R.dimen.alert_center_padding_bottom);
        params.setMargins(lr, top, lr, bottom);
        contentView.setLayoutParams(params);
    }

    public static String getCurFormatTime() {
        // A new formatter is built per call, so this method does not share state between threads.
        // The date and time are joined with a hyphen.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Bitmap -> byte[]
     *
     * @param bitmap
     * @param needRecycle
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        // Encodes to JPEG at quality 100, which drops any alpha channel.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // The bitmap is recycled only after compress has read its pixels, so the caller must not
        // use it afterwards when needRecycle is true.
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The close overloads ignore null and catch every Throwable, so a failing close never escapes
     * to the caller. For an InputStream argument, Java's overload resolution picks the more
     * specific InputStream version.
     */
    public static void close(Cursor c) {
        try {
            if (c != null) c.close();
        } catch (Throwable e) {
            // safe
            e.printStackTrace();
        }
    }

    public static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable e) {
            // safe
            e.printStackTrace();
        }
    }

    public static void close(InputStream is) {
        try {
            if (null != is) {
                is.close();
            }
        } catch (Throwable e) {
            // safe
            e.printStackTrace();
        }
    }

    /**
     * 测试set是否为null.
     *
     * @return 返回测试结果, 如果set==null或size==0返回true, 否则false
     */
    public static boolean isNull(Collection c) {
        // Treats null and size() == 0 alike. Only a non-empty collection gives false.
        if (null != c && c.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as the Collection overload: null or empty map gives true.
     */
    public static boolean isNull(Map c) {
        if (null != c && c.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * 字符串为空或为"null"时返回true
     *
     * @param str
     * @return
     */
    public static boolean equalsNull(String str) {
        // Only the exact spellings "null" and "NULL" are caught, besides null and empty. "Null"
        // counts as a real value.
        return (TextUtils.isEmpty(str) || str.equals("null") || str.equals("NULL"));
    }

    /**
     * Uses '&' when a '?' appears anywhere in url, otherwise '?'. "a?x=1" with "y=2" gives
     * "a?x=1&y=2". param is appended as given, with no encoding, and an empty url returns null.
     */
    public static String pinUrlParam(String url, String param) {
        if (TextUtils.isEmpty(url)) return null;
        if (url.indexOf('?') >= 0) {
            url = url + "&" + param;
        } else {
            url = url + "?" + param;
        }
        return url;
    }

    /**
     * replace Url Param , if the param is empty, ignore it
     *
     * @param url
     * @param pName
     * @param pValue
     * @return
     */
    public static String replaceUrlParam(String url, String pName, String pValue) {
        if (TextUtils.isEmpty(url)) return null;
        // An empty name or value leaves the url untouched rather than removing the parameter.
        if (!TextUtils.isEmpty(pName) && !TextUtils.isEmpty(pValue)) {
            // Replaces only when the name appears right after '?' or '&'. "&ab=" therefore does
            // not count as parameter "b".
            if (url.contains("?" + pName + "=") || url.contains("&" + pName + "=")) {
                // The lookbehind keeps the '?' or '&' and the pattern replaces up to the next '&',
                // for every occurrence. quoteReplacement keeps '$' and '\' in the value literal.
                // "u?a=1&b=2" with b = 9 gives "u?a=1&b=9".
                url = url.replaceAll("(?<=[?&])(" + pName + "=[^&]*)", Matcher.quoteReplacement(pName + "=" + pValue));
            } else {
                // A name not present is appended through pinUrlParam.
                url = pinUrlParam(url, pName + "=" + pValue);
            }
        }
        return url;
    }

    /**
     * Writes one XML-like element per call to the stream. Names and values are not escaped, and
     * getBytes() uses the platform default charset. A null string value writes nothing.
     */
    public static final void saveSetting(OutputStream bw, String name, String value) throws IOException {
        if (value == null) return;
        String s = String.format("<string name=\"%s\">%s</string>\n", name, value);
        bw.write(s.getBytes());
    }

    public static final void saveSetting(OutputStream bw, String name, int value) throws IOException {
        String s = String.format("<int name=\"%s\" value=\"%d\" />\n", name, value);
        bw.write(s.getBytes());
    }

    public static final void saveSetting(OutputStream bw, String name, float value) throws IOException {
        // %f gives six decimals and follows the default locale, which can use a comma as the
        // decimal separator.
        String s = String.format("<float name=\"%s\" value=\"%f\" />\n", name, value);
        bw.write(s.getBytes());
    }

    public static final void saveSetting(OutputStream bw, String name, boolean value) throws IOException {
        String s = String.format("<boolean name=\"%s\" value=\"%s\" />\n", name, value ? "true" : "false");
        bw.write(s.getBytes());
    }

    //注意慎用，减少使用操作。
    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences prefence, String key, String value) {
        // Each setSetting overload commits synchronously, so the write to disk happens on the
        // calling thread before it returns. A null preferences object is ignored.
        if (prefence != null) {
            SharedPreferences.Editor editor = prefence.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences prefence, String key, float value) {
        if (prefence != null) {
            SharedPreferences.Editor editor = prefence.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences prefence, String key, boolean value) {
        if (prefence != null) {
            SharedPreferences.Editor editor = prefence.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    //注意慎用，减少使用操作。
    @SuppressLint("ApplySharedPref")
    public static final void setSetting(SharedPreferences prefence, String key, int value) {
        if (prefence != null) {
            SharedPreferences.Editor editor = prefence.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static final String getStrValue(SharedPreferences prefence, String key, String def) {
        try {
            // getString throws ClassCastException when the key holds an int.
            return prefence.getString(key, def);
        } catch (ClassCastException e) {
            // Fallback for an int stored under the key: returns its decimal text. def must then
            // parse as an int, or NumberFormatException escapes. Stored 3 with def "0" gives "3".
            return String.valueOf(prefence.getInt(key, Integer.parseInt(def)));
        }
    }

    public static final int getIntValue(SharedPreferences prefence, String key, int def) {
        try {
            return prefence.getInt(key, def);
        } catch (ClassCastException e) {
            // Opposite fallback: a string stored under the key is parsed. "7" gives 7, while
            // non-numeric text throws NumberFormatException to the caller.
            return Integer.parseInt(prefence.getString(key, String.valueOf(def)));
        }
    }


    @Deprecated
    public static final int dipToPixel(Context ctx, float size) {
        // The dipToPixel variants add 1 and then truncate, so an exact product comes out one pixel
        // larger. 10 dp at density 2.0 gives 20 + 1 = 21. dipToPixel2 instead rounds to nearest,
        // giving 20, so mixing the two families can produce 1 px mismatches.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, ctx.getResources().getDisplayMetrics()) + 1);
    }

    public static final int dipToPixel(int size) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, APP.getResources().getDisplayMetrics()) + 1);
    }

    public static final int dipToPixel2(int size) {
        // Rounds to nearest using the application context's density.
        return dipToPixel2(APP.getAppContext(), size);
    }

    /** Fractional dips, rounded the same way as dipToPixel(int). */
    public static final int dipToPixel(float size) {
        // The float overload follows the same +1-then-truncate rule. 1.5 dp at density 3.0 gives
        // 4.5 + 1 = 5.5, which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, APP.getResources().getDisplayMetrics()) + 1);
    }

    public static final float dipToPixel4(float size) {
        // Unrounded float result, for callers that keep sub-pixel precision.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, APP.getAppContext().getResources().getDisplayMetrics());
    }

    public static final int dipToPixel(Resources res, int size) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, res.getDisplayMetrics()) + 1);
    }

    public static final float dipToPixel3(Context ctx, float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, ctx.getResources().getDisplayMetrics());
    }

    public static final int dipToPixel2(Context ctx, int size) {
        // When resources or display metrics are missing, density stays 0 and the method returns 0
        // px.
        float density = 0;
        if (ctx.getResources() != null && ctx.getResources().getDisplayMetrics() != null)
            density = ctx.getResources().getDisplayMetrics().density;
        // size × density + 0.5 truncated, which rounds to nearest. 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (size * density + 0.5f);
    }

    @Deprecated
    public static final int dipToPixel(Context ctx, int size) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, ctx.getResources().getDisplayMetrics()) + 1);
    }


    public static final int spToPixel(Context ctx, int size) {
        // Same +1-then-truncate rule as dipToPixel, but scaled by the user's font size through
        // COMPLEX_UNIT_SP.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, ctx.getResources().getDisplayMetrics()) + 1);
    }

    public static final int spToPixel(int size) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, APP.getResources().getDisplayMetrics()) + 1);
    }

    public static final int inToPixel(Context ctx, float size) {
        // ctx is not read. The vertical dpi comes from DeviceInfor. 0.5 in at 320 dpi gives 160 +
        // 0.5, which becomes 160.
        return (int) (size * DeviceInfor.getDensityDpiY() + 0.5f);
    }

    public static final float pixelToIn(Context ctx, int size) {
        // Inverse of inToPixel using the same vertical dpi.
        return size / DeviceInfor.getDensityDpiY();
    }

    public static String getyyyy_MM_dd_HH_mm_ss(long time) {
        // android.text.format.DateFormat formats in the device's default time zone.
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
    }

    public static String getyyyy_MM_dd(long time) {
        return DateFormat.format("yyyy-MM-dd", time).toString();
    }

    /**
     * 返回值是yyyyMMdd格式的整数
     *
     * @param time
     * @return
     */
    public static int getyyyyMMdd(long time) {
        // Parses the formatted digits as a decimal int of the form year × 10000 + month × 100 +
        // day. Later days therefore compare larger as plain ints, which the isToday family relies
        // on.
        return Integer.parseInt(DateFormat.format("yyyyMMdd", time).toString());
    }

    /**
     * 是否同一天的判断
     *
     * @param date   待判断的时间
     * @param dbDate 和数据的时间判断
     * @return
     */
    public static boolean compareToday(long date, long dbDate) {
        Date date1 = new Date(date);
        Date date2 = new Date(dbDate);
        // Uses the deprecated Date getters in the default time zone. Same year, month and day of
        // month means the same calendar day.
        return date1.getYear() == date2.getYear() && date1.getDate() == date2.getDate()
                && date1.getMonth() == date2.getMonth();
    }

    public static long getServerTime() {
        // The two values written by setServerTime: the server's time, and the elapsedRealtime at
        // which it was received.
        long serverTime = SPHelperTemp.getInstance().getLong("server_time", 0);
        long okhttpTime = SPHelperTemp.getInstance().getLong("server_time_elapsed", 0);
        long sysTime = SystemClock.elapsedRealtime();
        // Server time plus the time elapsed since it was stored. Stored 1,000,000 at elapsed
        // 50,000, and now elapsed 80,000, gives 1,030,000.
        long useTime = sysTime - okhttpTime + serverTime;
        // Returns -1 when nothing was stored. It also returns -1 when the elapsed clock is below
        // the stored value, as after a reboot resets elapsedRealtime, since useTime then falls
        // below serverTime.
        if (serverTime <= 0 || okhttpTime <= 0 || useTime <= 0 || useTime < serverTime) {
            return -1;
        }
        return useTime;
    }

    public static long getServerTimeOrPhoneTime() {
        long now = getServerTime();
        // -1 means no usable server time, so the device wall clock is used instead.
        if (now == -1) {
            now = System.currentTimeMillis();
        }
        return now;
    }

    /**
     * These checks compare yyyyMMdd ints from the device clock. isYesterToday means date plus one
     * day is today, and isBefYesterToday uses two days.
     */
    public static boolean isToday(int date) {
        return Util.getCurrDate() == date;
    }

    public static boolean isYesterToday(int date) {
        return Util.getCurrDate() == increaseDate(date, 1);
    }

    public static boolean isBefYesterToday(int date) {
        return Util.getCurrDate() == increaseDate(date, 2);
    }


    public static boolean isWeekly(int date) {
        // True only when date is exactly seven days before today.
        return Util.getCurrDate() == increaseDate(date, 7);
    }

    public static boolean isMinWeekly(int date) {
        // True when date lies within the last seven days, including today and any future date.
        return Util.getCurrDate() <= increaseDate(date, 7);
    }

    public static boolean isMonth(int date) {
        // Exactly thirty days before today. isMinMonth below is the within-thirty-days form.
        return Util.getCurrDate() == increaseDate(date, 30);
    }

    public static boolean isMinMonth(int date) {
        return Util.getCurrDate() <= increaseDate(date, 30);
    }

    public static boolean isYear(int date) {
        // True when date is at least 360 days before today.
        return Util.getCurrDate() >= increaseDate(date, 360);
    }

    private static int increaseDate(int date, int days) {
        // Parses the int back into a Date and adds days through Calendar, which carries over month
        // and year ends.
        Date d = stringToDate(String.valueOf(date), "yyyyMMdd");
        // If parsing fails, the fallback adds days to the raw int, which does not carry across
        // months.
        return d == null ? date + days : getyyyyMMdd(getDateByIncreaseDay(d, days).getTime());
    }

    public static int getCurrDate() {
        // Reads the device clock, not getServerTime, so these comparisons follow the phone's date.
        Date now = new Date();
        CharSequence strDate = DateFormat.format("yyyyMMdd", now);
        int date = Integer.parseInt(strDate.toString());
        return date;
    }


    public static final Date getDateByIncreaseDay(Date date, int increaseDay) {
        Calendar ca = new GregorianCalendar();
        ca.setTime(date);
        // Calendar.add carries into the month and year, so adding one day to the last day of a
        // month lands on the first of the next month.
        ca.add(Calendar.DAY_OF_MONTH, increaseDay);
        return ca.getTime();
    }

    public static Date stringToDate(String str, String format) {
        // Returns null for an empty string or any parse failure. A new formatter per call avoids
        // shared state. SimpleDateFormat is lenient by default, so an out-of-range day rolls
        // forward instead of failing.
        Date time = null;
        if (!TextUtils.isEmpty(str)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                time = formatter.parse(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    public static final String getTimeFormatStr(Date date, String pattern) {
        // Builds a fresh formatter on every call and formats in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    public static final String getTimeFormatStr(long currentTimeMillis, String pattern) {
        return getTimeFormatStr(new Date(currentTimeMillis), pattern);
    }

    public static Date transferLongToDate(String dateFormat, Long dateLong) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date date = new Date(dateLong);
        return date;
    }

    @SuppressLint("DefaultLocale")
    public static final String getTimeFormatForMinute(int minute) {
        // Splits a minute count into hours and minutes, each padded to two digits. 125 gives
        // "02:05". Hours are not wrapped at 24, so 1500 gives "25:00".
        int minite = minute % 60;
        int hour = minute / 60;
        return String.format("%02d:%02d", hour, minite);
    }

    public static long convertTimeStampSecToMsec(long sec) {
        // Plain multiplication by 1000. A sufficiently large seconds value would overflow the
        // long.
        return sec * 1000;
    }

    /**
     * 时间差 几个时间段
     *
     * @param newTime
     * @return TimePassed time
     */
    public static TimePassed getTimePassed(long newTime) {
        TimePassed passed = TimePassed.outYear;
        // Age of newTime relative to the device clock. A future time gives a negative age, which
        // falls into the first bucket.
        long newOldTime = System.currentTimeMillis() - newTime;
        // Buckets are checked from smallest to largest, and the first threshold the age is below
        // wins. An age of 3 hours is not under one hour but is under 24 hours, so it gives inDay.
        if (newOldTime < 60L * 1000L) {
            passed = TimePassed.inMin;
        } else if (newOldTime < 10 * 60L * 1000L) {
            passed = TimePassed.inTenMin;
        } else if (newOldTime < 60 * 60L * 1000L) {
            passed = TimePassed.inHour;
        } else if (newOldTime < 24 * 60 * 60L * 1000L) {
            passed = TimePassed.inDay;
        } else if (newOldTime < 24 * 60 * 60L * 1000L * 7) {
            passed = TimePassed.inWeek;
        } else if (newOldTime < 24 * 60 * 60L * 1000L * 365) {
            passed = TimePassed.inYear;
        }
        return passed;
    }

    /**
     * Age buckets in increasing order, as assigned by getTimePassed.
     */
    public enum TimePassed {
        inMin,//一分钟内
        inTenMin,//十分钟内
        inHour,//一小时内
        inDay,//一天内
        inWeek,//一周内
        inMonth,//一月内
        inYear,//一年内
        outYear;//一年外
    }

    public static String getTimeString(TimePassed timePassed, long newTime) {
        String timeString;
        switch (timePassed) {
            case inMin:
                timeString = "一分钟内";
                break;
            case inTenMin:
                timeString = "十分钟内";
                break;
            case inHour:
                timeString = "一小时内";
                break;
            case inDay:
                timeString = "一天内";
                break;
            case inWeek:
                timeString = "一星期内";
                break;
            // Buckets beyond a week fall through to an absolute "yyyy-MM-dd HH:mm" string built
            // from newTime.
            default:
                timeString = getTimeFormatStr(newTime, "yyyy-MM-dd HH:mm");
                break;
        }
        return timeString;
    }

    public static long currentTimeSecond() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity == null) {
            return;
        }

        // 横屏时不使用切换动画
        int current = activity.getResources().getConfiguration().orientation;
        // In landscape, both animations are set to 0, which cancels any transition for this
        // switch.
        if (current == Configuration.ORIENTATION_LANDSCAPE) {
            activity.overridePendingTransition(0, 0);
        } else {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static Method getOverridePendingTransitionMethod() {
        Method method = null;
        try {
            // Returns null when the method cannot be found.
            method = Activity.class.getMethod("overridePendingTransition", new Class[]{int.class, int.class});
        } catch (Exception e) {
        }
        return method;
    }

    public static void setPopupWindowLayoutType(Object popupWindow, int type) {
        // Acts only on API level 21 and when isMIUI() is false. It calls PopupWindow's non-public
        // setWindowLayoutType by reflection and logs any failure.
        if (Build.VERSION.SDK_INT == 21 && !isMIUI()) {
            try {
                Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
                method.setAccessible(true);
                method.invoke(popupWindow, type);
            } catch (Throwable e) {
                LOG.E("setPopupWindowLayoutType", "setPopupWindowLayoutType", e);
            }
        }
    }

    public static void setStartActivitTransition(Activity act) {
        // Each transition helper goes through overridePendingTransition above, so landscape
        // suppresses all of them.
        overridePendingTransition(act, R.anim.push_left_in, R.anim.anim_none);
    }

    public static void setFinishActivitTransition(Activity act) {
        overridePendingTransition(act, 0, R.anim.push_right_out);
    }

    public static void setActivityPanelTransition(Activity act) {
        overridePendingTransition(act, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    public static final boolean saveImage(Bitmap bm, String pathName) {
        FileOutputStream fos = null;
        boolean result;
        try {
            fos = new FileOutputStream(pathName);
            // Writes JPEG at quality 100. A checked or runtime failure deletes the partial file,
            // and the method then returns false.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            result = true;
        } catch (Exception e) {
            LOG.E("spy", e.toString());
            result = false;
            File f = new File(pathName);
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        } finally {
            // The stream is flushed and closed in finally, on both the success and the failure
            // path.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    LOG.E("spy", e.toString());
                }
            }
        }
        return result;
    }

    public static final boolean saveImage(InputStream is, String pathName, boolean isJpg) {
        // Returns false for an empty path or a null stream. FILE.copy returning 0 or more counts
        // as success.
        if (TextUtils.isEmpty(pathName) || is == null) return false;

        return FILE.copy(is, pathName) >= 0;
    }

    public static boolean copyText(CharSequence text) {
        return setClipTxt(text);
    }

    public static boolean setClipTxt(CharSequence text) {
        // Returns false only when an exception is thrown. A missing clipboard service still
        // returns true.
        boolean ret = false;
        try {
            ClipboardManager cm = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip gets a null label and holds the text as plain text.
            ClipData d = ClipData.newPlainText(null, text);
            if (cm != null) {
                cm.setPrimaryClip(d);
            }
            ret = true;
        } catch (Throwable e) {
            // safe
        }
        return ret;
    }

    // 获取cm里面的text
    public static CharSequence getClipTxt() {
        CharSequence text = null;
        try {
            ClipboardManager cm = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData d = null;
            if (cm != null) {
                d = cm.getPrimaryClip();
            }
            // Only the first item is read. getText() is null for items that carry only a URI or
            // intent.
            if (d != null && d.getItemCount() > 0) {
                text = d.getItemAt(0).getText();
            }
        } catch (Throwable e) {
            // safe
        }
        return text;
    }

    public static String colorChangeAlpha(String colorString, String alpha) {
        if (TextUtils.isEmpty(colorString)) return null;
        // Keeps the last six characters as RGB and prepends alpha. "#AABBCC" with "80" gives
        // "80AABBCC", dropping the '#'. A string of six or fewer characters is kept whole, so
        // "#123" gives "80#123".
        if (colorString.length() > 6) {
            colorString = alpha + colorString.substring(colorString.length() - 6, colorString.length());
        } else {
            colorString = alpha + colorString;
        }
        return colorString;
    }

    public static boolean isFlyme() {
        // Tri-state cache: NONE means not yet checked. The property is read once per process, and
        // any non-empty value marks FLYME.
        if (mEFlymeSystemProperty == EFlyMeSystemProperty.NONE) {
            String name = Util.getSystemProperty("ro.flyme.published");
            if (!TextUtils.isEmpty(name)) {
                mEFlymeSystemProperty = EFlyMeSystemProperty.FLYME;
            } else {
                mEFlymeSystemProperty = EFlyMeSystemProperty.OTHER;
            }
        }
        return mEFlymeSystemProperty == EFlyMeSystemProperty.FLYME;
    }

    public static boolean isMIUI() {
        // Same caching pattern as isFlyme, using a separate field and property.
        if (mEMiuiSystemProperty == EMiuiSystemProperty.NONE) {
            String name = Util.getSystemProperty("ro.miui.ui.version.name");
            if (!TextUtils.isEmpty(name)) {
                mEMiuiSystemProperty = EMiuiSystemProperty.MIUI;
            } else {
                mEMiuiSystemProperty = EMiuiSystemProperty.OTHER;
            }
        }
        return mEMiuiSystemProperty == EMiuiSystemProperty.MIUI;
    }

    public static Uri getFileUrl(Context context, File path) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.torbedor.read.iReader.provider", path);
        } else {
            uri = Uri.fromFile(path);
        }
        return uri;
    }

    /**
     * Cached results of isMIUI and isFlyme. Setting one back to NONE forces a fresh property read.
     */
    public static EMiuiSystemProperty mEMiuiSystemProperty = EMiuiSystemProperty.NONE;

    public static EFlyMeSystemProperty mEFlymeSystemProperty = EFlyMeSystemProperty.NONE;

    public enum EMiuiSystemProperty {
        NONE, MIUI, OTHER
    }

    public enum EFlyMeSystemProperty {
        NONE, FLYME, OTHER
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop command and returns its first output line. An unset property gives
            // an empty or null line, which the callers treat as absent through TextUtils.isEmpty.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 4096);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            // An IOException from starting or reading the process returns null.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

        }
        return line;
    }

    public static void showDialogWithPhoneCustomer(String title, String spanString) {
        // Shows nothing unless the current activity is an ActivityBase, since the dialog
        // controller comes from it.
        if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityBase)) {
            ActivityBase act = (ActivityBase) APP.getCurrActivity();
            AlertDialogController mAlertDialogController = act.getAlertDialogController();
            // spanString becomes the body text, and the phone text from resources inside it is
            // made clickable.
            ViewGroup viewGroup = DefaultView.getDefaultContent("", getSpanJumpDial(spanString, APP.getString(R.string.account_phone_customer)));
            String buttonText = APP.getString(R.string.dialog_i_know);
            mAlertDialogController.showDialog(APP.getCurrActivity(), viewGroup, title, buttonText, "", true, false);
        }
    }

    /**
     * 使字符串中的号码可以跳转拨号界面
     *
     * @param allString
     * @param spanString
     * @return
     */
    public static SpannableStringBuilder getSpanJumpDial(String allString, String spanString) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The full text is always appended. Only the first occurrence of spanString is made
        // clickable.
        if (!StringUtil.isNullOrEmpty(allString)) {
            ssb.append(allString);
        }
        if (!StringUtil.isNullOrEmpty(spanString) && !StringUtil.isNullOrEmpty(allString) && allString.contains(spanString)) {
            int startIndex = allString.indexOf(spanString);
            int endIndex = startIndex + spanString.length();
            final String finalSpanString = spanString;
            ClickableSpanWithPress time = new ClickableSpanWithPress(APP.getResources().getColor(R.color.common_accent)) {
                @Override
                public void onClick(View widget) {
                    // The click does nothing once no activity is current.
                    if (null == APP.getCurrActivity()) {
                        return;
                    }
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.DIAL");
                        // Opens the dialer with the number prefilled through a tel: URI and
                        // ACTION_DIAL. Any failure to start it shows a toast instead.
                        intent.setData(Uri.parse("tel:" + finalSpanString));
                        APP.getCurrActivity().startActivity(intent);
                        overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    } catch (Exception e) {
                        APP.showToast(R.string.telphone_null);
                    }
                    // After the click, the alert dialog of an ActivityBase is dismissed whether or
                    // not the dialer opened.
                    if (APP.getCurrActivity() instanceof ActivityBase) {
                        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().dismiss();
                    }
                }
            };
            ssb.setSpan(time, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * 限制输入框的最大输入长度，超出时提示
     *
     * @param et
     * @param i
     */
    public static void limitInputLength(TextView et, final int i) {
        // Replaces every existing input filter on the view with this single length filter.
        et.setFilters(new InputFilter[]{new InputFilter() {
            // Limits the limit-reached toast to one per second. The flag is cleared by a delayed
            // post on the current handler.
            private boolean canShowToast = true;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Room left = max − (current length − length of the range being replaced). With i
                // = 10, dest length 8 and no selection, sindex = 2.
                int sindex = i - (dest.length() - (dend - dstart));
                // No room: the whole insertion is rejected by returning "", and the toast is shown
                // when allowed.
                if (sindex <= 0) {
                    if (canShowToast) {
                        APP.showToast(String.format(APP.getString(R.string.edit_text_max_input_length), i));
                        canShowToast = false;
                        if (APP.getCurrHandler() != null) {
                            APP.getCurrHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    canShowToast = true;
                                }
                            }, 1000L);
                        }
                    }
                    return "";
                }
                // The source fits entirely, and returning null keeps it unchanged.
                if (sindex >= end - start) {
                    return null;
                }
                // Converts the room count into an index in source. Inserting "abcd" (start 0, end
                // 4) with room 2 keeps "ab".
                sindex = sindex + start;
                // 不截断UTF-16代理对
                if (Character.isHighSurrogate(source.charAt(sindex - 1)) && --sindex == start) {
                    APP.showToast(String.format(APP.getString(R.string.edit_text_max_input_length), i));
                    return "";
                }
                return source.subSequence(start, sindex);
            }
        }});
    }

    public static boolean isSystemAlertWindowAllowed() {
        // Below API level 19 the overlay permission is not checked and true is returned.
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }

        try {
            final Context context = APP.getAppContext();
            final AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // checkOp is not public on AppOpsManager, so it is reached by reflection with the op
            // number, the calling uid and the package name.
            final Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);

            // 24: OP_SYSTEM_ALERT_WINDOW
            int mode = (Integer) method.invoke(appOpsMgr, 24, Binder.getCallingUid(), context.getPackageName());

            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (final Exception ex) {
            // Any reflection or invocation failure is read as permission granted.
            return true;
        }
    }

    public static boolean setEyeDialogShowing(boolean isEyeDialogShowing) {
        // Stores the flag and returns it, so it can be used inline.
        Util.isEyeDialogShowing = isEyeDialogShowing;
        return isEyeDialogShowing;
    }

    /**
     * Set while the eye-protection settings dialog from showProtectEyesDialogIfNeeded is open, and
     * cleared in its callback. It stops a second dialog from stacking.
     */
    public static boolean isEyeDialogShowing;

    public static void showProtectEyesDialog(boolean isOpenByUser, String title, String text) {
        // The stored flag records that the user was sent to settings to grant the overlay. It is
        // set in the dialog callback below.
        boolean isOn = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        // A user-initiated open while overlays are still denied clears the stored flag, so the
        // dialog is shown again.
        if (isOn && isOpenByUser && !isSystemAlertWindowAllowed()) {
            SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
            isOn = false;
        }
        if (!isOn) {
            // Makes sure the filter is off, without a toast, before asking the user.
            changeProtectEyes(false, false);
            APP.showDialog(title,
                    text, R.array.go_setting, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int what, Object obj) {
                            // Any button other than index 1 opens this app's settings page and
                            // sets the flag, so the next call turns the filter on.
                            if (1 != what) {
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", APP.getPackageName(), null);
                                intent.setData(uri);
                                APP.startActivity(intent);
                                SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                            }
                        }
                    }, true);
        } else {
            // With the flag on, isOpenByUser is used as the open state. The filter turns on when
            // the user asked for it and off otherwise, with a toast either way.
            changeProtectEyes(isOpenByUser);
        }
    }

    public static boolean showProtectEyesDialogIfNeeded(boolean isOpenByUser, String title, String text) {
        // Same flow as showProtectEyesDialog, with a guard against showing the dialog twice.
        boolean isOn = SPHelperTemp.getInstance().getBoolean("is_onpen_protect_eyes", false);
        if (isOn && isOpenByUser && !isSystemAlertWindowAllowed()) {
            SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", false);
            isOn = false;
        }
        if (!isOn) {
            changeProtectEyes(false, false);
            // A dialog already open means this call does nothing and returns false.
            if (isEyeDialogShowing)
                return false;
            isEyeDialogShowing = true;
            APP.showDialog(title, text, R.array.go_setting, new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventType, Object object) {
                    // The flag is cleared on any button, before the settings page is opened.
                    setEyeDialogShowing(false);
                    if (1 != eventType) {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", APP.getPackageName(), null);
                        intent.setData(uri);
                        APP.startActivity(intent);
                        SPHelperTemp.getInstance().setBoolean("is_onpen_protect_eyes", true);
                    }
                }
            }, true);
        } else {
            changeProtectEyes(isOpenByUser);
            // Returns true only when the state was applied directly. It returns false when a
            // dialog was shown or suppressed.
            return true;
        }
        return false;
    }

    public static final void updateProtectEyes(Context context, boolean bOpen, boolean bUser, Runnable onGranted, Runnable onDenied) {
        if (bOpen) {
            // When opening, PermissionUtils.requestOverlayPermission decides. A false return
            // leaves the filter unchanged here, and the outcome is left to the onGranted and
            // onDenied callbacks.
            if (false == PermissionUtils.requestOverlayPermission(context, onGranted, onDenied))
                return;
        }

        // bUser is passed as showToast.
        changeProtectEyes(bOpen, bUser);
    }

    public static final void changeProtectEyesMIUI(boolean isOpen, Runnable onGranted, Runnable onDenied) {
        // Branches in priority order: the isMIUI() check on API 19+, the isFlyme() check on API
        // 18+, then the runtime overlay permission from Marshmallow on, else a direct change. Only
        // the first matching branch runs.
        if (Build.VERSION.SDK_INT >= 19 && Util.isMIUI()) {
            showProtectEyesDialog(isOpen,
                    APP.getString(R.string.setting_miui_open_protect_eyes_title),
                    APP.getString(R.string.setting_miui_open_protect_eyes_text));
        } else if (Build.VERSION.SDK_INT >= 18 && Util.isFlyme()) {
            showProtectEyesDialog(isOpen,
                    APP.getString(R.string.setting_flyme_open_protect_eyes_title),
                    APP.getString(R.string.setting_flyme_open_protect_eyes_text));
        } else if (PermissionUtils.isMarshmallowOrLater()) {
            updateProtectEyes(APP.getCurrActivity(), isOpen, true, onGranted, onDenied);
        } else {
            changeProtectEyes(isOpen);
        }
    }

    public static final boolean changeProtectEyesMIUILocal(boolean isOpen, Runnable onGranted, Runnable onDenied) {
        // Same branching as changeProtectEyesMIUI. Only the two dialog branches can return false,
        // and every other branch returns true.
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 19 && Util.isMIUI()) {
            ret = showProtectEyesDialogIfNeeded(isOpen,
                    APP.getString(R.string.setting_miui_open_protect_eyes_title),
                    APP.getString(R.string.setting_miui_open_protect_eyes_text));
        } else if (Build.VERSION.SDK_INT >= 18 && Util.isFlyme()) {
            ret = showProtectEyesDialogIfNeeded(isOpen,
                    APP.getString(R.string.setting_flyme_open_protect_eyes_title),
                    APP.getString(R.string.setting_flyme_open_protect_eyes_text));
        } else if (PermissionUtils.isMarshmallowOrLater()) {
            updateProtectEyes(APP.getCurrActivity(), isOpen, true, onGranted, onDenied);
        } else {
            changeProtectEyes(isOpen);
        }
        return ret;
    }

    /**
     * 返回本绘制区域在窗体中的x，y坐标。
     *
     * @param v
     * @return
     */
    public static final int[] determinPositionInWindow(View v) {
        // A fresh array is filled with the view's window position. The y value is then reduced by
        // IMenu.MENU_HEAD_HEI.
        int[] positon = new int[2];
        v.getLocationInWindow(positon);
        positon[1] -= IMenu.MENU_HEAD_HEI;
        return positon;
    }

    public static InetAddress intToInet(int value) {
        byte[] bytes = new byte[4];
        // Packs the int least significant byte first. A value of 0x04030201 gives the address
        // bytes 1, 2, 3, 4 in that order.
        for (int i = 0; i < 4; i++) {
            bytes[i] = byteOfInt(value, i);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // This only happens if the byte array has a bad length
            return null;
        }
    }

    /**
     * Cut int into four bytes, return the nth byte
     */
    public static byte byteOfInt(int value, int which) {
        // which selects the byte from 0 to 3. 0x12345678 with which = 1 shifts by 8 and the byte
        // cast keeps 0x56.
        int shift = which * 8;
        return (byte) (value >> shift);
    }

    public static int getNavigationBarHeight(Context context) {
        // Reads the framework's navigation_bar_height dimen only when hasNavBar reports a bar.
        // Otherwise it returns 0.
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    public static int getBottomStatusHeight(Context context) {
        // Display.getRealMetrics is looked up once by reflection and kept in
        // displayRealMetricsMethod.
        if (null == displayRealMetricsMethod) {
            try {
                Class<?> disPlayClass = Class
                        .forName("android.view.Display");
                displayRealMetricsMethod = disPlayClass.getMethod(
                        "getRealMetrics", new Class[]{DisplayMetrics.class});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            if (displayRealMetricsMethod != null) {
                int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                @SuppressWarnings("deprecation")
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dmRaw = new DisplayMetrics();
                displayRealMetricsMethod.invoke(display, dmRaw);
                // Full real display height minus the height the app's display metrics report. A
                // real height of 2340 and an app height of 2210 gives 130 px. Any failure returns
                // 0.
                return dmRaw.heightPixels - heightPixels;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        // Reads the framework's config_showNavigationBar flag when the resource exists.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);

            // qemu.hw.mainkeys overrides that flag: "1" means hardware keys, so no bar, and "0"
            // forces a bar.
            String sNavBarOverride = Util.getQemuMainKeysProperty();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // Check for keys
            // Without the framework flag, a device lacking a permanent menu key is assumed to have
            // a navigation bar.
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            return !hasMenuKey;
        }
    }

    public static String getQemuMainKeysProperty() {
        String ret = null;
        // android.os.SystemProperties is hidden, so get is called by reflection. Below KitKat, or
        // on any failure, the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                get.setAccessible(true);

                String cmd = "qemu.hw.mainkeys";
                Object[] args = new Object[1];
                args[0] = cmd;
                ret = (String) get.invoke(null, args);
            } catch (Throwable e) {
            }
        }
        return ret;

    }

    /**
     * 从offset开始查找两个连续的0字节，返回其相对offset的位置
     *
     * @param buf
     * @return
     */
    public static final int unicodeFromByte(byte[] buf, int offset) {
        // Scans the buffer from offset in two-byte steps for a 00 00 pair and returns its distance
        // from offset. For {41,00,42,00,00,00} with offset 0 it returns 4. A null buffer gives 0.
        if (buf == null) return 0;

        int i = 0;
        int len = buf.length;
        // With no terminator, the loop stops at the first step where a full pair no longer fits,
        // and that count is returned.
        while (i + 1 + offset < len) {
            if (buf[i + offset] == 0 && buf[i + 1 + offset] == 0)
                break;
            i += 2;
        }
        return i;
    }

    public static final short readShort(RandomAccessFile file) throws IOException {
        byte b[] = new byte[2];
        file.read(b, 0, b.length);
        // Little-endian: the first byte is low. Bytes 0x34, 0x12 give 0x1234. Masking with 0xff
        // stops sign extension of each byte.
        return (short) ((((int) b[0]) & 0xff) | ((((int) b[1]) & 0xff) << 8));
    }

    public static final int readInt(RandomAccessFile file) throws IOException {
        byte[] b = new byte[4];
        file.read(b, 0, b.length);
        // Little-endian 32-bit read. Bytes 01 00 00 00 give 1, and 00 00 00 80 gives
        // Integer.MIN_VALUE.
        return (((int) b[0]) & 0xff) | ((((int) b[1]) & 0xff) << 8) | ((((int) b[2]) & 0xff) << 16) | ((((int) b[3]) & 0xff) << 24);
    }

    public static final int readInt(InputStream is) throws IOException {
        byte[] b = new byte[4];
        is.read(b, 0, b.length);
        // Same little-endian layout as the RandomAccessFile overload, read from a stream.
        return (((int) b[0]) & 0xff) | ((((int) b[1]) & 0xff) << 8) | ((((int) b[2]) & 0xff) << 16) | ((((int) b[3]) & 0xff) << 24);
    }

    public static String readString(String path) {
        // Returns null for an empty path, a missing path or a directory, and also when reading
        // fails.
        if(TextUtils.isEmpty(path)){
            return null;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return readString(is);
        } catch (IOException e) {
        } finally {
            // The stream opened here is closed here, since the stream overload does not close it.
            close(is);
        }
        return null;
    }

    public static String readString(InputStream is) throws IOException {
        char[] buf = new char[2048];
        // Decodes as UTF-8 in 2048-char chunks until end of stream. The caller keeps ownership of
        // the stream.
        Reader r = new InputStreamReader(is, "UTF-8");
        StringBuilder s = new StringBuilder();
        while (true) {
            int n = r.read(buf);
            if (n < 0)
                break;
            s.append(buf, 0, n);
        }
        return s.toString();
    }

    public static final String getPackageSignatureByPackageName(Context thiz, String targetPackageName) {
        String markdown = null;
        PackageManager pm = thiz.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(targetPackageName, PackageManager.GET_SIGNATURES);
            // Takes only the first signature and returns its MD5 text. An unknown package gives
            // null.
            byte[] signByte = pi.signatures[0].toByteArray();
            markdown = MD5.getMD5(signByte);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return markdown;
    }

    public static final String getPackageNameByUidForZyGame(Context thiz, int uid) {
        PackageManager pm = thiz.getPackageManager();
        // Several packages can share one uid, and all of them are examined.
        String[] packageNames = pm.getPackagesForUid(uid);
        String packageName = null;
        if (null != packageNames) {
            for (String pn : packageNames) {
                if (TextUtils.isEmpty(pn))
                    continue;

                // Returns the first package whose name ends with "zy". Otherwise it keeps the last
                // non-empty name seen. ["a","b.zy","c"] gives "b.zy", and ["a","c"] gives "c".
                if (pn.endsWith("zy")) {
                    packageName = pn;
                    break;
                } else
                    packageName = pn;
            }
        }
        return packageName;
    }

    public static final PackageInfo getPackageInfoByPackageName(Context thiz, String packageName) {
        PackageManager pm = thiz.getPackageManager();
        PackageInfo pi = null;
        try {
            // Requests signatures with the info and returns null when the package is unknown.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static final String getPackageNameByPid(Context thiz, int myPid) {
        return null;
    }

    public static final int hsl2rgb(double h, double s, double l) {
        double r, g, b;

        // h, s and l are fractions from 0 to 1. Zero saturation gives a grey of l × 255 in each
        // channel.
        if (s == 0) {
            r = g = b = l * 255;
        } else {
            // h = 0, s = 1, l = 0.5 gives q = 1 and p = 0. Red is then 255, green 0 and blue 0.
            // Channels are truncated, not rounded.
            double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            double p = 2 * l - q;
            r = hueToChannel(p, q, h + 1.0 / 3) * 255;
            g = hueToChannel(p, q, h) * 255;
            b = hueToChannel(p, q, h - 1.0 / 3) * 255;
        }

        return Color.rgb((int) (r), (int) (g), (int) (b));
    }

    public static double hueToChannel(double p, double q, double t) {
        // Wraps t into 0..1 once. The segment tests then pick the rising ramp, the plateau at q,
        // the falling ramp or the floor at p.
        if (t < 0) {
            t++;
        }
        if (t > 1) {
            t--;
        }
        if (t * 6 < 1) {
            return p + (q - p) * 6 * t;
        }
        if (t * 2 < 1) {
            return q;
        }
        if (t * 3 < 2) {
            return p + (q - p) * (2.0 / 3 - t) * 6;
        }
        return p;
    }

    @VersionCode(10700)
    public static Drawable getDrawableWithAlpha(Drawable drawable, int alpha) {
        // A null drawable gives null. Any exception returns the original drawable with its alpha
        // unchanged.
        if (null == drawable) {
            return null;
        }
        try {
            Drawable result = null;
            // Before Lollipop a BitmapDrawable is redrawn into a new ARGB bitmap through a paint
            // with the alpha. The source is left as it was.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && drawable instanceof BitmapDrawable) {
                Bitmap bmpSrc = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas dstCanvas = new Canvas(bmpSrc);
                Paint paint = new Paint();
                paint.setAlpha(alpha);
                dstCanvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), 0, 0, paint);
                result = new BitmapDrawable(bmpSrc);
            } else {
                // mutate() gives the copy its own state, so the alpha does not change other
                // drawables built from the same resource.
                result = drawable.getConstantState().newDrawable().mutate();
                result.setAlpha(alpha);
            }
            return result;
        } catch (Exception e) {

        }
        return drawable;
    }


    public static BitmapFactory.Options getAPPOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes as if the source were 240 dpi, scaled to density × 160. At density 3.0 the
        // target is 480, so images come out twice their pixel size.
        opts.inDensity = 240;
        opts.inTargetDensity = (int) (APP.getResources().getDisplayMetrics().density * 160.0f);
        opts.inScaled = true;
        return opts;
    }

    public static String getCapturedHtmlImagePath(String url) {
        // The file name is the MD5 of the url. mkdir creates only the last directory level.
        String filepath = PATH.getExternalCacheDir();
        File file = new File(filepath, SHARED_IMAGE_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        String filename = url;
        String pathName = file + "/" + MD5.getMD5(filename);
        return pathName;
    }

    public static String copyImageToGallery(Context ctx, String imagePath) {
        if (ctx == null)
            return "";

        // Copies to the work-directory path from getGalleryImagePath, then asks the media scanner
        // to index the copy.
        String pathName = getGalleryImagePath(imagePath);
        FILE.copy(imagePath, pathName);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + pathName)));
        // Returns the source path that was passed in, not the gallery copy's path. A null context
        // returns "".
        return imagePath;
    }


    public static String testWriteFile() {
        // A hard-coded external path is used only if the external cache directory cannot be read.
        String packDir = "/sdcard/Android/data/" + APP.getAppContext().getPackageName() + "/cache/download/";//sdcard
        try {
            packDir = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + "download/";//sdcard
        } catch (Throwable e) {
        }

        FILE.createDir(packDir);
        String pathName = packDir + "testWriteFile";

        // Writes four bytes to a probe file and returns the writer's error result behind a
        // "testWriteFile=" label.
        return "testWriteFile=" + FILE.writeFileReturnError("test".getBytes(), pathName);
    }

    public static float getFractionFromAttribute(Context context, int resid) {
        // Defaults to 1.0 when the context is null or the attribute does not resolve to a
        // fraction.
        float fraction = 1.0f;
        if (context == null)
            return fraction;

        TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme != null)
            theme.resolveAttribute(resid, value, true);

        if (value.type == TypedValue.TYPE_FRACTION) {
            // Base and parent base are both 1, so the fraction is returned as written.
            fraction = value.getFraction(1.0f, 1.0f);
        }
        return fraction;
    }

    public static int getColorFromAttribute(Context context, int resid) {
        // Returns 0 when the context is null or the attribute resolves to neither a color nor a
        // reference.
        int colorValue = 0;
        if (context == null)
            return colorValue;

        TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme != null)
            theme.resolveAttribute(resid, value, true);

        // A reference or string resolves through its resource id. An inline color int is taken
        // from data.
        if (value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_STRING) {
            colorValue = context.getResources().getColor(value.resourceId);
        } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            colorValue = value.data;
        }
        return colorValue;
    }


    public static int getColor(float f, int startValue, int endValue) {
        // Interpolates each ARGB channel separately as start + f × (end − start). f is expected
        // from 0 to 1, since values outside it can push a channel past 0..255 into its neighbour.
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        // f = 0.5 from 0xFF000000 to 0xFFFFFFFF gives 127 per colour channel, that is 0xFF7F7F7F.
        return (int) (startA + (int) (f * (endA - startA))) << 24 |
                (int) (startR + (int) (f * (endR - startR))) << 16 |
                (int) (startG + (int) (f * (endG - startG))) << 8 |
                (int) (startB + (int) (f * (endB - startB)));
    }

    public static int getAlphaColor(float f, int startValue) {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;
        // Scales only the alpha channel. f = 0.6 on alpha 255 gives 153 (0x99), with the colour
        // channels untouched.
        return (int) (startA * f) << 24 | (startR) << 16 | (startG) << 8 | (startB);
    }

    /**
     * @param str
     * @return
     */
    public static String encrypt(String str) {
        // XORs each UTF-16 char with a fixed constant cut to 16 bits by the char assignment.
        // Applying the method twice returns the original text. A null string throws.
        char[] array = str.toCharArray();
        for (int i = 0; i < array.length; i++) {
            array[i] ^= 0x133c654;
        }
        return new String(array);
    }

    public static String hashCode(Object obj) {
        // Null gives an empty string rather than "0".
        return obj == null ? "" : String.valueOf(obj.hashCode());
    }

    public static void showViews(View... value) {
        // Stops at the first null argument, so views after it keep their visibility. hideView
        // below follows the same rule.
        for (int i = 0; i < value.length; i++) {
            if (null == value[i]) {
                return;
            }
            value[i].setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(View... value) {
        for (int i = 0; i < value.length; i++) {
            if (null == value[i]) {
                return;
            }
            value[i].setVisibility(View.GONE);
        }
    }

    public static void replaceView(View oldView, View newView) {
        if (oldView == null)
            return;

        // Does nothing when the old view has no ViewGroup parent.
        ViewParent parent = oldView.getParent();

        if (parent == null || !(parent instanceof ViewGroup))
            return;


        ViewGroup vg = (ViewGroup) parent;
        int index = vg.indexOfChild(oldView);
        // removeViewInLayout skips a layout request. The following addView triggers one anyway.
        vg.removeViewInLayout(oldView);
        // The new view takes the old view's index and layout params, so it sits in the same place
        // in the parent.
        ViewGroup.LayoutParams lp = oldView.getLayoutParams();
        if (lp != null)
            vg.addView(newView, index, lp);
        else
            vg.addView(newView, index);
    }

    public static void replaceView(View oldView, int newViewId) {
        if (oldView == null)
            return;

        ViewParent parent = oldView.getParent();

        if (parent == null || !(parent instanceof ViewGroup))
            return;


        ViewGroup vg = (ViewGroup) parent;
        LayoutInflater inflater = LayoutInflater.from(oldView.getContext());
        // Inflates against the parent to get matching layout params without attaching. The old
        // view's params then replace them when present.
        View newView = inflater.inflate(newViewId, vg, false);
        int index = vg.indexOfChild(oldView);
        vg.removeViewInLayout(oldView);
        ViewGroup.LayoutParams lp = oldView.getLayoutParams();
        if (lp != null)
            vg.addView(newView, index, lp);
        else
            vg.addView(newView, index);
    }

    public static Field getFieldInClass(Class clazz, String name) {
        if (clazz == null)
            return null;

        Field field = null;
        // Walks up from clazz through its superclasses. getDeclaredField throws when a class lacks
        // the field, so field stays null and the search continues. The result is null when the
        // chain runs out.
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                if (field != null)
                    field.setAccessible(true);
            } catch (Exception e) {
                // safe
            }
            if (field == null)
                clazz = clazz.getSuperclass();
        }
        return field;
    }

    /**
     * Same superclass search, then reads the field. A missing field or a failed read gives null.
     */
    public static Object getField(Object obj, String name) {
        if (obj == null)
            return null;

        Class clazz = obj.getClass();
        Field field = null;
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                if (field != null)
                    field.setAccessible(true);
            } catch (Exception e) {
                // safe
            }
            if (field == null)
                clazz = clazz.getSuperclass();
        }

        if (field != null) {
            try {
                return field.get(obj);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 设置privateField成员
    public static void setField(Object obj, String privateField, Object value) {
        if (obj == null || TextUtils.isEmpty(privateField)) return;

        Field field = null;
        Class clazz = obj.getClass();
        // Sets only the first match, searching from the most derived class. A missing field is
        // reported on stderr instead of thrown.
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(privateField);
                if (field != null) field.setAccessible(true);
            } catch (Throwable e) {
                // safe
            }
            if (field == null) clazz = clazz.getSuperclass();
        }

        if (field != null) {
            try {
                field.set(obj, value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            System.err.print(privateField + " is not found in " + obj.getClass().getName());
        }
    }

    public static void setFieldAllClass(Object obj, String privateField, Object value) {
        if (obj == null || TextUtils.isEmpty(privateField)) return;
        Field field = null;
        Class clazz = obj.getClass();
        // Unlike setField, it keeps climbing after a match, so every same-named field along the
        // hierarchy is set, including hidden superclass fields.
        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(privateField);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(obj, value);
                }
            } catch (Throwable e) {
                // safe
            }
            clazz = clazz.getSuperclass();
        }
    }


    public static Method getMethod(Class clazz, String methodName, Class... parameters) {
        Method method = null;
        // Needs the exact declared parameter types. The search climbs the superclasses and returns
        // null when no class declares the method.
        while (method == null && clazz != null) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameters);
                if (method != null)
                    method.setAccessible(true);
            } catch (Exception e) {
            }
            if (method == null)
                clazz = clazz.getSuperclass();
        }
        return method;
    }

    public static int getResArrayIndex(Context context, int array, String key) {
        CharSequence[] keys = context.getResources().getTextArray(array);
        if (key != null && keys != null) {
            for (int i = 0; i < keys.length; i++) {
                // Case-insensitive match against the array's entries. -1 means not found or a null
                // key.
                if (key.equalsIgnoreCase(keys[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static String getResArrayValue(Context context, int array, int index) {
        CharSequence[] values = context.getResources().getTextArray(array);
        if (values != null) {
            // index must be within the array. Only a null array gives null.
            return values[index].toString();
        }
        return null;
    }

    public static void disableAccessibility(Context context) {
        // Acts only on API level 17. If accessibility is on, the manager's hidden setState is
        // called with 0.
        if (Build.VERSION.SDK_INT == 17 && context != null) {
            try {
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (!am.isEnabled())
                    return;

                Method setState = am.getClass().getDeclaredMethod("setState", int.class);
                setState.setAccessible(true);
                setState.invoke(am, 0);
            } catch (Throwable th) {
                // safe
            }
        }
    }

    public static final int getCpuCoreNum() {
        try {
            //Private Class to display only CPU devices in the directory listing
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a single digit number
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            }
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Any failure, such as listFiles returning null, is reported as a single core.
            e.printStackTrace();
            //Default to return 1 core
            return 1;
        }
    }

    public static final boolean inWords(char ch) {
        // The range 'A'..'z' also takes in the six punctuation chars between 'Z' and 'a'.
        return ch >= 'A' && ch <= 'z';
    }

    public static final String urlEncode(String url) {
        if (null == url)
            return url;
        try {
            // Form encoding as UTF-8, so a space becomes '+'. A null url is returned as null.
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }

    public static void showEvent(EventMapData data) {
        if (data != null) {
            // The event bean is turned into a JSON object through JSON.toJSON. A null bean sends
            // nothing.
            JSONObject obj = (JSONObject) JSON.toJSON(data);
            BEvent.showEvent(null, true, new EventConfig.Builder().setParamData(obj).build());
        }
    }

    public static void exposeEvent(EventMapData data) {
        if (data != null) {
            JSONObject obj = (JSONObject) JSON.toJSON(data);
            if (obj != null) {
                // The expose event is sent with the JSON text as its payload.
                BEvent.event(BEventConstants.EVENT_EXPOSE, obj.toString(), null);
            }
        }
    }

    public static void clickEvent(EventMapData data) {
        if (data != null) {
            JSONObject obj = (JSONObject) JSON.toJSON(data);
            BEvent.clickEvent(null, true, new EventConfig.Builder().setParamData(obj).build());
        }
    }

    public static String fileSizeToM(long fileS) {
        // Binary units. Above 100 in a unit the label lengthens and decimals drop. 1536 gives
        // "1.50 K" and 153600 gives "150 KB". The decimal separator follows the default locale.
        if (fileS >= 1024 * 1024 * 1024) {
            float floatVal = fileS / (1024f * 1024f * 1024f);
            return String.format("%.2f G", floatVal);
        } else if (fileS >= 1024 * 1024) {
            float floatVal = fileS / (1024f * 1024f);
            if (floatVal > 100) {
                return String.format("%.0f MB", floatVal);
            } else {
                return String.format("%.2f M", floatVal);
            }
        } else if (fileS >= 1024) {
            float floatVal = fileS / 1024f;
            if (floatVal > 100) {
                return String.format("%.0f KB", floatVal);
            } else {
                return String.format("%.2f K", floatVal);
            }
        } else {
            return String.format("%d B", fileS);
        }

    }

    public static String fastFileSizeToM(long fileS) {
        // Formatting is left to StorageUtils.
        return StorageUtils.formatSize(fileS);
    }

    public static int convertStr2Int(String number) {
        int num = -1;
        try {
            // Returns -1 for null or non-numeric text, so the text "-1" cannot be told apart from
            // a failure.
            num = Integer.valueOf(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }

    public static long convertStr2Long(String number) {
        long num = -1;
        try {
            // Same -1 convention as convertStr2Int.
            num = Long.valueOf(number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }

    public static Map<String, String> convertUrl2Map(String url) {
        if (TextUtils.isEmpty(url))
            return null;

        // Only the text after '?' is parsed, and only when the url splits into exactly two parts.
        // With no '?', the whole string is read as parameters.
        String[] paras = url.split("\\?");
        String params = url;
        if (paras != null && paras.length == 2)
            params = paras[1];

        Map<String, String> map = new HashMap<String, String>();
        String[] keyValues = params.split("&");
        for (String keyValue : keyValues) {
            // Pairs without exactly one '=' are dropped, such as "flag" or "a=b=c". Values are not
            // URL-decoded, and a repeated key keeps its last value.
            String[] substrs = keyValue.split("=");
            if (substrs.length == 2)
                map.put(substrs[0], substrs[1]);
        }
        return map;
    }

    /**
     * 格式化从秒为单位换算成秒分形式
     *
     * @param totalSecond
     * @return
     */
    public static String getFormatDuration(long totalSecond) {
        // Splits seconds into hours, minutes and seconds. Hours are folded back into the minute
        // figure, so 3725 s gives 62′5″. Under a minute only the seconds and the double prime are
        // shown.
        int hour = (int) (totalSecond / 3600);
        long minusHour = totalSecond - (hour * 3600);

        int min = (int) (minusHour / 60);
        int second = (int) (minusHour % 60);

        if (hour > 0) {
            return hour * 60 + min + "\u2032" + second
                    + "\u2033";
        } else if (min > 0) {
            return min
                    + "\u2032" + second
                    + "\u2033";
        } else {
            return second
                    + "\u2033";
        }
    }

    /**
     * 格式化喜欢数,大于1w用w表示
     *
     * @param num
     * @return
     */
    public static String getFormatNum(int num) {
        // Below 10,000 the number is shown as is. Up to 100 million it is shown in units of 10,000
        // with one truncated decimal. 12345 gives "1.2w+" and 10000 gives "1w+". Larger values
        // show the fixed cap.
        if (num < 10 * 1000) {
            return String.valueOf(num);
        } else if (num < 10000 * 10000) {
            int w = num / 10000;
            int q = (num % 10000) / 1000;
            if (q == 0) {
                return w + "w+";
            } else {
                return w + "." + q + "w+";
            }
        }
        return "9999.9w+";
    }

    /**
     * 格式化时间
     *
     * @param time
     * @return
     */
    @VersionCode(10200)
    public static String getFormatTimeForUgc(long time) {
        String formatTime;
        long now = System.currentTimeMillis();
        // A time in the future gives a negative count, which falls into the first bucket.
        long second = (now - time) / 1000;
        if (second < 60) {
            formatTime = "刚刚";
        } else {
            long minutes = second / 60;
            if (minutes < 60) {
                formatTime = minutes + "分钟前";
            } else {
                long hours = minutes / 60;
                if (hours < 24) {
                    formatTime = hours + "小时前";
                } else {
                    long days = hours / 24;
                    // Relative text up to 29 days. After that the month and day are shown, with
                    // the year in front only when it differs from the current year.
                    if (days < 30) {
                        formatTime = days + "天前";
                    } else {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(time);
                        int oldYear = c.get(Calendar.YEAR);
                        int oldMonth = c.get(Calendar.MONTH) + 1;
                        int oldDay = c.get(Calendar.DAY_OF_MONTH);

                        c.setTimeInMillis(now);
                        int nowYear = c.get(Calendar.YEAR);

                        formatTime = "" + oldMonth + "月" + oldDay + "日";
                        if (nowYear != oldYear) {
                            formatTime = oldYear + "年" + formatTime;
                        }
                    }
                }
            }
        }
        return formatTime;
    }

    @VersionCode(11100)
    public static String formatLikeNum(int likeNum) {
        // Same buckets and output as getFormatNum.
        String formatStr = String.valueOf(likeNum);
        if (likeNum < 10000) {
            formatStr = String.valueOf(likeNum);
        } else if (likeNum < 10000 * 10000) {
            int w = likeNum / 10000;
            int q = (likeNum % 10000) / 1000;
            if (q == 0) {
                formatStr = w + "w+";
            } else {
                formatStr = w + "." + q + "w+";
            }
        } else {
            formatStr = "9999.9w+";
        }
        return formatStr;
    }

    public static void reverseMapPoints(Matrix matrix, float[] values) {
        float[] mapedValues = new float[9];
        // Reads the affine part of the 3×3 matrix. The perspective row is ignored.
        matrix.getValues(mapedValues);
        float sx = mapedValues[0];
        float kx = mapedValues[1];
        float tx = mapedValues[2];
        float ky = mapedValues[3];
        float sy = mapedValues[4];
        float ty = mapedValues[5];

        float x = values[0];
        float y = values[1];
        // Solves the 2×2 linear map for the source point. A scale of 2 with a translation of 10
        // maps (30, 50) back to (10, 20). A singular matrix divides by zero and gives infinities
        // or NaN.
        float rawX = (sy * x - kx * y - tx * sy + kx * ty) / (sx * sy - kx * ky);
        float rawY = (-ky * x + sx * y + tx * ky - sx * ty) / (sx * sy - kx * ky);
        values[0] = rawX;
        values[1] = rawY;
    }

    public static String getUrledParamStr(Map<String, String> params, String... extrctKeys) {
        StringBuilder sb = new StringBuilder(10);
        sb.setLength(0);

        // Order follows the map's iteration. Entries with an empty key or value, or with a key
        // listed in extrctKeys, are skipped.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null)
                continue;
            String key = entry.getKey();
            String value = entry.getValue();
            List<String> liExtraKey = null;
            if (extrctKeys != null)
                liExtraKey = Arrays.asList(extrctKeys);

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !key.equals(extrctKeys)
                    && (liExtraKey == null || !liExtraKey.contains(key))) {
                // Only values are encoded, through the deprecated URLEncoder.encode(String), which
                // uses the platform default charset. Keys go in as they are.
                sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String str = sb.toString();
        if (str.length() < 1)
            return "";
        // Removes the trailing '&'. An empty result stays "".
        return str.substring(0, str.length() - 1);
    }

    public static final String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<String>();
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key))
                continue;

            keys.add(key);
        }

        // Keys are sorted by natural string order, with empty keys already dropped.
        Collections.sort(keys);
        boolean first = false;
        int size = keys.size();
        for (int i = 0; i < size; ++i) {
            String key = keys.get(i);
            String value = params.get(key);
            // Empty values are skipped and no '&' is written for them. {b:2, a:1, c:""} gives
            // "a=1&b=2". Values are not encoded.
            if (!TextUtils.isEmpty(value)) {
                if (!first)
                    first = true;
                else {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * 合并bitmap
     *
     * @param height
     * @param width
     * @param bitmap1
     * @param bitmap1x
     * @param bitmap1y
     * @param bitmap2
     * @param bitmap2x
     * @param bitmap2y
     * @return
     */
    public static Bitmap mergeBitmaps(int height, int width, Bitmap bitmap1, float bitmap1x, float bitmap1y, Bitmap bitmap2, float bitmap2x, float bitmap2y) {
        // Either input null gives null.
        if (null == bitmap1 || null == bitmap2) {
            return null;
        }
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // bitmap2 is drawn over bitmap1. getWebViewBitmap passes the accumulated image second, so
        // it covers any overlap with the new slice.
        canvas.drawBitmap(bitmap1, bitmap1x, bitmap1y, null);
        canvas.drawBitmap(bitmap2, bitmap2x, bitmap2y, null);
        return bitmap;
    }

    public static Bitmap getWebViewBitmap(Context context, WebView webView) {
        if (null == webView) {
            return null;
        }
        Bitmap bitmap = null;
        // Scrolls to the top and captures the first screen, then stitches later screens below it.
        webView.scrollTo(0, 0);
        webView.buildDrawingCache(true);
        webView.setDrawingCacheEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        bitmap = getViewBitmap(webView);
        int viewHeight = webView.getHeight();

        // Content height in CSS pixels times the zoom scale gives its height in view pixels.
        int webviewHeight = (int) (webView.getContentHeight() * webView.getScale());
        if (webviewHeight > viewHeight) {
            int mSum = viewHeight;
            int screenWidth = PluginRely.getDisplayWidth();

            int preDelt = 0;// used for webView scrolling vertical in onceMove
            int mScreenHeight = mSum - webView.getPaddingTop() - webView.getPaddingBottom();
            Bitmap tempBmp = null;
            // View height 1000, content 2500, no padding: the first pass scrolls 1000, giving a
            // sum of 2000 and a slice at scrollY 1000. The second pass scrolls the remaining 500,
            // giving a sum of 2500 and a slice at 1500.
            do {
                int webviewRestHeight = webviewHeight - mSum;
                if (webviewRestHeight <= mScreenHeight) {// the last screenShot
                    preDelt = webviewRestHeight;// set needScrollDelt
                    webView.scrollBy(0, preDelt);
                    mSum += preDelt; // update the Sum Height

                    tempBmp = getViewBitmap(webView);
                    bitmap = mergeBitmaps(mSum, screenWidth, tempBmp, 0, webView.getScrollY(), bitmap, 0, 0);
                } else {// the mid screen Shot
                    preDelt = mScreenHeight;
                    webView.scrollBy(0, preDelt);
                    mSum += preDelt;// update the Sum Height

                    tempBmp = getViewBitmap(webView);
                    bitmap = mergeBitmaps(mSum, screenWidth, tempBmp, 0, webView.getScrollY(), bitmap, 0, 0);
                }

            } while (mSum < webviewHeight);
        }
        // Scroll position, scrollbar and drawing cache are restored before returning.
        webView.scrollTo(0, 0);
        webView.setVerticalScrollBarEnabled(true);
        webView.setDrawingCacheEnabled(false);
        webView.destroyDrawingCache();
        return bitmap;
    }

    @VersionCode(10100)
    public static Bitmap getWebViewBitmap(Context context, WebView webView, int screenLimit) {
        if (null == webView) {
            return null;
        }
        Bitmap bitmap = null;
        webView.scrollTo(0, 0);
        webView.buildDrawingCache(true);
        webView.setDrawingCacheEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        // The first capture is already cropped to the limit height.
        bitmap = getViewBitmapWithMaxHeight(webView, (int) (screenLimit * webView.getScale()));
        int viewHeight = webView.getHeight();

        // The total height is fixed at screenLimit × scale, not the content height. It can be
        // taller or shorter than the real page.
        int webviewHeight = (int) (screenLimit * webView.getScale());
        if (webviewHeight > viewHeight) {
            int mSum = viewHeight;
            int screenWidth = PluginRely.getDisplayWidth();

            int preDelt = 0;// used for webView scrolling vertical in onceMove
            int mScreenHeight = mSum - webView.getPaddingTop() - webView.getPaddingBottom();
            Bitmap tempBmp = null;
            do {
                int webviewRestHeight = webviewHeight - mSum;
                if (webviewRestHeight <= mScreenHeight) {// the last screenShot
                    preDelt = webviewRestHeight;// set needScrollDelt
                    webView.scrollBy(0, preDelt);
                    mSum += preDelt; // update the Sum Height

                    tempBmp = getViewBitmap(webView);
                    bitmap = mergeBitmaps(mSum, screenWidth, tempBmp, 0, webView.getScrollY(), bitmap, 0, 0);
                } else {// the mid screen Shot
                    preDelt = mScreenHeight;
                    webView.scrollBy(0, preDelt);
                    mSum += preDelt;// update the Sum Height

                    tempBmp = getViewBitmap(webView);
                    bitmap = mergeBitmaps(mSum, screenWidth, tempBmp, 0, webView.getScrollY(), bitmap, 0, 0);
                }

            } while (mSum < webviewHeight);
        }
        webView.scrollTo(0, 0);
        webView.setVerticalScrollBarEnabled(true);
        webView.setDrawingCacheEnabled(false);
        webView.destroyDrawingCache();
        return bitmap;
    }

    public static Bitmap getViewBitmap(View v) {
        if (null == v) {
            return null;
        }
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        // Forces a measure and layout at the view's current size before copying the drawing cache.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout((int) v.getX(), (int) v.getY(), (int) v.getX() + v.getMeasuredWidth(), (int) v.getY() + v.getMeasuredHeight());
        // Copies out of the cache before the cache is destroyed below.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        return bitmap;
    }

    @VersionCode(10100)
    public static Bitmap getViewBitmapWithMaxHeight(View v, int maxHeight) {
        if (null == v) {
            return null;
        }
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout((int) v.getX(), (int) v.getY(), (int) v.getX() + v.getMeasuredWidth(), (int) v.getY() + v.getMeasuredHeight());
        // Crops from the top to at most maxHeight rows.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getMeasuredWidth(), Math.min(v.getMeasuredHeight(), maxHeight));
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        return bitmap;
    }

    public static byte[] desEncrypt(byte[] encryptByteArr, String encKey) {
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec uses only the first 8 bytes of the key's default-charset encoding.
            DESKeySpec dks = new DESKeySpec(encKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            // The bare "DES" name leaves the mode and padding to the provider's default.
            Cipher cipher = Cipher.getInstance("DES");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);
            // A failure is printed and null is returned.
            return cipher.doFinal(encryptByteArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] desDecrypt(byte[] decryptByteArr, String decKey) {
        try {
            SecureRandom sr = new SecureRandom();
            // Must use the same key string and transformation as desEncrypt. Any failure,
            // including bad padding from a wrong key, gives null.
            DESKeySpec dks = new DESKeySpec(decKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, key, sr);
            return cipher.doFinal(decryptByteArr);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getMZSmartBarHeight() {
        int result = 0;
        // Only below Lollipop, and only when the device brand exactly equals a fixed brand string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String brand = DeviceInfor.mBrand;
            brand = brand == null ? Build.BRAND : brand;
            if ("Meizu".equals(brand)) {
                try {
                    // Skipped when the smart-bar auto-hide setting equals 1. Otherwise a hidden
                    // internal dimen id is read by reflection.
                    if (Settings.System.getInt(APP.getAppContext().getContentResolver(), "mz_smartbar_auto_hide", 0) != 1) {
                        Class<?> localClass = Class.forName("com.android.internal.R$dimen");
                        Object localObject = localClass.newInstance();
                        Field localField = localClass.getField("mz_action_button_min_height");
                        int id = Integer.parseInt(localField.get(localObject).toString());
                        result = APP.getAppContext().getResources().getDimensionPixelSize(id);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static int getStatusBarHeight() {
        // Computed once from the framework status_bar_height dimen and then served from the static
        // cache.
        if (statusBarHeight <= 0) {
            int statusHeight = 0;
            int resourceId = APP.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusHeight = APP.getResources().getDimensionPixelSize(resourceId);
            }
            statusBarHeight = statusHeight;
        }
        return statusBarHeight;
    }


    public static final int getStatusBarHeight(Activity act) {
        if (act != null) {
            Rect frame = new Rect();
            // The top of the visible window frame. It is 0 for a full-screen window, or before the
            // window has been laid out.
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            return frame.top;
        }
        return 0;
    }

    public static final int getDialogShowHeight(Activity act) {
        if (act != null) {
            Rect frame = new Rect();
            act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // Visible frame height, which excludes the status bar and any area covered by the soft
            // keyboard.
            return frame.bottom - frame.top;
        }
        return 0;
    }

    public static final String getFileSizeFormatStr(long sizeU) {

        // A zero or negative size gives an empty string.
        if (sizeU <= 0L)
            return "";

        final double size = (double) sizeU;
        final double tbSize = size / 1024 / (1024 * 1024 * 1024);
        final double gbSize = size / (1024 * 1024 * 1024);
        final double mbSize = size / (1024 * 1024);
        final double kbSize = size / (1024);
        // Uses at most one decimal. A value above 999 in a unit is shown in the next unit up.
        // 1,023,000 bytes is 999.02 KB, which is above 999, so it is shown as 0.9756 MB, formatted
        // "1MB". DecimalFormat rounds half-even.
        if (tbSize >= 1) {
            final DecimalFormat df = new DecimalFormat("#.#");
            return df.format(tbSize) + "TB";
        } else if (gbSize >= 1) {
            if (gbSize > 999) {// 小于1T时，大于999G时显示T
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(tbSize) + "TB";
            } else {// 小于1T时 小于999G时显示G
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(gbSize) + "GB";
            }
        } else if (mbSize >= 1) {
            if (mbSize > 999) {// 小于1G时，大于999M时显示为G
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(gbSize) + "GB";
            } else {// 小于1G时，小于999M时显示为M
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(mbSize) + "MB";
            }
        } else if (kbSize >= 1) {
            if (kbSize > 999) {
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(mbSize) + "MB";
            } else {
                final DecimalFormat df = new DecimalFormat("#.#");
                return df.format(kbSize) + "KB";
            }
        } else {
            // Below 1 KB the raw byte count is shown with "B".
            return sizeU + "B";
        }
    }

    public static Drawable getItemBackground() {
        StateListDrawable bg = new StateListDrawable();
        int id = PluginRely.getAppContext().getResources().getColor(R.color.item_pressed_color);
        // States are matched in insertion order, so the catch-all empty state must be added last
        // or it would hide the pressed state.
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(id));
        id = PluginRely.getAppContext().getResources().getColor(R.color.transparent);
        bg.addState(new int[]{}, new ColorDrawable(id));
        return bg;
    }

    @VersionCode(11100)
    public static Drawable getItemBackground(int nightColor) {
        StateListDrawable bg = new StateListDrawable();
        // nightColor is a color resource id, resolved here, not a color value.
        int id = PluginRely.getAppContext().getResources().getColor(nightColor);
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(id));
        id = PluginRely.getAppContext().getResources().getColor(R.color.transparent);
        bg.addState(new int[]{}, new ColorDrawable(id));
        return bg;
    }

    public static boolean floatEquals(float f1, float f2) {
        // Absolute tolerance. For large magnitudes, where adjacent floats differ by more than
        // 1e-6, this is an exact comparison.
        return f1 - f2 >= -FLOAT_EPSILON && f1 - f2 <= FLOAT_EPSILON;
    }

    public static boolean isRange(int min2Max, int max2Max, int value) {
        // Both bounds are inclusive.
        return value >= min2Max && value <= max2Max;
    }

    @VersionCode(20400)
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static final boolean isPhoneNumber(String phone) {
        String telRegex = PHONE_NUMBER_REGEX;
        // Pattern.matches requires the whole string to match.
        return Pattern.matches(telRegex, phone);
    }

    public static String getPhoneWithMask(String originNumber) {
        if (originNumber != null && isPhoneNumber(originNumber)) {
            // Keeps the first three and last four digits. "12345678901" gives "123 **** 8901".
            // Text that is not a phone number comes back unchanged.
            return originNumber.substring(0, 3) + " **** " + originNumber.substring(7, 11);
        }

        return originNumber;
    }

    @VersionCode(10100)
    public static Drawable getSelectorDrawable(Drawable source) {
        // Needs a constant state to clone. The pressed copy is mutated and drawn at alpha 153 (255
        // × 6 / 10 in integer maths).
        if (source != null && source.getConstantState() != null) {
            Drawable pressed = source.getConstantState().newDrawable();
            pressed.mutate();
            pressed.setAlpha(255 * 6 / 10);
            return getStateDrawable(source, pressed);
        }
        return null;
    }

    public static Drawable getSelectorDrawable(int resId) {
        return getSelectorDrawable(resId, false, false);
    }

    @VersionCode(10100)
    public static Drawable getSelectorDrawable(int resId, boolean useColorFilter, boolean isPureColor) {
        Drawable source = APP.getResources().getDrawable(resId);
        if (source != null) {
            // Pressed uses alpha 153 and disabled uses 76 (255 × 3 / 10).
            Drawable pressed = getDrawableWithAlpha(source, 255 * 6 / 10);
            Drawable disabled = getDrawableWithAlpha(source, 255 * 3 / 10);
            // The night tint is applied with SRC_ATOP to all three drawables, or all three filters
            // are cleared, so the states stay consistent.
            if (useColorFilter) {
                int id = isPureColor ? R.color.common_pure_icon_night : R.color.common_img_mask_night;
                int color = APP.getResources().getColor(id);
                source.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                pressed.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                disabled.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                source.clearColorFilter();
                pressed.clearColorFilter();
                disabled.clearColorFilter();
            }
            return getStateDrawable(source, pressed, disabled);
        }
        return null;
    }

    public static StateListDrawable getStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // Pressed is added first so it wins over the catch-all normal state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    @VersionCode(10700)
    public static StateListDrawable getStateDrawable(Drawable normal, Drawable pressed, Drawable disabled) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // A negative attribute means the state must be absent, so this entry matches a disabled
        // view that is not pressed.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static boolean instanceOfClass(Class test, Class targetClass) {
        // Follows only the superclass chain. Implemented interfaces are never matched.
        while (test != null) {
            if (test.equals(targetClass))
                return true;

            test = test.getSuperclass();
        }
        return false;
    }

    @VersionCode(750)
    public static int getNightShadowColor() {
        // Black at 60 % opacity: round(255 × 0.6) = 153, giving 0x99000000.
        return Color.argb(Math.round(0xFF * 60 / 100.0f), 0, 0, 0);
    }

    public static final int getThumnailCoverWid(Context ctx) {
        // Thumbnail size of 106 × 96 dp, rounded to nearest through dipToPixel2.
        return dipToPixel2(ctx, 106);
    }

    public static final int getThumnailCoverHeight(Context ctx) {
        return dipToPixel2(ctx, 96);
    }

    public static final int getTextureSize(int value) {
        if (mIsNonPowerOfTwo) {
            return value;
        } else {
            int a = 0;
            int c = value;
            // Counts the right shifts until c reaches 1, which gives the index of the highest set
            // bit. b is then doubled if it falls short. 300 gives a = 8, b = 256 < 300, so 512.
            // 256 stays 256, and 0 or 1 gives 1.
            while (c > 1) {
                c >>= 1;
                a++;
            }
            int b = 1 << a;
            if (b < value) {
                b <<= 1;
            }
            return b;
        }
    }

    public static boolean isJsonString(String string) {
        try {
            // Only a JSON object counts. An array or plain value returns false, with its stack
            // trace printed.
            new org.json.JSONObject(string);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void setServerTimeFromHeader(Object extraInfo) {
        if (extraInfo != null && extraInfo instanceof Map && !((Map) extraInfo).isEmpty()) {
            // Expects a Map whose "date" entry is a String.
            String date = (String) ((Map) extraInfo).get("date");
            if (!StringUtil.isBlank(date)) {
                try {
                    // The deprecated Date(String) constructor parses the header date text.
                    // Failures are swallowed and the stored time is left as it was.
                    setServerTime(new Date(date).getTime());
                } catch (Throwable e) {
                    // safe
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setServerTime(long serverTime) {
        // Both values are stored together so that getServerTime can add the time elapsed since
        // this call.
        SPHelperTemp.getInstance().setLong("server_time", serverTime);
        SPHelperTemp.getInstance().setLong("server_time_elapsed", SystemClock.elapsedRealtime());
    }

    public static Drawable getShapeRoundBg(int strokeWidth, int strokeColor, float radius, int bgColor) {
        // Rounded rectangle with one fill colour and a stroke of the given width and colour.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(bgColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static Drawable getShapeRoundGradientBg(float radius, GradientDrawable.Orientation o, int[] colors) {
        // Rounded rectangle filled with a gradient along the given orientation.
        GradientDrawable drawable = new GradientDrawable(o, colors);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static String colorToString(int color) {
        // Builds lowercase "rrggbb" with each channel padded to two digits and alpha dropped.
        // 0xFF0A0B0C gives "0a0b0c".
        String red = Integer.toHexString(Color.red(color));
        if (red.length() < 2) {
            red = "0" + red;
        }
        String blue = Integer.toHexString(Color.blue(color));
        if (blue.length() < 2) {
            blue = "0" + blue;
        }
        String green = Integer.toHexString(Color.green(color));
        if (green.length() < 2) {
            green = "0" + green;
        }
        return red + green + blue;
    }

    public static final void closeHardwareAccelerated(View view) {
        try {
            // Puts the view on a software layer, reached by reflection as in
            // OpenHardwareAccelerated.
            Method method = View.class.getMethod("setLayerType", new Class[]{int.class, Paint.class});
            if (method != null) {
                method.invoke(view, new Object[]{View.class.getField("LAYER_TYPE_SOFTWARE").getInt(null), null});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int calculateA2B(Point pointA, Point pointB) {
        int dx = pointA.x - pointB.x;
        int dy = pointA.y - pointB.y;
        // Integer Euclidean distance, truncated. (0,0) to (3,4) gives 5. The squared sum is
        // computed in int.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static float calculateGradient(Point pointA, Point pointB) {
        // dx over dy, computed in float. (4,2) to (0,0) gives 2.0, and equal y values give an
        // infinity or NaN rather than an exception.
        return (float) (pointA.x - pointB.x) / (pointA.y - pointB.y);
    }

    public static final void changeProtectEyes(boolean isOpen) {
        // Applies the change with a toast.
        changeProtectEyes(isOpen, true);
    }

    public static final void changeProtectEyes(boolean isOpen, boolean showToast) {
        // The service is started or stopped only when the requested state differs from the stored
        // config.
        if (isOpen != ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            if (isOpen) {
                ScreenFilterService.start(APP.getAppContext());
                if (showToast) {
                    APP.showToast(R.string.eyes_protect_start_title);
                }
            } else {
                ScreenFilterService.stop(APP.getAppContext());
                if (showToast) {
                    APP.showToast(R.string.eyes_protect_stop_title);
                }
            }
        }
        // The config is written on every call, even when the state did not change.
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(isOpen);
    }

    public static final void changeProtectEyesMIUI(boolean isOpen) {
        // Wrappers that pass no permission callbacks.
        changeProtectEyesMIUI(isOpen, null, null);
    }

    public static final boolean changeProtectEyesMIUILocal(boolean isOpen) {
        return changeProtectEyesMIUILocal(isOpen, null, null);
    }

    public static boolean containView(ViewGroup group, View view) {
        int childCount = group.getChildCount();
        // Depth-first search by identity through nested ViewGroups.
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child == view) {
                return true;
            }
            if (child instanceof ViewGroup && containView((ViewGroup) child, view)) {
                return true;
            }
        }
        return false;
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        try {
            // Calls the hidden Activity.convertFromTranslucent, from API 19. Failures are ignored.
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable e) {
        }
    }

    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        try {
            Class[] declaredClasses = Activity.class.getDeclaredClasses();
            Class listenerClass = null;
            // Finds the hidden nested listener type by name so its Class can be named in the
            // method lookup.
            for (Class clazz : declaredClasses) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = clazz;
                }
            }
            // The method's signature differs by version: one parameter before API 21, and an added
            // ActivityOptions parameter from 21. Both calls pass nulls.
            if (Build.VERSION.SDK_INT < 21) {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass);
                method.setAccessible(true);
                method.invoke(activity, new Object[]{null});
            } else {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listenerClass, ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void copy(Context context, String assetName, String dir, String fileName) {
        // dir is joined to fileName without a separator, so dir must end with one. mkdir creates
        // only the last level.
        String pathName = dir + fileName;
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // An existing destination file is left as it is, so the asset is never re-copied over
            // it.
            if (!new File(pathName).exists()) {
                is = context.getResources().getAssets().open(assetName);
                fos = new FileOutputStream(pathName);
                byte[] buffer = new byte[7168];
                while (true) {
                    int read = is.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    // Copies the asset in 7168-byte chunks. The explicit closes and the closes in
                    // finally both run, and a second close does nothing.
                    fos.write(buffer, 0, read);
                }
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(fos);
            close(is);
        }
    }

    public static ColorStateList createColorStateList(int normal, int pressed, int disabled) {
        int[] colors = {pressed, normal, disabled};
        // States are matched in order. Pressed and enabled gives pressed, enabled gives normal,
        // and the empty set catches everything else, including disabled.
        int[][] states = {{android.R.attr.state_pressed, android.R.attr.state_enabled}, {android.R.attr.state_enabled},
                new int[0]};
        return new ColorStateList(states, colors);
    }

    public static Bitmap createShadowBitmap(Bitmap source, float radius, int offsetX, int offsetY, int shadowColor) {
        if (source != null && !source.isRecycled()) {
            // Shrinks the drawing rect by offsetX and keeps the aspect ratio. A 100×200 source
            // with offsetX 10 draws at 90×180.
            int width = source.getWidth() - offsetX;
            int height = source.getHeight() * width / source.getWidth();
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(7);
            paint.setColor(shadowColor);
            // First draws the shifted copy with an inner blur in the shadow colour. The unblurred
            // source is then drawn at the origin over it.
            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
            canvas.drawBitmap(source, null, new Rect(offsetX, offsetY, width, height), paint);
            paint.setMaskFilter(null);
            canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
            canvas.save();
            canvas.restore();
            return result;
        }
        return null;
    }

    @VersionCode(11100)
    public static Bitmap drawBitmap(Bitmap source, int color) {
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // SRC_IN keeps the source's alpha shape and replaces all colour with the given colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0.0f, 0.0f, paint);
        return result;
    }

    public static final String getForegroundPackageNameAboveSDK5(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        LOG.E(ProcessNameUtil.logTag, "Util#getForegroundPackageNameAboveSDK5(context) is getRunningAppProcesses");
        // Returns the first process whose importance matches one of the three listed values, as
        // named in the comment below. The value is a process name.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            int importance = info.importance;
            // 前台、可见及顶层休眠的进程
            if (importance == 200 || importance == 100 || importance == 325) {
                return info.processName;
            }
        }
        return null;
    }

    public static void fixWebView(WebView webView) {
        // Removes three named JavaScript bridge objects from the WebView and turns off its
        // password saving.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.getSettings().setSavePassword(false);
    }

    public static final String getForegroundPackageNameBelowSDK5(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks;
        try {
            // Takes the base activity of the single most recent task. A SecurityException is
            // logged and gives null.
            runningTasks = am.getRunningTasks(1);
        } catch (SecurityException e) {
            LOG.E("Util", "getForegroundPackageNameBelowSDK5 error");
            runningTasks = null;
        }
        if (runningTasks != null && runningTasks.size() > 0) {
            ComponentName baseActivity = runningTasks.get(0).baseActivity;
            if (baseActivity != null) {
                return baseActivity.getPackageName();
            }
        }
        return null;
    }

    public static final String getClearBookName(String bookName) {
        if (TextUtils.isEmpty(bookName)) {
            return bookName;
        }
        // Strips at most one leading 《 and one trailing 》. An empty or null name comes back as is.
        if (bookName.startsWith("《")) {
            bookName = bookName.substring(1);
        }
        return bookName.endsWith("》") ? bookName.substring(0, bookName.length() - 1) : bookName;
    }

    public static final String getDateFormatStr(Date date) {
        // Uses the deprecated Date getters in the default time zone, without zero padding, in the
        // form year_month_day.
        return date.getYear() + 1900 + "_" + (date.getMonth() + 1) + "_" + date.getDate();
    }

    public static final String getDateStr(Date date) {
        return date.getYear() + 1900 + "年" + (date.getMonth() + 1) + "月" + date.getDate() + "日";
    }

    /**
     * 返回list1中id不在list里的元素
     */
    public static List<BaseIdea> getDifferent(List<BaseIdea> list, List<BaseIdea> list1) {
        // If list is empty, list1 itself is returned. If list1 is empty, list is returned.
        if (list == null || list.size() == 0) {
            return list1;
        }
        if (list1 == null || list1.size() == 0) {
            return list;
        }
        List<BaseIdea> result = new ArrayList<>();
        Map diffMap = new HashMap<>();
        Map idMap = new HashMap<>(list.size());
        // Collects every id from list, then keeps the elements of list1 whose id is not among
        // them. Their order and any duplicates are kept.
        for (BaseIdea idea : list) {
            idMap.put(idea.getId(), 1);
        }
        for (BaseIdea idea : list1) {
            if (idMap.get(idea.getId()) == null) {
                diffMap.put(idea.getId(), 1);
            }
        }
        for (int i = 0; i < list1.size(); i++) {
            if (diffMap.get(list1.get(i).getId()) != null) {
                result.add(list1.get(i));
            }
        }
        return result;
    }

    public static final String getGMTTimeString(long time) {
        // Formats through the deprecated Date.toGMTString in GMT.
        return new Date(time).toGMTString();
    }

    public static String getGalleryImagePath(String imagePath) {
        String filepath = PluginRely.getWorkDir();
        File file = new File(filepath, SHARED_IMAGE_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        // The gallery copy's name is the MD5 of the source path plus ".jpg", under sharedImage in
        // the plugin work directory.
        String fileName = MD5.getMD5(imagePath) + ".jpg";
        return file + "/" + fileName;
    }

    public static String getHH_mm(long time) {
        Date date = new Date(time);
        int minutes = date.getMinutes();
        // Hours are not padded and minutes are, so the result looks like "9:05".
        return new StringBuilder().append(date.getHours()).append(":")
                .append(minutes < 10 ? "0" + minutes : String.valueOf(minutes)).toString();
    }

    public static String getImageSuffix(String url) {
        if (TextUtils.isEmpty(url)) {
            return "jpg";
        }
        // Takes everything after the last '.' in the whole string. "a.png" gives "png", but
        // "x.png?v=1" gives "png?v=1". With no dot the result is "jpg".
        int index = url.lastIndexOf(".");
        if (index == -1) {
            return "jpg";
        }
        return url.substring(index + 1);
    }

    public static final int getJNIKeyEventAction(KeyEvent event) {
        JNIEnum.KeyAction action = JNIEnum.KeyAction.KeyAction_Unknow;
        int eventAction = event.getAction();
        // Only down and up are mapped. Any other action gives the unknown value's ordinal.
        if (eventAction == KeyEvent.ACTION_DOWN) {
            action = JNIEnum.KeyAction.KeyAction_Down;
        } else if (eventAction == KeyEvent.ACTION_UP) {
            action = JNIEnum.KeyAction.KeyAction_Up;
        }
        return action.ordinal();
    }

    public static final int getJNIKeyEventCode(KeyEvent event) {
        JNIEnum.KeyCode code = JNIEnum.KeyCode.KeyCode_Unknow;
        // Five keys are mapped, and any other key code gives the unknown value's ordinal.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                code = JNIEnum.KeyCode.Keycode_Back;
                break;
            case KeyEvent.KEYCODE_MENU:
                code = JNIEnum.KeyCode.KeyCode_Menu;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                code = JNIEnum.KeyCode.KeyCode_Search;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                code = JNIEnum.KeyCode.KeyCode_Volume_Up;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                code = JNIEnum.KeyCode.KeyCode_Volume_Down;
                break;
            default:
                break;
        }
        return code.ordinal();
    }

    public static final int getJNIMotionEventAction(MotionEvent event) {
        JNIEnum.TouchAction action = JNIEnum.TouchAction.TouchAction_Unknow;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                action = JNIEnum.TouchAction.TouchAction_Down;
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is reported as up. Multi-pointer actions match no case and give the unknown
            // value.
            case MotionEvent.ACTION_CANCEL:
                action = JNIEnum.TouchAction.TouchAction_Up;
                break;
            case MotionEvent.ACTION_MOVE:
                action = JNIEnum.TouchAction.TouchAction_Move;
                break;
            default:
                break;
        }
        return action.ordinal();
    }

    public static final String getMaxLenStr(String str, int maxLen) {
        if (str == null) {
            return null;
        }
        int length = str.length();
        if (length == 0) {
            return str;
        }
        // Cuts to the first maxLen chars. "abcdef" with 3 gives "abc".
        return str.substring(0, length <= maxLen ? length : maxLen);
    }

    public static final long getMillsTime(String time) throws Exception {
        Date date = null;
        try {
            // Tries three fixed date layouts in turn with default-locale day and month names. When
            // none parses, date stays null and getTime() throws.
            date = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy").parse(time);
        } catch (Exception e) {
        }
        if (date == null) {
            try {
                date = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz").parse(time);
            } catch (Exception e) {
            }
        }
        if (date == null) {
            try {
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").parse(time);
            } catch (Exception e) {
            }
        }
        return date.getTime();
    }

    public static String getNetErrorOrShowText(int resId) {
        // Shows the network error text instead of resId whenever PluginRely reports no network.
        return APP.getResources().getString(PluginRely.isNetInvalid() ? R.string.online_net_error_tip : resId);
    }

    public static Drawable getNewDrawable(Drawable drawable) {
        // The new drawable shares state with the source until it is mutated.
        return drawable.getConstantState().newDrawable();
    }

    public static int getNightColor(int color) {
        if (!ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            return color;
        }
        // In night mode each RGB channel is scaled to about 40 % and alpha is kept. 200 gives 79
        // after truncation.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.39999998f), (int) (Color.green(color) * 0.39999998f),
                (int) (Color.blue(color) * 0.39999998f));
    }

    public static ColorMatrixColorFilter getNightModeColorFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Colour matrix with the same 0.4 scale on R, G and B, alpha unchanged and no offsets.
        matrix.set(new float[]{0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0,
                0.39999998f, 0, 0, 0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(matrix);
    }

    public static int getNotificationIconId() {
        // From API 24 a dedicated notification drawable is used, and the launcher mipmap icon
        // before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? R.drawable.ic_notification : R.mipmap.icon;
    }

    public static HashMap<String, String> getRootFileMap(Context context, Uri uri) {
        // Reads the FileProvider path XML declared by the provider that owns the URI's authority.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getHost(), PackageManager.GET_META_DATA);
        XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS");
        HashMap<String, String> map = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_DOCUMENT) {
                    // The map is created at START_DOCUMENT. A parse failure before that leaves it
                    // null, and a later failure returns the entries read so far.
                    map = new HashMap<>();
                } else if (eventType == XmlResourceParser.START_TAG) {
                    String tagName = parser.getName();
                    String path = parser.getAttributeValue(null, "path");
                    String name = parser.getAttributeValue(null, "name");
                    if ("root-path".equalsIgnoreCase(tagName)) {
                        map.put(name, new File("/", path).getCanonicalPath());
                    } else if ("files-path".equalsIgnoreCase(tagName)) {
                        // For app-private roots, this app's package name in the directory path is
                        // replaced with the provider's package name.
                        map.put(name, new File(context.getFilesDir().getAbsolutePath()
                                .replace(context.getPackageName(), info.applicationInfo.packageName), path).getCanonicalPath());
                    } else if ("cache-path".equalsIgnoreCase(tagName)) {
                        map.put(name, new File(context.getCacheDir().getAbsolutePath()
                                .replace(context.getPackageName(), info.applicationInfo.packageName), path).getCanonicalPath());
                    } else if ("external-path".equalsIgnoreCase(tagName)) {
                        map.put(name, new File(Environment.getExternalStorageDirectory(), path).getCanonicalPath());
                    } else if ("external-cache-path".equalsIgnoreCase(tagName)) {
                        map.put(name, new File(context.getExternalCacheDir().getAbsolutePath()
                                .replace(context.getPackageName(), info.applicationInfo.packageName), path).getCanonicalPath());
                    } else if ("external-files-path".equalsIgnoreCase(tagName)) {
                        map.put(name, new File(context.getExternalFilesDir(null).getAbsolutePath()
                                .replace(context.getPackageName(), info.applicationInfo.packageName), path).getCanonicalPath());
                    }
                }
                eventType = parser.next();
            }
        } catch (Throwable e) {
            // safe
        }
        return map;
    }

    public static final boolean getSDCardState() {
        // True when external storage reports "mounted", or when a /flash/ directory exists.
        return Environment.getExternalStorageState().equals("mounted") || new File("/flash/").exists();
    }

    public static ColorStateList getSelectorColor(@ColorInt int color) {
        // Pressed at 60 % alpha and disabled at 30 % alpha of the same colour.
        return createColorStateList(color, getAlphaColor(0.6f, color), getAlphaColor(0.3f, color));
    }

    public static int getSystemBrightness() {
        int brightness;
        try {
            // Reads the system brightness setting. A missing setting gives 0.
            brightness = Settings.System.getInt(APP.getAppContext().getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            brightness = 0;
        }
        return brightness;
    }

    public static int getSystemBrightnessMax() {
        try {
            Resources system = Resources.getSystem();
            // Reads the framework's maximum brightness config, falling back to 230 when the
            // resource is absent or the read fails.
            int identifier = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
            if (identifier != 0) {
                return system.getInteger(identifier);
            }
        } catch (Exception e) {
        }
        return 230;
    }

    public static float getSystemBrightnessPercent() {
        // Always divides by 255, not by getSystemBrightnessMax.
        return getSystemBrightness() * 1.0f / 255;
    }

    public static StateListDrawable getThemeListDrawable(Drawable checked, Drawable normal) {
        // Tints the checked drawable with the theme colour. An unchecked and disabled item matches
        // neither state and shows nothing.
        checked.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, checked);
        drawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        return drawable;
    }

    public static boolean hasNavigationBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean hasNav = true;
        if (display == null) {
            return true;
        }
        int height = display.getHeight();
        try {
            // Compares the hidden raw display height with the usable height. Equal heights mean no
            // bar, and a reflection failure leaves the answer true.
            Method method = display.getClass().getMethod("getRawHeight");
            method.setAccessible(true);
            if ((Integer) method.invoke(display) == height) {
                hasNav = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNav;
    }

    public static boolean isApkDebugable(Context context) {
        boolean debuggable = false;
        try {
            // Tests the debuggable bit of ApplicationInfo.flags.
            if ((context.getApplicationInfo().flags & 2) != 0) {
                debuggable = true;
            }
        } catch (Exception e) {
        }
        return debuggable;
    }

    public static boolean isAppOnForeground() {
        String packageName = getForegroundPackageNameAboveSDK5(APP.getAppContext());
        // Compares the foreground process name with the package name, so only the main process
        // counts as foreground.
        return !TextUtils.isEmpty(packageName) && packageName.equals(APP.getAppContext().getPackageName());
    }

    public static boolean isBrandAndLowerAndroid50(String brand) {
        // Brand compared case-insensitively, and only below API 21.
        return Build.BRAND.equalsIgnoreCase(brand) && Build.VERSION.SDK_INT < 21;
    }

    public static boolean isNewYearTime() {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A fixed window parsed at midnight in the device time zone. The start is inclusive
            // and the end exclusive.
            long start = format.parse("2019-01-28").getTime();
            long end = format.parse("2019-02-20").getTime();
            return now >= start && now < end;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isScreenPortrait() {
        return APP.isScreenPortrait;
    }

    public static boolean isVivoPhone() {
        String brand = DeviceInfor.mBrand;
        // Compares DeviceInfor.mBrand with a fixed brand string, ignoring case. An empty brand
        // gives false.
        return !TextUtils.isEmpty(brand) && brand.equalsIgnoreCase("vivo");
    }

    public static void launchBookDetail(int bookId) {
        Bundle bundle = new Bundle();
        // The detail page key is the book id behind a fixed "17B" prefix.
        bundle.putString("key", "17B" + bookId);
        String url = PluginUtil.makePluginUrl("pluginweb_pub_bookdetail", "BookDetailFragment");
        if (APP.getCurrActivity() != null) {
            // Opening from the TXT reader asks for a separate activity.
            if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                bundle.putBoolean("newActivity", true);
            }
            PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, bundle);
        }
    }

    public static Class<?> loadPlug(Context context, String dexPath, String className) throws Exception {
        // Optimized dex files go to a classes directory under the app data dir. The parent loader
        // is the app's class loader.
        String optimizedDir = context.getApplicationInfo().dataDir + "/classes/";
        File dir = new File(optimizedDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new DexClassLoader(dexPath, optimizedDir, null, context.getClassLoader()).loadClass(className);
    }

    public static int measureWordHeight(Paint paint) {
        if (paint == null) {
            return 0;
        }
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Full glyph extent from top to bottom of the font, not just ascent plus descent.
        return fontMetricsInt.bottom - fontMetricsInt.top;
    }

    public static String parseAndCopyUriFile(Context context, Uri uri, String destDir) {
        Cursor cursor = null;
        try {
            try {
                // Grants this package read access to the URI for the query. Every successful
                // return revokes it again.
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                int count = cursor != null ? cursor.getCount() : 0;
                // Exactly one row is required. Zero or several rows throw, which moves on to the
                // FileProvider fallback below.
                if (count != 1) {
                    if (count == 0) {
                        throw new FileNotFoundException("No entry for " + uri);
                    }
                    throw new FileNotFoundException("Multiple items at " + uri);
                }
                cursor.moveToFirst();
                int dataIndex = cursor.getColumnIndex("_data");
                String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                // A real file path in the _data column is returned directly, with no copy.
                if (FILE.isExist(path)) {
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return path;
                }
                int nameIndex = cursor.getColumnIndex("_display_name");
                String displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                if (!TextUtils.isEmpty(displayName)) {
                    // Only the last segment of the display name is kept, and "." or ".." is
                    // refused. The copy therefore always lands directly inside destDir, which must
                    // end with a separator.
                    String fileName = new File(displayName).getName();
                    if (!TextUtils.isEmpty(fileName) && !".".equals(fileName) && !"..".equals(fileName)) {
                        path = destDir + fileName;
                    }
                }
                // An existing file of that name in destDir is reused rather than overwritten.
                if (FILE.isExist(path)) {
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return path;
                }
                FILE.copy(context.getContentResolver().openInputStream(uri), path);
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return path;
            } catch (Exception e) {
                // 查询失败时按FileProvider的根路径解析
            }
            // Fallback for providers whose query failed: the URI path is resolved through the
            // provider's configured roots.
            HashMap<String, String> rootFileMap = getRootFileMap(context, uri);
            if (rootFileMap == null || rootFileMap.size() == 0) {
                return null;
            }
            String uriPath = uri.getPath();
            // The first path segment names the root. "/name/rest" looks up "name".
            String root = rootFileMap.get(uriPath.substring(1, uriPath.indexOf("/", 1)));
            if (root == null) {
                return null;
            }
            File file;
            try {
                file = new File(root, uriPath.substring(uriPath.indexOf("/", 1))).getCanonicalFile();
            } catch (IOException e) {
                return null;
            }
            // Adds a trailing separator so that a root of "/a/b" does not accept "/a/bc/…". The
            // canonical path must lie under the root and be an existing regular file.
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            if (!file.getPath().startsWith(rootPrefix) || !file.exists() || !file.isFile()) {
                return null;
            }
            String destPath = destDir + file.getName();
            // Copies into destDir under the file's own name, unless a file by that name is already
            // there.
            if (!FILE.isExist(destPath)) {
                FILE.copy(file.getAbsolutePath(), destPath);
            }
            return destPath;
        } finally {
            close(cursor);
        }
    }

    public static String parseUriByFileProviderRoot(Uri uri) {
        try {
            String encodedPath = uri.getEncodedPath();
            // Drops the first path segment, decodes the rest and resolves it against the
            // file-system root. Any failure gives null.
            String path = Uri.decode(encodedPath.substring(encodedPath.indexOf('/', 1) + 1));
            File root = new File("/");
            File file = new File(root, path);
            File canonicalFile;
            try {
                canonicalFile = file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            if (!canonicalFile.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return canonicalFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String parseUriFile(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Reads only the _data column. Null is returned unless exactly one row with a non-null
            // path comes back.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            int count = cursor != null ? cursor.getCount() : 0;
            if (count != 1) {
                if (count == 0) {
                    throw new FileNotFoundException("No entry for " + uri);
                }
                throw new FileNotFoundException("Multiple items at " + uri);
            }
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("_data");
            String path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            if (path == null) {
                throw new FileNotFoundException("Column _data not found.");
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(cursor);
        }
    }

    @VersionCode(11200)
    public static void postDelayedMainThread(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        // A null runnable is ignored. Otherwise it is posted to the application's main-thread
        // handler.
        IreaderApplication.getInstance().mMainHandler.postDelayed(runnable, delayMillis);
    }

    @VersionCode(11200)
    public static void postMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        IreaderApplication.getInstance().mMainHandler.post(runnable);
    }

    public static String readGzipData(String path) {
        String result = "";
        File file = new File(path);
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // Reads the whole file into memory, then un-gzips it and decodes it as UTF-8. A
            // missing or empty file gives "".
            if (file.exists()) {
                byte[] buffer = new byte[4096];
                in = new BufferedInputStream(new FileInputStream(file));
                out = new ByteArrayOutputStream();
                while (true) {
                    int read = in.read(buffer, 0, 4096);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                if (out.size() > 0) {
                    result = new String(CodecUtil.decompressGzip(out.toByteArray()), "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure deletes the file, so unreadable data is dropped rather than re-read.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(in);
            FILE.close(out);
        }
        return result;
    }

    public static String readJson(String path) {
        String result = null;
        FileInputStream in = null;
        try {
            File file = new File(path);
            // Null for a missing or empty file. Otherwise the bytes are decoded as UTF-8.
            if (!file.exists()) {
                return null;
            }
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = in.read(buffer, 0, 1024);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            if (out.size() > 0) {
                result = new String(out.toByteArray(), "UTF-8");
            }
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        return result;
    }

    public static final void rgb2hsl(int color, float[] hsl) {
        float r = Color.red(color) / 255.0f;
        float g = Color.green(color) / 255.0f;
        float b = Color.blue(color) / 255.0f;
        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        float delta = max - min;
        float sum = max + min;
        // Writes hue, saturation and lightness into hsl[0..2], each as a 0..1 fraction. The array
        // must hold at least three floats.
        hsl[2] = sum / 2.0f;
        if (delta == 0.0f) {
            hsl[0] = 0.0f;
            hsl[1] = 0.0f;
        } else {
            if (hsl[2] < 0.5) {
                hsl[1] = delta / sum;
            } else {
                hsl[1] = delta / (2.0f - max - min);
            }
            float halfDelta = delta / 2.0f;
            float deltaR = ((max - r) / 6.0f + halfDelta) / delta;
            float deltaG = ((max - g) / 6.0f + halfDelta) / delta;
            float deltaB = ((max - b) / 6.0f + halfDelta) / delta;
            // Pure red gives l = 0.5, s = 1, and deltaB equals deltaG, so h = 0. hsl2rgb(0, 1,
            // 0.5) turns that back into red.
            if (r == max) {
                hsl[0] = deltaB - deltaG;
            } else if (g == max) {
                hsl[0] = deltaR + 1.0f / 3 - deltaB;
            } else if (b == max) {
                hsl[0] = deltaG + 2.0f / 3 - deltaR;
            }
            // Wraps the hue back into 0..1.
            if (hsl[0] < 0.0f) {
                hsl[0] += 1.0f;
            }
            if (hsl[0] > 1.0f) {
                hsl[0] -= 1.0f;
            }
        }
    }

    @VersionCode(11200)
    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // A null runnable is ignored. Otherwise the application object's runOnUiThread runs it.
        IreaderApplication.getInstance().runOnUiThread(runnable);
    }

    public static void saveGzipData(String path, String content) {
        // Blank content writes nothing and leaves any existing file in place.
        if (StringUtil.isBlank(content)) {
            return;
        }
        BufferedOutputStream out = null;
        File file = new File(path);
        try {
            byte[] data = CodecUtil.compressGzip(content.getBytes("UTF-8"));
            // Deletes the old file and creates a new one. If creation fails nothing is written. A
            // write failure deletes the partial file.
            if (file.exists()) {
                file.delete();
            }
            if (!file.createNewFile()) {
                return;
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(out);
        }
    }

    public static String saveImageToTmp(Context context, String path, Bitmap bitmap) {
        if (context != null && bitmap != null) {
            File file = new File(path);
            try {
                // Writes JPEG at quality 100. The path is returned even if writing failed, and ""
                // is returned only for a null context or bitmap.
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return path;
        }
        return "";
    }

    public static Spanned searchKeyWords2Html(String content, String keyWord) {
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            // Wraps every literal occurrence of the keyword in a font tag, using a darker colour
            // in night mode. Only the keyword is HTML-escaped, so markup already in content is
            // still interpreted.
            return Html.fromHtml(!keyWord.equals("")
                    ? content.replace(keyWord, "<font color=#8C6726>" + TextUtils.htmlEncode(keyWord) + "</font>") : content);
        }
        return Html.fromHtml(!keyWord.equals("")
                ? content.replace(keyWord, "<font color=#FFBC47>" + TextUtils.htmlEncode(keyWord) + "</font>") : content);
    }

    public static void setContentDesc(View view, CharSequence desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    public static void setContentDesc(Preference preference, CharSequence desc) {
    }

    public static void setCover(final CoverView coverView, String url) {
        if (coverView == null) {
            return;
        }
        coverView.showPlaceholder();
        if (!TextUtils.isEmpty(url)) {
            // The view's tag holds the cache key. Responses for a key that no longer matches the
            // tag, as after view reuse, are ignored.
            String cacheKey = PluginRely.getDownloadFullIconPathHashCode(url);
            coverView.setTag(cacheKey);
            Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                // A memory-cache hit is shown without animation and a loaded image with it, going
                // by the boolean each call passes.
                coverView.setBitmap(cachedBitmap, false);
            } else {
                PluginRely.volleyGetWh(new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        Object tag = coverView.getTag();
                        if (tag != null && tag instanceof String) {
                            String key = (String) tag;
                            if (error != null && error.mCacheKey.equals(key)) {
                                coverView.clearCover();
                            }
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                        Object tag = coverView.getTag();
                        if (tag != null && tag instanceof String) {
                            String key = (String) tag;
                            Bitmap bitmap = container.mBitmap;
                            if (bitmap != null && !bitmap.isRecycled() && container.mCacheKey.equals(key)) {
                                coverView.setBitmap(container.mBitmap, true);
                            }
                        }
                    }
                }, url, cacheKey, 0, 0);
            }
        } else {
            // An empty url clears the tag, so any response still pending no longer matches.
            coverView.setTag("");
            coverView.clearCover();
        }
    }

    public static void setCursorColor(EditText editText, @ColorInt int color) {
        try {
            // Reads TextView's private cursor resource and editor fields by reflection. Where they
            // are missing, the exception is ignored and the cursor stays unchanged.
            Field resField = TextView.class.getDeclaredField("mCursorDrawableRes");
            resField.setAccessible(true);
            int cursorRes = resField.getInt(editText);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorRes);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable fills both cursor slots.
            Drawable[] drawables = {drawable, drawable};
            Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            drawableField.setAccessible(true);
            drawableField.set(editor, drawables);
        } catch (Exception e) {
        }
    }

    public static void setText(TextView view, String text) {
        if (text == null) {
            // Avoids a redundant setText and the relayout it causes. Null clears only text that is
            // not already empty.
            if (!TextUtils.isEmpty(view.getText())) {
                view.setText(text);
            }
        } else if (!text.equals(view.getText())) {
            view.setText(text);
        }
    }

    public static void sortServerIdeaBeanList(ArrayList<IdeaItem> list) {
        Collections.sort(list, new Comparator<IdeaItem>() {
            @Override
            public int compare(IdeaItem item1, IdeaItem item2) {
                // Sorts by numeric topic_id, largest first, with empty ids last. A non-numeric id
                // throws NumberFormatException out of the sort.
                boolean empty1 = TextUtils.isEmpty(item1.topic_id);
                boolean empty2 = TextUtils.isEmpty(item2.topic_id);
                if (empty1 || empty2) {
                    return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
                }
                return Integer.compare(Integer.parseInt(item2.topic_id), Integer.parseInt(item1.topic_id));
            }
        });
    }

    public static Map<String, String> toMap(org.json.JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            // Every value is stored as its toString(). A JSON null becomes the text "null".
            map.put(key, object.get(key).toString());
        }
        return map;
    }

    public static boolean toastSdcard() {
        boolean showed = true;
        // Returns true when a toast was shown, either for missing storage or for too little free
        // space.
        if (!StorageUtils.isSdCardMounted()) {
            ZYToast.Toast(R.string.tip_sdcard_error);
        } else if (!StorageUtils.hasEnoughStorage()) {
            ZYToast.Toast(R.string.storage_not_min_freeSpcae);
        } else {
            showed = false;
        }
        return showed;
    }

    public static byte[] unZip(byte[] data, int length) {
        Inflater inflater = new Inflater();
        // Inflates the first length bytes of zlib data in 256-byte chunks.
        inflater.setInput(data, 0, length);
        byte[] buffer = new byte[256];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (!inflater.finished()) {
                int inflate = inflater.inflate(buffer, 0, 256);
                // Stops when the inflater needs more input or a dictionary, as with truncated
                // data. What was inflated so far is returned.
                if (inflate < 0 || (inflate == 0 && (inflater.needsInput() || inflater.needsDictionary()))) {
                    break;
                }
                out.write(buffer, 0, inflate);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // Corrupt data is printed and null is returned. The inflater is always ended.
            e.printStackTrace();
        } finally {
            inflater.end();
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static boolean writeString(String path, String content) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        // Creates missing parent directories. An existing file is overwritten from the start.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            // Encoded with the platform default charset. Any failure returns false.
            fos.write(content.getBytes());
        } catch (Exception e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    public static int getVerticalBaseLineY(int top, int bottom, Paint paint) {
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        int space = bottom - top - fontMetricsInt.bottom;
        int fontTop = fontMetricsInt.top;
        // Returns the baseline that centres the font box in top..bottom. With top 0, bottom 100,
        // metrics top −40 and bottom 10: space = 90, (90 − 40)/2 + 40 = 65, leaving 25 px above
        // and below the text.
        return (space + fontTop) / 2 - fontTop;
    }
}
