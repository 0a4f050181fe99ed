/*
 * Runs one HTTP download into a temp file and resumes it with a Range header from the bytes
 * already on disk. It reports error, progress, finish, pause and cancel to registered listeners.
 * init builds the DownloadInfo2, and start or reStart create a fresh HttpRequest2 whose event
 * listener updates sizes, validates the file, renames it to its final path and notifies listeners.
 * With CDN switching enabled, request errors go to RetryCallback, and a failed file check goes to
 * a backup-URL lookup in ConfigManager. Either way, applyChannelChange restarts the download on
 * the backup URL and counts the switch in status. It also gathers the failure details in
 * channelInfo, which is reported when the download finally succeeds or fails.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import net.jalvovia.ErrorHandler;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.jalvovia.RecvStatusData;

import netmonitor.NetworkErrorUploader;

import config.ConfigManager;

import app.util.NetworkTools;
import app.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DownloadTask implements Serializable {

    /** 下载错误 ****/
    public static final int STATUS_ERROR = -1;
    /** 下载开始之前 ****/
    public static final int STATUS_START = -2;
    /** 停止下载 */
    public static final int STATUS_STOP = 0;
    /** 运行中 */
    public static final int STATUS_RUN = 1;
    /** 暂停 */
    public static final int STATUS_PAUSE = 2;
    /** 等待下载 */
    public static final int STATUS_WAIT = 3;
    /** 下载完成 ****/
    public static final int STATUS_FINISH = 4;
    /**
     * 下载后处理中
     */
    public static final int STATUS_PROCESS = 5;
    /** 已经安装 ***/
    public static final int STATUS_INSTALLED = 6;
    /** 强制更新 ***/
    public static final int STATUS_UPDATE = 7;
    /** 计费加载中  ***/
    public static final int STATUS_LOADING_FEE = 8;
    public static final long serialVersionUID = -118624299459668687L;
    /** 最大重试次数 */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Must be set by one of the init overloads before start, reStart, pause, waiting or setURL,
     * which all dereference it.
     */
    public DownloadInfo2 mDownloadInfo;
    /**
     * Replaced by every prepareHttpChannel call, which cancels the previous request first.
     */
    public HttpRequest2 httpChannel;
    /**
     * Volatile because HTTP callbacks and the main-thread switch read it; it makes error events
     * and backup switches stop once cancel has been called.
     */
    public volatile boolean canceled;//是否主动标识停止
    public int requestCount;
    /**
     * Reset to 0 by start and raised by one after each backup switch; it is passed to getBackupUrl
     * and compared with MAX_RETRY_COUNT, and it is separate from mDownloadInfo.status.
     */
    public volatile int status;//已切换备用链接的次数
    /**
     * Created lazily as a CopyOnWriteArrayList, so the notify loops can iterate while listeners
     * are added or removed.
     */
    public List<DownloadListener> listeners;
    /**
     * Applied only when a new channel is built, so set it before start.
     */
    public int recvBufSize = 0;
    public String errorMsg;
    public HashMap<String, Object> paramsMap = new HashMap();
    public int priority;
    /**
     * When true, the channel gets no internal retries, errors go to RetryCallback, and completed
     * files are checked with isFileValid.
     */
    public boolean switchCdnEnabled;
    /**
     * Filled from the first failing request's URL and then kept, so every backup lookup starts
     * from that same URL until start clears it.
     */
    public String currentCdnUrl;
    public String fileType;
    /**
     * Maps each backup URL to the URL it replaced, so applyChannelChange can record the original
     * failing URL.
     */
    public HashMap<String, String> domainMap = new HashMap<String, String>();
    /**
     * Backup switches are posted here so the new request is started on the main looper thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first backup switch; start clears it so each run reports its own history.
     */
    public ChannelInfo channelInfo;

    public static class ChannelInfo {
        /**
         * 直接出错的url
         */
        public String url;
        /**
         * 直接出错的错误记录
         */
        public String exception;
        /**
         * 直接出错的url对应的域名
         */
        public String domain;
        /**
         * 备选域名
         */
        public String backupDomains;
        /**
         * 备用域名出错记录
         */
        public StringBuilder backupExceptions;
        /**
         * 当前下载是否成功 0:失败; 1:成功
         */
        public int fixed;
        /**
         * 本地ip
         */
        public String ip;

        /**
         * A null backupExceptions is sent as an empty string; any JSON or upload exception is
         * printed and dropped.
         */
        public void report() {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("url", url);
                jObject.put("exception", exception);
                jObject.put("domain", domain);
                jObject.put("backup_domains", backupDomains);
                jObject.put("backup_exceptions", backupExceptions == null ? "" : backupExceptions.toString());
                jObject.put("fixed", fixed);

                NetworkErrorUploader.getInstance().upload(jObject, "ireader.client.channel_change");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reuses an existing DownloadInfo2 as is, with its paths and sizes, and only resets
     * requestCount.
     */
    public void init(DownloadInfo2 downloadInfo) {
        requestCount = 0;
        mDownloadInfo = downloadInfo;
    }

    /**
     * 初始化下载任务，默认支持断点续传
     *
     * @param useTmpFile 是否使用临时文件
     */
    public void init(String url, String filePath, int priority, boolean useTmpFile) {
        // Resuming defaults to on, so DownloadInfo2 keeps any partial file instead of deleting it.
        init(url, filePath, priority, useTmpFile, true);
    }

    /**
     * 初始化下载任务
     *
     * @param useTmpFile 是否使用临时文件
     */
    public void init(String url, String filePath, int priority, boolean useTmpFile, boolean supportResume) {
        this.priority = priority;
        requestCount = 0;
        mDownloadInfo = new DownloadInfo2(filePath, url, priority, supportResume, useTmpFile);
    }

    /**
     * Returns true for every path here, so the backup switch after a completed download only
     * happens when a subclass overrides this check.
     */
    public boolean isFileValid(String path) {
        //检测文件有效性
        return true;
    }

    public void finish() {
        //下载文件下完成后操作回调，如解压，加密等
    }

    public void save() {
    }

    public void setDownloadStatus(int s) {
        if (mDownloadInfo != null) {
            mDownloadInfo.status = s;
        }
    }

    public void addDownloadListener(DownloadListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<DownloadListener>();
        }

        // Uses equals, so adding the same listener twice leaves one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        if (listeners == null) return;
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setURL(String url) {
        mDownloadInfo.url = url;
    }


    /**
     * Hook that runs once, when the receive event first supplies the total size.
     */
    public void onDownloadBegin() {

    }

    /**
     * 将一个等待任务开始下载
     */
    public void start() {
        // Clears the cancel flag, the switch counter, the channel history and the fixed CDN URL
        // before the new channel is built, so no earlier run affects this one.
        mDownloadInfo.url = URL.appendURLParam(mDownloadInfo.url);
        canceled = false;
        status = STATUS_STOP;
        channelInfo = null;
        currentCdnUrl = null;
        // Passing true enables the file check on completion, which is skipped for channels created
        // by a backup switch.
        prepareHttpChannel(true);

        mDownloadInfo.status = STATUS_RUN;
        mDownloadInfo.loadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        // Asks only for the missing tail: a 4096-byte temp file gives "bytes=4096-", and a deleted
        // one gives "bytes=0-".
        String range = "bytes=" + mDownloadInfo.loadedSize + "-";

        HttpRequest httpChannel = this.httpChannel;
        if (httpChannel == null) {
            errorMsg = "mHttpChannel == null";
            notifyError();
            return;
        }

        // Without switching, errors are left to the channel's own retries and the error event.
        if (switchCdnEnabled) {
            this.httpChannel.setErrorHandler(new RetryCallback());
        }
        httpChannel.addHeader("Range", range);
        httpChannel.downloadAndKeep(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
    }

    /**
     * 替换之前无法使用的domain
     */
    private void applyChannelChange(String backupDomain, String exception) {
        // Also reached from the main-looper post, so it rechecks the flag to drop a switch that
        // arrived after cancel.
        if (canceled) return;

        // Passing false skips the file check when this backup download completes.
        prepareHttpChannel(false);
        this.httpChannel.setErrorHandler(new RetryCallback());

        mDownloadInfo.status = STATUS_RUN;
        mDownloadInfo.loadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        String range = "bytes=" + mDownloadInfo.loadedSize + "-";
        httpChannel.addHeader("Range", range);

        httpChannel.downloadAndKeep(backupDomain, mDownloadInfo.tmpFilePath);

        // The first switch records the original failing URL, its domain, the exception and the
        // local IP; later switches append their exception and backup domain, such as "d1,d2".
        if (channelInfo == null) {
            channelInfo = new ChannelInfo();
            channelInfo.url = domainMap.get(backupDomain);
            channelInfo.exception = exception;
            channelInfo.domain = ConfigManager.getInstance().getDomain(channelInfo.url);
            channelInfo.ip = NetworkTools.getLocalIp();
            channelInfo.backupDomains = ConfigManager.getInstance().getDomain(backupDomain);
        } else {
            if (null == channelInfo.backupExceptions) {
                channelInfo.backupExceptions = new StringBuilder(exception);
            } else {
                channelInfo.backupExceptions.append("," + exception);
            }
            channelInfo.backupDomains += "," + ConfigManager.getInstance().getDomain(backupDomain);
        }
        // Counted after the request starts; the finish path allows a switch only while this is
        // below MAX_RETRY_COUNT.
        status++;
    }

    /**
     * 将一个运行任务暂停
     */
    public void pause() {
        // Unlike waiting, this also tells listeners through onPause.
        mDownloadInfo.status = STATUS_PAUSE;
        requestCount = 0;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    /**
     * 任务等待
     */
    public void waiting() {
        mDownloadInfo.status = STATUS_WAIT;
        requestCount = 0;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
    }

    /**
     * 将一个任务停止下载并删除临时文件
     */
    public void cancel() {
        // Set before cancelling the channel so the error event it may raise is ignored.
        canceled = true;
        if (mDownloadInfo != null) {
            mDownloadInfo.status = STATUS_STOP;
        }
        if (httpChannel != null) {
            try {
                httpChannel.cancel();
                // Exceptions from cancelling or deleting are swallowed so listeners still get
                // onCancel.
                httpChannel.deleteDownloadFile();
            } catch (Exception e) {
            }
        }
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onCancel();
            }
        }
    }

    /**
     * Stops and deletes like cancel but leaves the status unchanged and notifies no listener.
     */
    public void cancelDownload() {
        canceled = true;
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel.deleteDownloadFile();
        }
    }

    /**
     * Unlike start, keeps the cancel flag, the switch counter, channelInfo and the URL as they
     * are.
     */
    public void reStart() {
        prepareHttpChannel(true);
        if (switchCdnEnabled) {
            httpChannel.setErrorHandler(new RetryCallback());
        }
        mDownloadInfo.status = STATUS_RUN;
        mDownloadInfo.loadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        String range = "bytes=" + mDownloadInfo.loadedSize + "-";

        httpChannel.addHeader("Range", range);
        httpChannel.downloadAndKeep(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
    }

    private void prepareHttpChannel(boolean needChecksum) {
        // Without resume support the temp file is deleted, so the Range header computed next
        // always starts at byte 0.
        if (mDownloadInfo!=null && !mDownloadInfo.supportResume) {
            FILE.delete(mDownloadInfo.tmpFilePath);
        }
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel = null;
        }
        errorMsg = "";
        httpChannel = new HttpRequest2();
        httpChannel.setBufferSize(recvBufSize);

        // With switching on, failures go straight to RetryCallback instead of being retried on the
        // same URL.
        httpChannel.setMaxRetry(switchCdnEnabled ? 0 : MAX_RETRY_COUNT);

        if (getHeaders() != null) httpChannel.addHeaders(getHeaders());

        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest theRequest, int event, Object data) {
                switch (event) {
                    case 0: // 出错
                        if (canceled) {
                            return;
                        }

                        errorMsg = "EVENT_ON_ERROR=" + (data == null ? "" : data.toString());
                        notifyError();
                        break;
                    case 7: // 文件下载完成
                        // A completion with no temp file on disk is reported as an error instead
                        // of a finish.
                        if (!FILE.isExist(mDownloadInfo.tmpFilePath)) {
                            errorMsg = "EVENT_ON_FINISH_FILE,isExist=false,mTmpFilePath=" + mDownloadInfo.tmpFilePath;
                            notifyError();
                            return;
                        }
                        boolean check = true;
                        // Runs only for a channel built by start or reStart with switching
                        // enabled.
                        if (needChecksum && switchCdnEnabled) {
                            if (TextUtils.isEmpty(currentCdnUrl)) {
                                currentCdnUrl = TextUtils.isEmpty(theRequest.getUrl()) ? mDownloadInfo.url : theRequest.getUrl(); // 记录当前的url
                            }
                            String errorUrl = currentCdnUrl;
                            check = isFileValid(mDownloadInfo.tmpFilePath); // 校验文件
                            if (!check) { // check失败
                                String backup_url = ConfigManager.getInstance().getBackupUrl(errorUrl, getFileType(), status); // 先获取是否有备用链接
                                // Only switch counts 0, 1 and 2 allow a switch here, so this path
                                // gives up at 3.
                                if (!StringUtil.isEmpty(backup_url) && status < MAX_RETRY_COUNT && !canceled) {
                                    FILE.delete(mDownloadInfo.tmpFilePath);
                                    domainMap.put(backup_url, currentCdnUrl); // 记录备用链接
                                    applyChannelChange(backup_url, "com.torbedor.CRCError"); // 将指向下载链接替换成备用链接
                                    return;
                                } else {
                                    if (channelInfo != null) {
                                        channelInfo.fixed = 0;
                                        channelInfo.report();
                                    }
                                    FILE.delete(mDownloadInfo.tmpFilePath);
                                    errorMsg = "EVENT_ON_FINISH_FILE,check=false,mTmpFilePath=" + mDownloadInfo.tmpFilePath;
                                    notifyError();
                                    return;
                                }
                            }
                        }
                        // A success after one or more switches is reported with fixed=1 and
                        // without the accumulated backup exceptions.
                        if (channelInfo != null && check) { // 下载成功需要上传记录
                            channelInfo.fixed = 1;
                            channelInfo.backupExceptions = null; // 清空上次记录的异常，防止异常重复叠加
                            channelInfo.report();
                        }
                        // The rename is needed only when a temp file was used; if it fails, the
                        // temp file is deleted and the error path is taken.
                        if (!mDownloadInfo.tmpFilePath.equals(mDownloadInfo.filePath)) {
                            boolean rename = FILE.rename(mDownloadInfo.tmpFilePath, mDownloadInfo.filePath);
                            if (!rename) {
                                FILE.deleteFileSafe(mDownloadInfo.tmpFilePath);
                                errorMsg = "EVENT_ON_FINISH_FILE,rename=false,filePathName=" + mDownloadInfo.filePath;
                                notifyError();
                                return;
                            }
                        }
                        notifyFinish();
                        break;

                    case 4: // 接收数据状态
                        RecvStatusData status = (RecvStatusData) data;
                        if (mDownloadInfo.totalSize == 0) {
                            // A total of 0 means unknown, so the remaining length plus bytes on
                            // disk fills it: 4096 on disk with 10000 remaining gives 14096.
                            mDownloadInfo.totalSize = status.totalLength + mDownloadInfo.loadedSize;
                            onDownloadBegin();
                        }
                        // Tracks live progress without touching loadedSize, which stays the base
                        // for this request.
                        mDownloadInfo.downloadedSize = mDownloadInfo.loadedSize + status.bytesReceived;
                        break;

                    case 8: //updateSize
                        // Rereads the real file size, so progress follows what is on disk, capped
                        // at 99 percent until finish.
                        mDownloadInfo.loadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
                        mDownloadInfo.progress = DownloadInfo2.calcPercent(mDownloadInfo.totalSize, mDownloadInfo.loadedSize);
                        notifyProgress();
                        break;

                }
            }
        });
    }

    /**
     * 获取HTTP请求中的头信息
     */
    public Map<String, String> getHeaders() {
        // Returns null here, so no extra headers are added unless a subclass overrides it.
        return null;
    }

    /**
     * 下载进度回调
     */
    public void notifyProgress() {
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onProgress(mDownloadInfo);
            }
        }
    }

    /**
     * 通知任务下载完成
     */
    public void notifyFinish() {
        // Setting FINISH makes getProgress return 1 for listeners that read it in onFinish.
        mDownloadInfo.status = STATUS_FINISH;
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onFinish();
            }
        }
    }

    /**
     * 通知任务下载错误
     */
    public void notifyError() {
        // Errors leave the task paused rather than stopped, so start can resume it from the temp
        // file.
        mDownloadInfo.status = STATUS_PAUSE;
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onError(errorMsg);
            }
        }
    }

    public interface DownloadListener {

        void onError(String message);

        void onCancel();

        void onFinish();

        void onPause();

        void onProgress(DownloadInfo2 mDownloadInfo);
    }

    public class RetryCallback implements ErrorHandler {
        @Override
        public boolean handleError(HttpRequest r, final Throwable error) {
            // Gives up when canceled, when no backup link exists, or when the switch count is above
            // 3, which allows up to four switches on this path. Otherwise it schedules the switch
            // and returns true.
            if (canceled) {
                return false;
            }
            if (TextUtils.isEmpty(currentCdnUrl)) {
                currentCdnUrl = r.getUrl();
            }
            String errUrl = currentCdnUrl;
            final String backupUrl = ConfigManager.getInstance()
                    .getBackupUrl(errUrl, getFileType(), status);
            // Records the mapping before the empty check, so an empty lookup result is stored too.
            domainMap.put(backupUrl, currentCdnUrl);
            if (StringUtil.isEmpty(backupUrl) || status > MAX_RETRY_COUNT || canceled) {
                if (channelInfo != null) {
                    channelInfo.fixed = 0;
                    channelInfo.report();
                }
                return false;
            }
            // The switch runs later on the main thread, after this handler has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null error is recorded as a single space.
                    applyChannelChange(backupUrl, error != null ? error.toString() : " ");
                }
            });
            return true;
        }

    }

    /**
     * Read when the channel is built, so call this before start.
     */
    public void enableSwitchCdn(boolean switchCdnEnabled) {
        this.switchCdnEnabled = switchCdnEnabled;
    }

    public String getFileType() {
        // A null type is passed to the backup lookup as an empty string.
        return fileType == null ? "" : fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Object getParamByKey(String key) {
        if (null == paramsMap) return null;
        return paramsMap.get(key);
    }

    public void setParamsMap(HashMap<String, Object> params) {
        if (null == params) return;
        // Merges into the existing map, so duplicate keys take the new value and a null map
        // changes nothing.
        for (String name : params.keySet()) {
            Object value = params.get(name);
            paramsMap.put(name, value);
        }
    }

    public void setRecvBufSize(int recvBufSize) {
        // Takes effect only on the next channel prepareHttpChannel builds.
        this.recvBufSize = recvBufSize;
    }


}
