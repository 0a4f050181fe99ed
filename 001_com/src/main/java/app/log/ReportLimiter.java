/*
 * Limits how many reports each category sends per day and runs the allowed ones on a background
 * thread. report keeps a date and a counter per category in SPHelperTemp, and it resets the
 * counter when the stored date differs from today. It stops once three reports have gone out that
 * day. An allowed report is built by reflection from the category's task class and handed to the
 * sender registered for that task's sender type.
 */
package app.log;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

import logreport.ReportCategory;
import logreport.ReportSender;
import logreport.ReportSenders;

import logtask.ReportTask;

import upload.OpenBookSilentUploader;

/**
 * 每天只上报 3 条log
 *
 */
public class ReportLimiter {


    public ReportLimiter() {
        // Throws on construction, so the class is used only through its static members.
        throw new AssertionError();
    }

    public static final String[] DOMAINS = {
            "http://domain01.host01.example/",
            "http://domain02.host01.example/",
            "http://domain01.host02.example/",
    };

    /**
     * 随机返回一个域名
     */
    public static String randomDomain() {
        Random random = new Random();
        // nextInt(3) yields 0 to 2, matching the three DOMAINS entries.
        int i = random.nextInt(3);
        return DOMAINS[i];
    }

    /**
     * 每天只上报 3 条log
     */
    public static final int MAX_DAILY_REPORTS = 3;
    public static final String DAY_TIME_KEY = "day_report_time";
    public static final String DAY_COUNT_KEY = "day_report_count";

    /**
     * Synchronized so that the read, check and increment of a daily counter do not interleave
     * between callers.
     */
    public static synchronized void report(final ReportCategory level, final Map<String, String> params) {
        if (level == null || params == null) {
            return;
        }
        // Level 2 categories are posted to the silent uploader on every call, before and apart
        // from the daily limit.
        if (level.getLevel() == 2) {
            OpenBookSilentUploader.getInstance().postUpload(params);
        }
        // Keys are suffixed with the category key, so each category has its own date and counter.
        String time = SPHelperTemp.getInstance().getString(DAY_TIME_KEY + "_" + level.getKey(), "");
        int result = DATE.compareYMD(DATE.getDateYMD(), time);
        //如果返回值=0，那么说明这2个日期是相等的
        if (result != 0) {
            // A new day stores today's date and zeroes the counter before it is read below.
            SPHelperTemp.getInstance().setString(DAY_TIME_KEY + "_" + level.getKey(), DATE.getDateYMD());
            SPHelperTemp.getInstance().setInt(DAY_COUNT_KEY + "_" + level.getKey(), 0);
        }
        int dayCount = SPHelperTemp.getInstance().getInt(DAY_COUNT_KEY + "_" + level.getKey(), 0);
        // With a limit of 3, a counter of 2 is raised to 3 and sends, while a counter of 3 returns
        // here.
        if (dayCount >= MAX_DAILY_REPORTS) {
            return;
        }
        // The counter is raised before the task runs, so a report that later fails in the
        // background still uses up a slot.
        SPHelperTemp.getInstance().setInt(DAY_COUNT_KEY + "_" + level.getKey(), dayCount + 1);
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // getConstructor finds only a public constructor taking (ReportCategory, Map).
                    // Any failure in lookup, construction or sending is logged and the report is
                    // dropped.
                    Constructor constructor = level.getTaskClass().getConstructor(
                            new Class[]{ReportCategory.class, Map.class});
                    ReportTask reportTask = (ReportTask) constructor.newInstance(new Object[]{level, params});
                    ReportSender interceptor = ReportSenders.get(reportTask.getSenderType());
                    // With no sender registered for the type, the task is discarded.
                    if (interceptor != null) {
                        interceptor.send(reportTask);
                    }
                } catch (NoSuchMethodException e) {
                    LOG.e("NoSuchMethodException", e);
                } catch (InstantiationException e) {
                    LOG.e("InstantiationException", e);
                } catch (IllegalAccessException e) {
                    LOG.e("IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    LOG.e("InvocationTargetException", e);
                } catch (Throwable e) {
                    LOG.e("Exception", e);
                }
            }
        });
    }
}
