/*
 * Detects repetitive tapping on the reader page and opens a reading-exception page. Taps come in
 * through onFirstTouch and onSecondTouch, which share one 20-slot buffer of tap position, interval
 * since the previous tap, tool type and pressure. Each method zeroes the other's counter, so
 * switching between them restarts the count while the same arrays are reused. When a run reaches
 * its 20th sample, the buffer is analysed. The page opens when every interval is at least 2000 ms
 * and the taps are clustered, evenly timed or, once enabled, constant in pressure.
 */
package read.monitor;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import app.db.TmpBookPrefs;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;

/**
 * 用于检测阅读器页面上的异常点击：收集连续的点击采样，
 * 若点击区域集中、点击间隔稳定或压力恒定，则弹出阅读异常页面
 */
public class ReadExceptionDetector {

    /**
     * Preference key for the pressure check. It is written true the first time an analysed run
     * shows any pressure change, so on a device that never reports varying pressure the check
     * stays off.
     */
    public static final String PRESSURE_CHECK_KEY = "readExceptionPressureCheckSupport";

    /**
     * While true, samples are still recorded and analysed, but the exception page is not opened.
     */
    public boolean suspended;
    /**
     * 第一组点击上次按下的时间
     */
    public long firstDownTime;
    /**
     * 第二组点击上次按下的时间
     */
    public long secondDownTime;
    /**
     * 第一组点击的采样下标
     */
    public int firstIndex = 0;
    /**
     * 第二组点击的采样下标
     */
    public int secondIndex = 0;
    /**
     * 采样的最大数量
     */
    public final static int SAMPLE_COUNT = 20;
    /**
     * 点击间隔与平均间隔的最大偏差（毫秒）
     */
    public final static int MAX_DEVIATION = 100;
    /**
     * 收集点击屏幕的坐标
     */
    public PointF[] points = new PointF[SAMPLE_COUNT];
    /**
     * 收集每次点击间隔时间
     */
    public float[] times = new float[SAMPLE_COUNT];

    /**
     * Tool type and pressure per slot, kept parallel to points and times; once created, entries
     * are reused through update.
     */
    public EventInfo2[] samples = new EventInfo2[20];

    /**
     * 点击区域对角线的最大长度，小于该数值则认为点击集中
     */
    public static final int MAX_CLUSTER_DISTANCE = 30;

    public ReadExceptionDetector(){
    }

    /**
     * index is 1-based: slot index-1 is written, only index 20 starts analysis, and an index
     * outside 1..20 is ignored. The stored interval is measured from downTime, e.g. a previous
     * down at 10000 ms and this one at 12500 ms stores 2500.
     */
    private void recordAndCheck(MotionEvent event, PointF[] points, float[] times, EventInfo2[] samples, int index, long downTime) {
        if (index > SAMPLE_COUNT || index < 1){
            return;
        }
        int i = index - 1;
        // 记录点击坐标
        if (points[i] != null){
            points[i].set(event.getX(),event.getY());
        } else {
            points[i] = new PointF(event.getX(),event.getY());
        }
        // 记录点击间隔时间
        times[i] = event.getDownTime() - downTime;

        if (samples[i] != null) {
            samples[i].update(event.getToolType(0), event.getPressure());
        } else {
            samples[i] = new EventInfo2(event.getToolType(0), event.getPressure());
        }

        // 点击次数达到指定次数则开始检测
        if (index == SAMPLE_COUNT){
            // 所有点击间隔都不小于2秒才继续检测
            for (float f : times) {
                // One interval under 2000 ms anywhere in the buffer skips the whole analysis for
                // this run.
                if (f < 2000){
                    return;
                }
            }
            // 检测点击区域，是否在指定范围内
            boolean clusterDetect = isClustered(points);
            // 检测点击间隔，是否在误差范围内，相差100毫秒
            boolean intervalDetect = isTimeIntervalSteady(times);

            // Because || short-circuits, the pressure check runs only when the other two checks
            // are both false, so the preference can only be switched on in such runs.
            if((clusterDetect || intervalDetect || isPressureAbnormal(samples))){
                if (!suspended){
                    showExceptionPage();
                }
            }
        }
    }

    private void showExceptionPage() {
        String mUrl = PluginUtil.makePluginUrl(
                "pluginweb_pub_bookstore2", "ReadExceptionFragment");
        // The page is opened with request code 0 on whichever activity is current.
        PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), mUrl, null, 0, true, true );
    }

    /**
     * 判断每一点击间隔与平均间隔的偏移量
     * @return 返回true，则认为符合异常读
     */
    private boolean isTimeIntervalSteady(@NonNull float[] times) {
        // Passes only if every interval is within 100 ms of the mean; e.g. nineteen intervals of
        // 3000 and one of 3200 give a mean of 3010, and 3200 is 190 away, so the result is false.
        float totalCount = 0;
        for (int i = 0; i < times.length; i++) {
            totalCount += times[i];
        }
        float avg = totalCount / times.length;
        for (int i = 0; i < times.length; i++) {
            float offset = Math.abs(times[i] - avg);
            if (offset > MAX_DEVIATION){
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否为随意点击：所有采样的工具类型为0且压力保持不变，认为是随意点击。
     * 未开启压力检测时，若检测到压力变化则开启压力检测，本次返回false
     */
    private boolean isPressureAbnormal(@NonNull EventInfo2[] samples){
        // A sample with a tool type other than 0 ends the scan with isFingerTool false; otherwise
        // each pressure must equal the previous one exactly.
        boolean isFingerTool = true;
        boolean isPressureSteady = true;
        for (int i = 0; i < samples.length; i++) {
            int toolType = samples[i].toolType;
            isFingerTool = toolType == 0;
            if (!isFingerTool){
                break;
            }
            if (i == 0){
                continue;
            }
            float preSize = samples[i - 1].pressure;
            float curSize = samples[i].pressure;
            float pressSizeOffset = Math.abs(curSize - preSize);
            if (pressSizeOffset != 0){
                isPressureSteady = false;
                break;
            }
        }

        boolean pressureCheckSupport = TmpBookPrefs.getInstance().getBoolean(PRESSURE_CHECK_KEY, false);

        // Until the preference is set, the check never reports abnormal; seeing varied pressure
        // only enables it for later runs.
        if (!pressureCheckSupport){
            if (!isPressureSteady){
                TmpBookPrefs.getInstance().putBoolean(PRESSURE_CHECK_KEY, true);
            }
            return false;
        }

        // 工具类型均为0且压力恒定，认为是异常阅读
        if (isFingerTool && isPressureSteady){
            return true;
        }

        return false;
    }


    /**
     *  判断点击区域是否集中在30像素范围内
     * @return 返回true，则认为符合异常读
     */
    private boolean isClustered(@NonNull PointF[] points){
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        for (PointF p : points) {
            if (minX == 0 || minY == 0) {
                minX = p.x;
                minY = p.y;
            }
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // Diagonal of the bounding box of the points; e.g. x from 100 to 118 and y from 200 to 224
        // gives hypot(18, 24) = 30, which is not below 30, so the taps do not count as clustered.
        float clusterDistance = (float) Math.hypot(Math.abs(maxX - minX), Math.abs(maxY - minY));
        return clusterDistance < MAX_CLUSTER_DISTANCE;
    }

    public void onFirstTouch(MotionEvent curDown, MotionEvent curUp, float distanceX, float distanceY) {
        // 清除第二组点击的坐标收集数量
        secondIndex = 0;
        // The first tap only sets the baseline time, as does a repeat of the same down event, so
        // no interval is recorded for it.
        if (firstDownTime == 0 || firstDownTime == curDown.getDownTime()){
            firstDownTime = curDown.getDownTime();
            return;
        }
        // 收集第一组点击
        if (firstIndex < SAMPLE_COUNT) {
            // The counter stops at 20 and drops to 0 after the 20th sample, so the next tap writes
            // slot 0 again and analysis repeats every 20 taps.
            firstIndex ++;
        }
        recordAndCheck(curDown, points, times, samples,firstIndex,firstDownTime);
        // 如果第一组点击的采样达到指定数量，则重头收集
        if (firstIndex >= SAMPLE_COUNT){
            firstIndex = 0;
        }

        firstDownTime = curDown.getDownTime();
    }

    public void onSecondTouch(MotionEvent curDown){
        // 清除第一组点击的坐标收集数量
        firstIndex = 0;
        // Only a zero baseline is skipped here; a repeated down time is recorded.
        if (secondDownTime == 0){
            secondDownTime = curDown.getDownTime();
            return;
        }
        // 收集第二组点击
        if (secondIndex < SAMPLE_COUNT) {
            secondIndex ++;
        }
        recordAndCheck(curDown, points, times, samples, secondIndex,secondDownTime);
        if (secondIndex >= SAMPLE_COUNT){
            secondIndex = 0;
        }

        secondDownTime = curDown.getDownTime();
    }

    public void suspend(){
        suspended = true;
        // Zeroing both counters makes collection after resume start again from slot 0.
        firstIndex = 0;
        secondIndex = 0;
    }

    public void resume(){
        suspended = false;
    }


    public static class EventInfo2 {
        /**
         * 触摸工具类型
         */
        public int toolType;
        public float pressure;

        public EventInfo2(int toolType, float pressure) {
            this.toolType = toolType;
            this.pressure = pressure;
        }

        public void update(int toolType, float pressure) {
            this.toolType = toolType;
            this.pressure = pressure;
        }

        @Override
        public String toString() {
            return "EventInfo{" +
                    "toolType=" + toolType +
                    ", pressure=" + pressure +
                    '}';
        }
    }
}
