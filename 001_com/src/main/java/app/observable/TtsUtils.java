/*
 * Static helpers for text-to-speech playback. They hold a fixed table of speed codes, format
 * durations, keep the last TTS session as JSON in SPHelperTemp storage, and throttle the daily
 * guide and the reading tips. saveBean writes the session, getSavedBean reads it back and drops it
 * when the book file is gone, and clearTtsCache wipes it; closeTtsFloat calls clearTtsCache after
 * broadcasting that the floating player should close. The guide and tip checks read
 * "yyyyMMdd-count-millis" records written by recordGuideShown and recordTipShown, so each check
 * must be followed by its record call when the item is actually shown.
 */
package app.observable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.bean.TTSSpeed;
import com.torbedor.iReader.tools.FILE;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.book.BookFileChecker;
import app.bookshelf2.BookUtils;
import app.cover.CoverPathChecker;
import app.playback2.AudioPlayEntryUtils;
import app.reader.notes.BookSession;

public class TtsUtils {
    //------------------------start 播放器相关
    public static ArrayList<TTSSpeed> SPEEDS;//倍速列表
    /**
     * Uses the same speed codes as SPEEDS, so both tables must be edited together; code 50 maps to
     * a text label instead of a multiplier.
     */
    public static SparseArray<String> SPEED_LABELS;//倍速值到文本的映射

    static {
        // Order matters because findSpeed falls back to index 1, so the 50 / "1.0" entry must stay
        // second.
        SPEEDS = new ArrayList<>();
        SPEEDS.add(new TTSSpeed(20, "0.75x", "0.75"));
        SPEEDS.add(new TTSSpeed(50, "倍速", "1.0"));
        SPEEDS.add(new TTSSpeed(58, "1.25x", "1.25"));
        SPEEDS.add(new TTSSpeed(73, "1.5x", "1.5"));
        SPEEDS.add(new TTSSpeed(100, "2x", "2.0"));

        SPEED_LABELS = new SparseArray<>();
        SPEED_LABELS.put(20, "0.75x");
        SPEED_LABELS.put(50, "倍速");
        SPEED_LABELS.put(58, "1.25x");
        SPEED_LABELS.put(73, "1.5x");
        SPEED_LABELS.put(100, "2x");
    }


    /**
     * Formats with one fractional digit, e.g. 2 becomes "2.0".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Produces mm:ss and folds hours into the minutes: 3,725,000 ms gives hour 1, a remainder of
     * 125,000 ms, min 2 and second 5, and so returns "62:05".
     */
    public static String formatDuration(long durationMs) {

        int hour = (int) (durationMs / (1000 * 60 * 60));
        long rhLefMillis = durationMs - hour * 1000 * 60 * 60;
        int min = (int) (rhLefMillis / (1000 * 60));
        long sLeftMillis = rhLefMillis - min * 1000 * 60;
        int second = (int) (sLeftMillis / 1000);

        if (hour == 0) {
            return twoDigits(min) + ":" + twoDigits(second);
        } else {
            return twoDigits(hour * 60 + min) + ":" + twoDigits(second);
        }
    }

    /**
     * Values 0 to 9 gain a leading zero, e.g. 7 gives "07", while 123 stays "123".
     */
    public static String twoDigits(int num) {
        return num >= 10 ? num + "" : "0" + num;
    }

    /**
     * tts状态对应的码值
     */
    public static int getStatusCode(TTSStatus status) {
        // A missing status is reported the same way as Pause.
        if (status == null) {
            return 4;
        }
        if (status == TTSStatus.Pause) {
            return 4;
        }
        if (status == TTSStatus.Stop) {
            return 0;
        }
        return 3;
    }

    public static void clearLastPlayInfo() {
        AudioPlayEntryUtils.PlayEntryState mEntryState = AudioPlayEntryUtils.mEntryState;
        // The shared entry state is cleared only when its type is positive, but both last-play
        // keys are reset to -1 in every case.
        if (mEntryState != null && mEntryState.type > 0) {
            AudioPlayEntryUtils.mEntryState = null;
        }
        SPHelperTemp.getInstance().setInt("SP_TING_LAST_ALBUM_TYPE", -1);
        SPHelperTemp.getInstance().setInt("SP_TING_LAST_TASK_BOOKID", -1);
    }

    public static void clearTtsCache() {
        // Empty strings make getSavedBean treat the session as absent, because it tests the value
        // with TextUtils.isEmpty.
        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", "");
        SPHelperTemp.getInstance().setString("sp_tts_all", "");
    }

    /**
     * When either array is null the other is returned as is. Otherwise the result keeps the
     * runtime component type of first, e.g. ["a"] and ["b","c"] give ["a","b","c"].
     */
    public static <T> T[] concatArrays(T[] first, T[] second) {
        if (first == null) {
            return second;
        }

        if (second == null) {
            return first;
        }

        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static TTSSaveBean createSaveBean(int bookId, String bookFilePath, String curPositon, int curChapterIndex,
                                             String chapterName, boolean isForbid, String bookCoverPath) {
        TTSSaveBean saveBean = new TTSSaveBean();
        saveBean.setBookID(bookId);
        saveBean.setFilePath(bookFilePath);
        saveBean.setCurChapterIndex(curChapterIndex);
        saveBean.setCurPositon(curPositon);
        saveBean.setCurChapterName(chapterName);
        saveBean.setForbid(isForbid);
        // A missing or rejected cover path is replaced by a URL built from the book id, with 24
        // passed through to BookUtils.buildCoverUrl.
        if (TextUtils.isEmpty(bookCoverPath) || !CoverPathChecker.isValid(bookCoverPath)) {
            bookCoverPath = BookUtils.buildCoverUrl(24, bookId);
        }
        saveBean.setBookCoverPath(bookCoverPath);
        return saveBean;
    }


    public static void closeTtsFloat() {
        Intent mintent = new Intent();
        mintent.setAction("broadcast_play_show_or_hide");
        mintent.putExtra("broadcast_tts_close_float", true);
        // Listeners of this local broadcast receive true under broadcast_tts_close_float, the same
        // extra that sendCloseFloatBroadcast fills from its argument.
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(mintent);
        // Play state 1 sends the TTS exit broadcast and state 2 the media exit broadcast, each
        // action prefixed with the package name. Any other state sends neither.
        if (PlayFloatManager.getInstance().getPlayState() == 1) {
            IreaderApplication.getInstance().sendBroadcast(new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit"));
        } else if (PlayFloatManager.getInstance().getPlayState() == 2) {
            IreaderApplication.getInstance().sendBroadcast(new Intent(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit"));
        }
        // Stored state is cleared after the broadcasts, so a later getSavedBean returns null.
        clearTtsCache();
        clearLastPlayInfo();
    }

    public static TTSSaveBean getSavedBean() {
        TTSSaveBean savedBean = null;
        if (!TextUtils.isEmpty(SPHelperTemp.getInstance().getString("sp_tts_all", ""))) {
            // Parses the JSON written by saveBean. If the referenced book file no longer exists,
            // the cache is wiped and null is returned, so the stale session is not offered again.
            savedBean = JSON.parseObject(SPHelperTemp.getInstance().getString("sp_tts_all", ""), TTSSaveBean.class);
            //判断文件是否存在，不存在则清除缓存
            if (savedBean != null && !FILE.isExist(savedBean.getFilePath())) {
                TtsUtils.clearTtsCache();
                savedBean = null;
            }
        }
        return savedBean;
    }

    /**
     * Linear search by speed code. An unknown code such as 30 returns SPEEDS.get(1), the 1.0
     * entry, and never null.
     */
    public static TTSSpeed findSpeed(int speed) {
        TTSSpeed ttsSpeed = SPEEDS.get(1);
        for (TTSSpeed item : SPEEDS) {
            if (item.speed == speed) {
                ttsSpeed = item;
                break;
            }
        }
        return ttsSpeed;
    }

    /**
     * Walks the whole entry set in iteration order and keeps the last entry seen, which takes O(n)
     * time. An empty map gives null.
     */
    public static <K, V> Map.Entry<K, V> lastEntry(LinkedHashMap<K, V> map) {
        Set<Map.Entry<K, V>> entrySet = map.entrySet();
        Iterator<Map.Entry<K, V>> iterator = entrySet.iterator();
        Map.Entry<K, V> last = null;
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }

    /**
     * Held only in memory through setSelectedType, so it returns to 0 when the process restarts.
     */
    public static int selectedType = 0;

    public static int getSelectedType() {
        return selectedType;
    }

    /**
     * Computed in int arithmetic; 86,400,000 fits in an int before widening to long.
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Divides by 220 and rounds half up: 330 chars gives 1.5, which rounds to 2, and 109 chars
     * gives 0.
     */
    public static int charsToPages(int charsLen) {
        return (int) Math.round(charsLen / 220.0);
    }

    public static int pagesToMillis(int pages) {
        // The /1000 and *1000 cancel, so this is pages times 220, e.g. 3 pages give 660.
        return (int) Math.round(pages * (220 / 1000.0) * 1000.0);
    }

    /**
     * Returns true until increaseNewVoiceShowCount has run five times; a missing key counts as 0.
     */
    public static boolean shouldShowNewVoiceTip() {
        int count = SPHelperTemp.getInstance().getInt("sp_tts_new_voice_show_count", 0);
        if (count < 5) {
            return true;
        }
        return false;
    }

    public static boolean isTtsEntranceShown() {
        AbsPlugin ttsPlugin = PluginFactory.createPlugin("plugin_tts");
        // Because && binds tighter than ||, the plugin's isInstall decides only when the stored
        // flag is false.
        return SPHelperTemp.getInstance().getBoolean("KEY_SHOW_tts_ENTRANCE", false) ||
                ttsPlugin != null && ttsPlugin.isInstall(0.0, false);
    }

    /**
     * 是否显示tts引导：每天最多一次，显示超过两次后间隔30天
     */

    public static boolean shouldShowDayGuide() {
        String key = "key_day_tts_guide_new";
        String cacheInfo = SPHelperTemp.getInstance().getString(key, "");
        if (TextUtils.isEmpty(cacheInfo)) {
            return true;
        }
        // For the first two recorded showings the guide reappears once per calendar day. From a
        // count of 3 the 30-day rule replaces the day rule, counted in whole days since the stored
        // time, e.g. 29.9 days truncates to 29 and gives false.
        String curDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        String[] split = cacheInfo.split("-");
        String cacheDay = split[0];
        int count = Integer.parseInt(split[1]);
        boolean shouldShow = !curDay.equals(cacheDay);
        //第三次显示之后才需要控制间隔天数为一个月
        if (count > 2) {
            long sTime = Long.parseLong(split[2]);
            long intervalDays = (System.currentTimeMillis() - sTime) / MILLIS_PER_DAY;
            shouldShow = intervalDays >= 30;
        }
        return shouldShow;
    }

    /**
     * 首次显示后6天内，每天最多显示3次
     */
    public static boolean shouldShowTips(String bookPath) {
        // Unsupported book files never get the tip, and the record is left unchanged.
        if (!BookFileChecker.isSupported(bookPath)) {
            return false;
        }
        String key = "key_day_tts_tips_new";
        String cacheInfo = SPHelperTemp.getInstance().getString(key, "");
        if (TextUtils.isEmpty(cacheInfo)) {
            return true;
        }
        String curDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        String[] split = cacheInfo.split("-");
        String cacheDay = split[0];
        // split[2] is the first-showing time that recordTipShown carries forward, so once more
        // than 6 whole days have passed since the first tip, no tip shows whatever the daily
        // count.
        long sTime = Long.parseLong(split[2]);
        long intervalDays = (System.currentTimeMillis() - sTime) / MILLIS_PER_DAY;
        if (intervalDays > 6) {
            return false;
        }
        int count = Integer.parseInt(split[1]);
        // On a new day the tip shows again. On the same day it shows only while the recorded count
        // is below 3, so count 2 gives true and count 3 gives false.
        boolean shouldShow = !curDay.equals(cacheDay) || (curDay.equals(cacheDay) && count < 3);
        return shouldShow;
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isPreMarshmallow() {
        // Returns true for every API level up to and including M.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    public static boolean shouldShowTipFor(BookSession s) {
        if (s != null && s.getBookItem() != null && !TextUtils.isEmpty(s.getBookItem().mFile)) {
            // Checking and recording happen together, so each true result uses up one of the day's
            // three showings.
            boolean shouldShow = TtsUtils.shouldShowTips(s.getBookItem().mFile);
            if (shouldShow) {
                TtsUtils.recordTipShown();
            }
            return shouldShow;
        } else return false;
    }

    /**
     * 保存信息到本地
     */
    public static void saveBean(TTSSaveBean bean) {
        // Overwrites the single session stored under the key that getSavedBean reads and
        // clearTtsCache empties.
        SPHelperTemp.getInstance().setString("sp_tts_all", JSON.toJSON(bean).toString());
    }

    //记录引导的显示日期、次数和时间
    public static void recordGuideShown() {
        String key = "key_day_tts_guide_new";
        String curDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        String cacheInfo = SPHelperTemp.getInstance().getString(key, "");
        int count = 0;
        long sTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(cacheInfo)) {
            count = 1;
        } else {
            // A record made on the same day as the previous one stores count 1, while a new day
            // stores the previous count plus 1. The timestamp is always the current time, so the
            // 30-day wait in shouldShowDayGuide counts from the latest showing.
            count = curDay.equals(cacheInfo.split("-")[0]) ? 1 : 1 + Integer.parseInt(cacheInfo.split("-")[1]);
        }
        SPHelperTemp.getInstance().setString(key, curDay + "-" + count + "-" + sTime);
    }

    //记录提示的显示日期、当天次数和首次显示时间
    public static void recordTipShown() {
        String key = "key_day_tts_tips_new";
        String curDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        String cacheInfo = SPHelperTemp.getInstance().getString(key, "");
        int count = 1;
        String sTime = String.valueOf(System.currentTimeMillis());
        if (!TextUtils.isEmpty(cacheInfo)) {
            String[] split = cacheInfo.split("-");
            boolean sameDay = curDay.equals(split[0]);
            // A same-day call increments the count and a new day restarts it at 1. The
            // first-showing time is kept, so shouldShowTips measures its 6-day window from the
            // very first tip.
            count = sameDay ? (Integer.parseInt(split[1]) + 1) : 1;
            sTime = split[2];
        }
        SPHelperTemp.getInstance().setString(key, curDay + "-" + count + "-" + sTime);
    }

    public static void loadCoverImage(final CoverView cover, final String bookCoverUrl) {
        if (cover == null) {
            return;
        }
        // The placeholder is shown before any load and again on error, so a failed load ends with
        // the placeholder and not a bitmap.
        cover.showPlaceholder();
        if (!TextUtils.isEmpty(bookCoverUrl)) {
            // The view's tag is set to a hash derived from the URL before the load starts. An
            // empty URL instead sets an empty tag and clears the cover.
            cover.setTag(PluginRely.getDownloadFullIconPathHashCode(bookCoverUrl));
            BitmapCustomViewTarget7400 target = new BitmapCustomViewTarget7400(cover);
            target.setImageListener(new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                    // The second argument is true only when the bitmap did not come from cache.
                    cover.setBitmap(bitmap, !isCache);
                }

                @Override
                public void onError(Exception error, String url, Drawable errorDrawable) {
                    cover.showPlaceholder();
                }
            });
            PluginRely.loadImage(target, bookCoverUrl, 0, 0, Bitmap.Config.ARGB_8888);
        } else {
            cover.setTag("");
            cover.clearCover();
        }
    }

    public static void increaseNewVoiceShowCount() {
        int count = SPHelperTemp.getInstance().getInt("sp_tts_new_voice_show_count", 0);
        // Each call raises the counter that shouldShowNewVoiceTip compares against 5.
        SPHelperTemp.getInstance().setInt("sp_tts_new_voice_show_count", count + 1);
    }

    public static void setSelectedType(int tipType) {
        selectedType = tipType;
    }


    /**
     * Unlike closeTtsFloat, this only sends the local hide broadcast with the caller's flag. It
     * sends no exit broadcasts and leaves stored state untouched.
     */
    public static void sendCloseFloatBroadcast(boolean forbidToast) {
        Intent mintent = new Intent();
        mintent.setAction("broadcast_play_show_or_hide");
        mintent.putExtra("broadcast_tts_close_float", forbidToast);
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(mintent);
    }
}
