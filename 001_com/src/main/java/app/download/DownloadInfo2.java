/*
 * Holds the sizes, paths, status and progress of one download, plus static helpers that turn byte
 * counts into a ratio, a one-decimal percentage and a size label. The constructor decides whether
 * bytes already on disk count. With resume support it starts from the current file size; without
 * it, it deletes the file. DownloadTask keeps one instance, updates its sizes and status from HTTP
 * events, and reads progress or getProgress for display.
 */
package app.download;

import android.annotation.SuppressLint;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;

public class DownloadInfo2 implements Serializable {

    public static final long serialVersionUID = -7571718977005301947L;
    /** totalSize==0,正在计算中 */
    public int totalSize;
    /**
     * Bytes already in the temp file at the last resume or size update; received bytes are added
     * onto this base.
     */
    public int loadedSize;
    /**
     * Percentage from 0 to 99, rounded to one decimal, unlike getProgress, which returns a
     * fraction from 0 to 1.
     */
    public double progress;
    /** 本地最终路径 */
    public String filePath = "";
    /** 下载的网络路径 */
    public String url;
    /** 已下载的大小 */
    public int downloadedSize;
    /** 是否使用临时文件 */
    public boolean useTmpFile;
    /** 是否支持断点续传 */
    public boolean supportResume;
    public int status;
    // 下载的临时文件路径
    public String tmpFilePath;

    public DownloadInfo2(String filePath, String url, int tSize, boolean supportResume, boolean useTmpFile) {
        this.supportResume = supportResume;
        this.useTmpFile = useTmpFile;
        this.url = URL.appendURLParam(url);
        this.filePath = filePath;
        totalSize = tSize;
        status = DownloadTask.STATUS_STOP;

        // Only the local parameter changes, so this.filePath keeps the final path: "/d/a.epub"
        // gives tmpFilePath "/d/a.epub.tmp", or the same path when useTmpFile is false.
        if (useTmpFile) {
            filePath = toTmpPath(filePath);
        }
        tmpFilePath = filePath;
        if (supportResume) {
            // 支持断点续传才会记录上次文件大小
            loadedSize = (int) FILE.getSize(filePath);
            downloadedSize = loadedSize;
            progress = calcPercent(totalSize, loadedSize);
        } else {
            loadedSize = 0;
            progress = 0;
            downloadedSize = 0;
            FILE.delete(filePath);
        }
    }

    public static final float calcRatio(int totalSize, int loadedSize) {
        float ratio = 0;
        // An unknown total (0) yields 0; otherwise, for example, 250 of 1000 gives 0.25, and 1200
        // of 1000 is clamped to 1.0.
        if (totalSize != 0) {
            ratio = loadedSize / (float) totalSize;
        }

        try {
            ratio = Math.min(ratio, 1f);
        } catch (Exception e) {
            e.printStackTrace();
            ratio = 0;
        }
        return ratio;
    }

    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

    /** 计算百分比 */
    public static final double calcPercent(int totalSize, int loadedSize) {
        double d = 0;
        if (totalSize == 0) {
            d = 0f;
        } else {
            d = (loadedSize / (double) totalSize);
            // 最多显示99%
            if (d >= 0.99) {
                d = 0.99;
            }
            d *= 100;
        }
        try {
            // format 的时候可以四舍五入
            d = DownloadInfo2.DECIMAL_FORMAT.parse(DownloadInfo2.DECIMAL_FORMAT.format(d)).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            d = 0;
        }
        return d;
    }

    /** 按总大小选择G、M、K单位格式化 */
    @SuppressLint("DefaultLocale")
    public static final String formatSizes(int totalSize, int loadedSize) {
        String tmp = "";
        // The comparisons are strict, so a total of exactly 1048576 bytes falls to the K branch; a
        // total of 1536 with 512 loaded gives "0.5K/1.5K".
        if (totalSize / 1073741824.0 > 1) {
            String loaded = String.format("%.2f", loadedSize / 1073741824.0);
            String total = String.format("%.2f", totalSize / 1073741824.0);
            tmp = loaded + "G" + "/" + total + "G";
        } else {
            if (totalSize / 1048576.0 > 1) {
                String loaded = String.format("%.2f", loadedSize / 1048576.0);
                String total = String.format("%.2f", totalSize / 1048576.0);
                tmp = loaded + "M" + "/" + total + "M";
            } else {
                String loaded = String.format("%.1f", loadedSize / 1024.0);
                String total = String.format("%.1f", totalSize / 1024.0);
                tmp = loaded + "K" + "/" + total + "K";
            }
        }
        return tmp;
    }

    public double getProgress() {
        //根据不同状态，返回不同进度值
        if (status == DownloadTask.STATUS_FINISH) {
            return 1;
        }
        return calcRatio(totalSize, downloadedSize);
    }

    public static final String toTmpPath(String filePath) {
        return filePath + ".tmp";
    }

    /** 重置下载信息 */
    public void reset() {
        progress = 0;
        downloadedSize = 0;
        loadedSize = 0;
        status = DownloadTask.STATUS_STOP;
        totalSize = 0;
        try {
            // Removes both the final file and the temp file; when they share a path, the second
            // delete simply finds nothing.
            File newFile = new File(filePath);
            File tmpFile = new File(tmpFilePath);
            newFile.delete();
            tmpFile.delete();
        } catch (Exception e) {
        }
    }

}
