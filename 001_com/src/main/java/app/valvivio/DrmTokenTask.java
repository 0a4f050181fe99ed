/*
 * Obtains the DRM token for one chapter or for a whole book, optionally after first downloading
 * the chapter file, and caches it on disk. The DownloadInfo constructor may set up an
 * EpubDownloadTask whose callback continues into requestToken; otherwise execute calls
 * requestToken directly. requestToken builds the parameters, which also reads any cached message
 * type and vip code, sends the request and passes a success body to checkParsedResponse, which
 * writes the cache through writeDrmFile. The static getDrmToken reads that cache back as bytes,
 * and LOCKS supplies one monitor per book-chapter pair, shared by readers and writers here and in
 * DrmPackTokenTask.
 */
package app.valvivio;

import androidx.collection.ArrayMap;

import account.AccountTaskBase;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.io.File;
import java.util.Map;

import drm.path.DrmPaths;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.util.StringUtil;

import callback.CallbackTask;
import callback.DownloadCallback;

public class DrmTokenTask extends ValviVioTask {

    public int bookId;
    public int chapterId;
    /**
     * When false, a chapter task whose token file already exists succeeds without using a network
     * result. Only the first constructor sets it, to true, so tasks built from DownloadInfo keep
     * the default false.
     */
    public boolean needsRefresh;
    /**
     * Decides whether buildParams sends the message type and vip code from the existing cache
     * file; false sends type 0 and no vipCode.
     */
    public boolean useCache;
    public EpubDownloadTask chapterDownloadTask;
    public HttpRequest3 httpRequest;

    public String errorMessage;
    /**
     * Holds the server code from the last response, -9527 after a failed HTTP event, or -1 after
     * cancel. finish reports it through DrmResultInfo.
     */
    public int resultCode;
    public static final String TOKEN_KEY = "token";
    public final String msgTypeKey = "msgtype";
    public final String vipCodeKey = "vipCode";
    public final String bookIdKey = "bookId";
    public final String devIdKey = "devId";
    public final String userNameKey = "usrName";
    public final String chapterIdKey = "chapterId";
    public final String typeKey = "type";
    public final String fidKey = "fid";
    public final String vipCodeParamKey = "vipCode";

    public int msgType;
    public String vipCode;
    /**
     * Filled from the response's status field only when code is non-zero.
     */
    public int status;
    /**
     * Maps "bookId_chapterId" to a monitor object. getLock creates entries on demand and
     * clearLocks drops them; every access to the map itself is synchronized on the map.
     */
    public static ArrayMap<String, Object> LOCKS = new ArrayMap<String, Object>();

    public DrmTokenTask(int bookId, int chapterId, boolean useCache) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.useCache = useCache;
        needsRefresh = true;
        AccountTaskBase.onLoginSucceeded();
    }

    /**
     * A download task is prepared only when the chapter file is absent and the book id, URL and
     * path are all usable. In every other case chapterDownloadTask stays null and execute goes
     * straight to requestToken.
     */
    public DrmTokenTask(DownloadInfo downloadBookInfo) {
        bookId = downloadBookInfo.bookId;
        chapterId = downloadBookInfo.chapterId;
        chapPathName = PATH.getValviVioChapPathName(bookId, chapterId);
        if (!FILE.isExist(chapPathName)) {
            if (bookId > 0
                    && !StringUtil.isEmpty(downloadBookInfo.downloadUrl)
                    && !StringUtil.isEmpty(chapPathName)) {
                chapterDownloadTask = new EpubDownloadTask(bookId, downloadBookInfo.downloadUrl, chapPathName, true, "epub");
                chapterDownloadTask.setCallback(new DownloadCallback() {
                    @Override
                    public void update(CallbackTask callbackTask, boolean success, Object error) {
                        if (success) {
                            // After a successful download the app is notified with the chapter id,
                            // and skipDrm then decides whether a token request follows or the task
                            // succeeds at once.
                            APP.sendMessage(90074, Integer.valueOf(chapterId));
                            if (!downloadBookInfo.skipDrm) {
                                requestToken();
                            } else {
                                succeed();
                            }
                        } else {
                            failWith(error);
                        }
                    }
                });
            } else {
                LOG.D("DrmTokenTask", "mBookId:" + bookId + " downloadUrl:" + downloadBookInfo.downloadUrl + " chapPathName:" + chapPathName);
            }
        }
    }

    private void ensureDirectory(String chapPathName) {
        // Strips the file name so that the parent folder exists before the cache file is written.
        // A path without a separator makes substring throw, and writeDrmFile's catch handles that.
        String fullPathName = chapPathName.substring(0, chapPathName.lastIndexOf(File.separator));
        FILE.createDir(fullPathName);
    }

    private void requestToken() {
        // The network is skipped when an existing chapter token file is acceptable; book-level
        // tasks and refresh requests always go to the server.
        if (isChapterTask() && !needsRefresh) {
            String fullPathName = DrmPaths.getEpubNextPath(bookId, chapterId);
            if (FILE.isExist(fullPathName)) {
                succeed();
                return;
            }
        }
        // The chapter endpoint is chosen whenever chapterId is not the -9527 marker.
        String url = isChapterTask() ? URL.URL_DRM_CHAP_TOKEN_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD;
        Map<String, String> params = buildParams();
        httpRequest = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int msgType, Object result) {
                switch (msgType) {
                    case 0://失败
                        LOG.E("DRM", null == result ? "" : (String) result);
                        // Here -9527 marks an HTTP-level failure, as opposed to a code returned by
                        // the server.
                        resultCode = -9527;
                        errorMessage = null == result ? null : (String) result;
                        finish();
                        break;
                    case 5://成功
                        // Checked again after the response because another task may have written
                        // the file while this request was in flight; in that case the response is
                        // ignored.
                        if (isChapterTask() && !needsRefresh) {
                            String fullPathName = DrmPaths.getEpubNextPath(bookId, chapterId);
                            if (FILE.isExist(fullPathName)) {
                                succeed();
                                return;
                            }
                        }
                        if (checkParsedResponse((String) result)) {
                            succeed();
                        } else {
                            finish();
                        }
                        break;
                }
            }
        });
        url = URL.appendURLParamNoSign(url);
        httpRequest.sendRequest(url, params);
    }

    private void loadCachedMsgType() {
        // The defaults are reset on every call, so a missing, unreadable or disabled cache sends
        // type 0 and leaves out vipCode.
        msgType = 0;
        vipCode = "";

        if (!useCache) {
            return;
        }

        String path;
        if (isChapterTask()) {
            path = DrmPaths.getEpubNextPath(bookId, chapterId);
        } else {
            path = DrmPaths.getNextFilePath(bookId);
        }

        if (FILE.isExist(path)) {
            String json = FILE.read(path);
            try {
                // Reads msgtype and vipCode from the JSON layout that writeDrmFile produces; a
                // malformed file is only logged and the defaults already set remain.
                JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
                msgType = jo.optInt(msgTypeKey);
                vipCode = jo.optString(vipCodeKey);
            } catch (Exception e) {
                LOG.E("DRM", "getDrmMsgTypeAndVipCode");
            }
        }
    }

    /**
     * Returns the decoded token bytes for a chapter, or null when neither cache form yields one.
     * The Base64 token in the JSON file is tried first; if it is absent, empty or unparsable, the
     * raw byte file at the zyesn path is read instead. All file access happens under the chapter
     * lock, so it cannot overlap a write by either task class. When log is non-null, the call's
     * time, ids, token text and any error are appended to it.
     */
    public static byte[] getDrmToken(int bookId, int chapterId, StringBuilder log) {
        byte[] byteToken = null;
        if (null != log) {
            long time = System.currentTimeMillis();
            log.append("getDrmToken");
            log.append(",time=");
            log.append(Util.getTimeFormatStr(time, "yyyyMMdd HH:mm:ss SSS"));
            log.append(",bookId=");
            log.append(bookId);
            log.append(",chapterId=");
            log.append(chapterId);
        }
        // A null lock (book id not positive or chapter id negative) skips every read, so the
        // method returns null.
        Object lock = getLock(bookId, chapterId);
        if (lock != null) {
            synchronized (lock) {
                String fullPathName = DrmPaths.getEpubNextPath(bookId, chapterId);
                if (FILE.isExist(fullPathName)) {
                    String json = FILE.read(fullPathName);
                    try {
                        JSONObject jSONObject = (JSONObject) new JSONTokener(json).nextValue();
                        String token = jSONObject.optString(TOKEN_KEY);
                        if (null != log) {
                            log.append(",drmExpandToken=");
                            log.append(token);
                        }
                        if (!StringUtil.isEmpty(token)) {
                            byteToken = BASE64.decode(token);
                        }
                    } catch (Exception e) {
                        if (null != log) {
                            log.append(",Exception=");
                            log.append(e.getMessage());
                            log.append(", drm=");
                            // Only the first 2000 characters of the file are logged, which keeps
                            // the trace bounded.
                            log.append(json.length() > 2000 ? json.substring(0, 2000) : json);
                        }
                    }
                }
                if (byteToken == null) {
                    if (null != log) {
                        log.append(",byteToken == null");
                    }
                    String newFullPathName = DrmPaths.getEpubZyesnPath(bookId, chapterId);
                    if (FILE.isExist(newFullPathName)) {
                        byteToken = FILE.readToByte(newFullPathName);
                        if (null != log) {
                            log.append(",drmToken=");
                            log.append(BASE64.encode(byteToken));
                        }
                    }
                }
            }
        }
        return byteToken;
    }

    /**
     * chapterId is sent only for chapter tasks. putSignature runs before the type, fid and vipCode
     * entries exist. loadCachedMsgType must run here because it sets the msgType and vipCode that
     * are read right after it.
     */
    private final Map<String, String> buildParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(bookIdKey, String.valueOf(bookId));
        if (isChapterTask()) {
            params.put(chapterIdKey, String.valueOf(chapterId));
        }
        params.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        params.put(userNameKey, Account.getInstance().getUserName());

        AccountTaskBase.putSignature(params);
        loadCachedMsgType();
        params.put(typeKey, String.valueOf(msgType));
        params.put(fidKey, String.valueOf(71));
        if (!StringUtil.isEmpty(vipCode)) {
            params.put(vipCodeParamKey, vipCode);
        }
        return params;
    }

    /**
     * Returns the shared monitor for a book-chapter pair and creates it on first use; e.g. book
     * 12, chapter 3 uses key "12_3", and every later call with the same ids gets the same object.
     * Returns null for a book id of 0 or less or a negative chapter id, which includes the -9527
     * whole-book marker.
     */
    public static Object getLock(int bookId, int chapterId) {
        if (bookId <= 0 || chapterId < 0) {
            return null;
        }
        String key = String.valueOf(bookId) + "_" + String.valueOf(chapterId);
        Object lock = null;
        synchronized (LOCKS) {
            lock = LOCKS.get(key);
            if (lock == null) {
                lock = new Object();
                LOCKS.put(key, lock);
            }
        }
        return lock;
    }

    /**
     * After the clear, getLock creates fresh monitors, and these do not synchronize with code
     * still holding a monitor obtained before the clear.
     */
    public static void clearLocks() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    // -9527 表示不针对单个章节
    private boolean isChapterTask() {
        return -9527 != chapterId;
    }

    /**
     * Returns true only when the server code is 0, a non-empty token is found and writeDrmFile
     * reports success. Every failing path leaves a reason in errorMessage, and a non-zero code
     * also records status and msg.
     */
    private boolean checkParsedResponse(String json) {
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            resultCode = jsonObject.optInt("code");
            if (0 == resultCode) {
                JSONObject body = jsonObject.optJSONObject("body");
                String token = "";
                // These locals shadow the fields, so the msgType later passed to DrmResultInfo is
                // the value set by loadCachedMsgType, not the one in this response.
                int msgType = 0;
                String vipCode = "";
                boolean fileWritten = false;
                if (isChapterTask()) {
                    // A chapter response nests its data under a key, and only the first key is
                    // read; each keys() call starts a fresh iterator.
                    if (body.keys() != null && body.keys().hasNext()) {
                        JSONObject bodyBody = (JSONObject) body.opt((String) body.keys().next());
                        token = bodyBody.optString("token");
                        msgType = bodyBody.optInt("type");
                        vipCode = bodyBody.optString("vipCode");
                    }
                } else {
                    // In a book response the token sits directly in body, while type and vipCode
                    // are read from the top level.
                    token = body.optString("token");
                    msgType = jsonObject.optInt("type");
                    vipCode = jsonObject.optString("vipCode");
                }
                if (StringUtil.isEmpty(token)) {
                    errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
                } else {
                    fileWritten = writeDrmFile(token, msgType, vipCode);
                    if (!fileWritten) {
                        errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + Util.testWriteFile() + " ; token=" + token + " ; mErrorMessage=" + errorMessage;
                    }
                }
                success = fileWritten;
            } else {
                status = jsonObject.optInt("status");
                errorMessage = jsonObject.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = ("on parseDRMTokenType catch::" + e.getMessage() + " ; json=" + json);
            // Capped at 1000 characters because the message embeds the whole response body.
            if (errorMessage.length() > 1000) {
                errorMessage = errorMessage.substring(0, 1000);
            }
            success = false;
        }
        return success;
    }

    /**
     * For chapter tasks only the JSON cache is written, under the chapter lock, and the write
     * error is captured. For book tasks the JSON cache is written without a check, then the
     * decoded token bytes go to the book's zyesn path, and only that second write decides the
     * result. An empty error string means success; any exception is passed to the crash handler
     * and returns false.
     */
    private boolean writeDrmFile(String token, int msgType, String vipCode) {
        try {
            String errorCode = "";
            String zyesnPath;
            if (isChapterTask()) {
                zyesnPath = "";
            } else {
                zyesnPath = DrmPaths.getZyesnPath(bookId);
            }
            JSONObject cacheObj = new JSONObject();
            cacheObj.putOpt(TOKEN_KEY, token);
            cacheObj.putOpt(msgTypeKey, msgType);
            cacheObj.putOpt(vipCodeKey, vipCode);

            String cachePath = null;
            if (isChapterTask()) {
                cachePath = DrmPaths.getEpubNextPath(bookId, chapterId);
            } else {
                cachePath = DrmPaths.getNextFilePath(bookId);
            }
            if (isChapterTask()) {
                ensureDirectory(cachePath);
                Object lock = getLock(bookId, chapterId);
                if (null != lock) {
                    synchronized (lock) {
                        errorCode = FILE.writeFileReturnError(cacheObj.toString().getBytes(), cachePath);
                    }
                }
            } else {
                FILE.writeFile(cacheObj.toString().getBytes(), cachePath);
                errorCode = FILE.writeFileReturnError(BASE64.decode(token), zyesnPath);
            }
            if (StringUtil.isEmpty(errorCode)) {
                return true;
            } else {
                errorMessage = ("writeFileReturnError=" + errorCode);
                return false;
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            e.printStackTrace();
            LOG.E("DRM", "writeDrmFile");
            errorMessage = ("writeDrmFile=" + e.getMessage());
            return false;
        }
    }

    @Override
    public void cancel() {
        // When a request exists, cancelling also finishes the task as a failure with code -1.
        // Without a request, only the base cancel and the download cancel run.
        super.cancel();
        if (chapterDownloadTask != null) {
            chapterDownloadTask.cancel();
        }
        if (httpRequest != null) {
            httpRequest.cancel();
            resultCode = -1;
            errorMessage = "取消网络请求";
            finish();
            httpRequest = null;
        }
    }

    @Override
    public void execute() {
        super.execute();
        if (Device.getNetType() == -1) {
            // Unlike the pack task, the no-network case fails with a reason object instead of a
            // DrmResultInfo.
            failWith("HTTP.NET_TYPE_INVALID");
            return;
        }
        if (null != chapterDownloadTask) {
            chapterDownloadTask.execute();
        } else {
            requestToken();
        }
    }

    public String chapPathName;

    @Override
    public String getTaskKey() {
        return "DrmTokenTask_" + bookId + "_" + chapterId;
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    @Override
    public void finish() {
        // Every finish is reported as unsuccessful and carries the code, message, ids, message
        // type and status, so the caller can tell why it ended.
        stop();
        DrmResultInfo result = new DrmResultInfo(resultCode, errorMessage, bookId, chapterId, msgType, status);
        finish(false, result);
    }

    @Override
    public void pause() {
        // Also forwarded to the download task when one exists; resume below does the same.
        super.pause();
        if (null != chapterDownloadTask) {
            chapterDownloadTask.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (null != chapterDownloadTask) {
            chapterDownloadTask.resume();
        }
    }
}
