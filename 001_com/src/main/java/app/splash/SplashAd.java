/*
 * Fetches the splash ad configuration over HTTP, parses it on the main thread, and takes each
 * image from the Volley cache or downloads it. Outstanding downloads are tracked as bits in
 * pendingFlags. The caller builds the object with a Handler and calls start(), which also arms a
 * timeout. Whichever comes first (timeout, error, or the last image) sends a single message with
 * what 22 to that Handler, guarded by the synchronized finished flag. The timeout and the daytime
 * range are kept in SPHelperTemp so the server can tune them for later launches.
 */
package app.splash;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

import app.util.BitmapUtil;
import app.util.StringUtil;

public class SplashAd {
    /**
     * Distinct powers of two, so several pending loads can be OR-ed into pendingFlags and cleared
     * one by one.
     */
    public static final int FLAG_AD_IMAGE = 1;
    public static final int FLAG_ICON_LOGO = 2;
    public static final int FLAG_CUSTOM_LOGO = 4;
    // 默认广告请求处理的时间限制
    public static final int DEFAULT_TIMEOUT = 500;
    // 默认的白天时间段
    public static final String DEFAULT_DAY_TIME_RANGE = "08:00,20:00";
    public Handler handler;
    /**
     * Volatile because it is read from the HTTP and image callbacks as well as the main thread,
     * and written inside finish().
     */
    public volatile boolean finished;
    public int pendingFlags;
    public Bitmap adBitmap;
    public int showTime;
    public boolean hideAppLogo;
    public String jumpLink;
    public String companyName;
    public Bitmap companyLogo;
    // 自定义的LOGO图
    public Bitmap customLogo;
    // 广告样式, 1 为全屏
    public int style;
    /**
     * Posted by start() after getTimeout() milliseconds; it reports completion with timeout=true
     * even if loads are still pending.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish(true);
        }
    };

    public SplashAd(Handler handler) {
        this.handler = handler;
        finished = false;
    }

    /**
     * 清理广告目录: 删除子目录; 文件超过16个时, 删除修改时间早于(最早时间 + 时间跨度的1/4)的文件
     */
    public static void cleanOldAdFiles() {
        try {
            File adFolder = new File(PATH.getAdDir());
            if (adFolder.exists() && adFolder.isDirectory()) {
                // Array elements rather than locals, because the anonymous filter must update the
                // oldest (index 0) and newest (index 1) times; 0 marks that no file has been seen
                // yet.
                final long[] range = {0, 0};
                File[] files = adFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathName) {
                        // Subdirectories are deleted during listing and left out of the result, so
                        // only plain files are counted and aged.
                        if (pathName.isDirectory()) {
                            FILE.deleteDirectorySafe(pathName);
                            return false;
                        } else {
                            final long lastModified = pathName.lastModified();
                            if (range[0] == 0) {
                                range[0] = lastModified;
                                range[1] = lastModified;
                            } else {
                                if (lastModified < range[0]) {
                                    range[0] = lastModified;
                                } else if (lastModified > range[1]) {
                                    range[1] = lastModified;
                                }
                            }
                            return true;
                        }
                    }
                });
                // Sixteen or fewer files are kept as they are.
                if (files.length <= 16) {
                    return;
                }
                // The cutoff is the oldest time plus a quarter of the span; e.g. oldest 1000 and
                // newest 9000 give span 8000, halved twice to 2000, so the cutoff is 3000.
                long min = range[1] - range[0];
                min = min / 2;
                min = range[0] + min / 2;
                for (File file : files) {
                    if (file.lastModified() < min) {
                        FILE.deleteFileSafe(file);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing or deleting is only logged, so cleanup never stops
            // startup.
            logDebug("清理文件出错，ex=" + e.getMessage());
        }
    }

    public static void logDebug(String format) {
        LOG.eOnlyDebug("启动广告", format);
    }

    private void finish(boolean timeout) {
        // Test-and-set under the lock, so a timeout racing a network or image callback still sends
        // only one notification.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        // On a normal finish the pending timeout is removed from the Handler; on a timeout the
        // task has already run.
        if (!timeout) {
            handler.removeCallbacks(timeoutTask);
        }
        Message msg = Message.obtain();
        // 通知外部启动广告处理完成
        msg.what = 22;
        // The same message (what 22, obj true) is sent for success, error and timeout; the
        // receiver learns what is available from the fields, e.g. hasAdImage().
        msg.obj = true;
        handler.sendMessage(msg);
        logDebug("处理结果: " + (timeout ? "超时" : "未超时")
                + "; " + (BitmapUtil.isRecycledOrNull(adBitmap) ? "无广告图" : "有广告图")
                + "; " + (BitmapUtil.isRecycledOrNull(customLogo) ? "无自定义LOGO" : "有自定义LOGO")
                + "; " + (BitmapUtil.isRecycledOrNull(companyLogo) ? "无企业logo图" : "有企业logo图")
                + "; " + (hideAppLogo ? "隐藏云读logo" : "显示云读logo")
                + "; 白天时间段=" + getDayStandard()
                + "; 企业名称=" + companyName
                + "; 跳转链接=" + jumpLink
                + "; 是否全屏展示=" + (isFullScreen() ? "是" : "否")
        );
    }

    public void start() {
        // Does nothing without a Handler or after finishing, so a second call cannot start another
        // request.
        if (handler != null && !finished) {
            // 开始计时
            handler.postDelayed(timeoutTask, getTimeout());
            // 请求网络
            String url = PluginRely.appendURLParamWithSign(URL.URL_SPLASH_AD_INFO, "usr");
            logDebug("开始处理, url=" + url);
            HttpRequest2 request = new HttpRequest2();
            request.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequest request, int msgType, Object data) {
                    switch (msgType) {
                        // 请求出错
                        case 0: {
                            finish(false);
                            break;
                        }
                        // 请求返回了字符串数据
                        case 5: {
                            // 处理网络请求到了数据, 解析出url, 然后处理图片
                            try {
                                logDebug("网络请求结果，data=" + String.valueOf(data));
                                JSONObject dataJs = new JSONObject((String) data);
                                int code = dataJs.optInt("code", -1);
                                // 错误的接口返回
                                if (code != 0) {
                                    finish(false);
                                    break;
                                }
                                JSONObject body = dataJs.optJSONObject("body");
                                // 没有广告信息
                                if (body == null) {
                                    finish(false);
                                    break;
                                }
                                // 是否已经超时处理了
                                if (finished) {
                                    logDebug("网络请求返回，但已超时");
                                    break;
                                }
                                // Parsing runs on the main thread, so field writes and image
                                // requests happen there rather than on the HTTP thread.
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseConfig(body);
                                    }
                                });
                            } catch (Exception e) {
                                finish(false);
                            }
                            break;
                        }
                    }
                }
            });
            request.getForString(url);
        }
    }

    public boolean hasAdImage() {
        return !BitmapUtil.isRecycledOrNull(adBitmap);
    }

    public boolean isFullScreen() {
        return style == 1;
    }

    private void parseConfig(JSONObject body) {
        // Reset before any load is queued; each loadImage call below is preceded by setting its
        // bit, so a callback that clears the bit cannot be lost.
        pendingFlags = 0;
        try {
            // 是否全屏
            style = body.optInt("style");
            // Full-screen style blanks the company logo and name and forces showZyLogo to 0, so
            // the app logo is always hidden in that style.
            if (isFullScreen()) {
                body.put("companyLogo","");
                body.put("companyName","");
                body.put("showZyLogo", 0);
            }
            // 是否展示平台logo
            hideAppLogo = body.optInt("showZyLogo", 1) == 0;
            // 一些动态配置
            saveTimeout(body.optInt("timeout", 0));
            String dayTime = body.optString("dayStartTime", "");
            String nightTime = body.optString("dayEndTime", "");
            // Both times must be five characters, e.g. "07:30" and "21:00", which are stored as
            // "07:30,21:00"; anything else keeps the current range.
            if (dayTime.length() == 5 && nightTime.length() == 5) {
                saveDayStandard(dayTime + "," + nightTime);
            }
            // 广告显示时长
            showTime = body.optInt("showtime", 0);
            // 加载广告图
            String url = body.optString("url");
            if (!StringUtil.isEmpty(url)) {
                String strAdPath = PATH.getAdPath(url);
                // A cached bitmap is used directly and nothing is added to pendingFlags; only a
                // cache miss starts a download.
                adBitmap = VolleyLoader.getInstance().get(strAdPath, 0, 0);
                if (BitmapUtil.isRecycledOrNull(adBitmap)) {
                    logDebug("需要加载广告图, strAdPath=" + strAdPath);
                    pendingFlags |= FLAG_AD_IMAGE;
                    loadImage(FLAG_AD_IMAGE, url, strAdPath);
                }
            }
            // 检测自定义LOGO图
            String strLogoPath, customUrl = body.optString("companyLogo");
            // A custom logo excludes the company branch, so jumpLink and companyName are not read
            // from the body when "companyLogo" is set.
            if (!StringUtil.isEmpty(customUrl)) {
                // 加载自定义图
                strLogoPath = PATH.getAdPath(customUrl);
                customLogo = VolleyLoader.getInstance().get(strLogoPath, 0, 0);
                if (BitmapUtil.isRecycledOrNull(customLogo)) {
                    logDebug("需要加载企业logo图【自定义】, strLogoPath=" + strLogoPath);
                    pendingFlags |= FLAG_CUSTOM_LOGO;
                    loadImage(FLAG_CUSTOM_LOGO, customUrl, strLogoPath);
                }
            } else {
                // 加载企业logo
                jumpLink = body.optString("link");
                companyName = body.optString("companyName");
                String logoUrl = body.optString("iconUrl");
                // A company logo is loaded only when both the icon URL and the name exist;
                // otherwise the name is reset to an empty string.
                if (!StringUtil.isEmpty(logoUrl) && !StringUtil.isEmpty(companyName)) {
                    strLogoPath = PATH.getAdPath(logoUrl);
                    companyLogo = VolleyLoader.getInstance().get(strLogoPath, 0, 0);
                    if (BitmapUtil.isRecycledOrNull(companyLogo)) {
                        logDebug("需要加载企业logo图, strLogoPath=" + strLogoPath);
                        pendingFlags |= FLAG_ICON_LOGO;
                        loadImage(FLAG_ICON_LOGO, logoUrl, strLogoPath);
                    }
                } else {
                    companyName = "";
                }
            }
        } catch (Throwable e) {
            // 解析结构异常...
            // do nothing
        }
        finishIfIdle();
    }

    public static String getDayStandard() {
        return SPHelperTemp.getInstance().getString("adDayStandard", DEFAULT_DAY_TIME_RANGE);
    }

    /**
     * Writes only when the value is non-empty and differs from the stored one.
     */
    public static void saveDayStandard(String str) {
        String strDay = getDayStandard();
        if (!StringUtil.isEmpty(str) && !strDay.equals(str)) {
            SPHelperTemp.getInstance().setString("adDayStandard", str);
        }
    }

    public static int getTimeout() {
        // The value is in milliseconds, as handed to Handler.postDelayed in start().
        return SPHelperTemp.getInstance().getInt("adHandleTimeout", DEFAULT_TIMEOUT);
    }

    public static void saveTimeout(int iValue) {
        if (iValue <= 0) {
            return;
        }
        if (getTimeout() != iValue) {
            SPHelperTemp.getInstance().setInt("adHandleTimeout", iValue);
        }
    }

    private void loadImage(final int cmd, final String url, String strPath) {
        ZyImageLoaderListener imageListener = new ZyImageLoaderListener() {
            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
                logDebug("加载图片出错, url=" + url);
                // An error on any image ends the whole process, even while other images are still
                // pending.
                finish(false);
            }

            @Override
            public void onResponse(Bitmap bitmap, String loadedUrl, boolean isImmediate) {
                // Responses whose URL differs from the one this listener requested are ignored.
                if (url.equals(loadedUrl)) {
                    logDebug("加载" + (cmd == FLAG_AD_IMAGE ? "广告" : "企业logo") + "图片完成");
                    if (finished) {
                        logDebug("已通知外部，不需要后续处理");
                        return;
                    }
                    // An empty or recycled bitmap, or an unknown cmd, falls through to the error
                    // finish below.
                    if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                        if (cmd == FLAG_AD_IMAGE) {
                            adBitmap = bitmap;
                            pendingFlags &= ~FLAG_AD_IMAGE;
                            finishIfIdle();
                            return;
                        } else if (cmd == FLAG_ICON_LOGO) {
                            companyLogo = bitmap;
                            pendingFlags &= ~FLAG_ICON_LOGO;
                            finishIfIdle();
                            return;
                        } else if (cmd == FLAG_CUSTOM_LOGO) {
                            customLogo = bitmap;
                            pendingFlags &= ~FLAG_CUSTOM_LOGO;
                            finishIfIdle();
                            return;
                        }
                    }
                    logDebug("出错了，图片为空");
                    finish(false);
                }
            }
        };
        // RGB_565 has no alpha channel and takes two bytes per pixel.
        PluginRely.downloadImage(url, strPath, imageListener, 0, 0, Bitmap.Config.RGB_565);
    }

    /**
     * Called after parsing and after every successful load; the last cleared bit triggers the
     * normal finish.
     */
    private void finishIfIdle() {
        if (pendingFlags == 0) {
            finish(false);
        }
    }

    // 根据前端的配置以及当前的时间
    public static boolean isDaytime() {
        String value = getDayStandard();
        try {
            String[] times = value.split(",");
            if (times.length == 2) {
                String startTime = times[0];
                String endTime = times[1];
                String curTime = DATE.getDateHM();
                // Comparing the strings works when the current time has the same zero-padded HH:mm
                // form; e.g. "12:30" lies between "08:00" and "20:00". Both bounds are exclusive,
                // so exactly 08:00 is not daytime.
                return curTime.compareTo(startTime) > 0 && curTime.compareTo(endTime) < 0;
            }
        } catch (Exception e) {
            // do nothing
        }
        // A stored value without exactly two parts, or any error, counts as daytime.
        return true;
    }
}
