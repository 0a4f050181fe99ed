/*
 * Fetches DRM tokens for several chapters of one book in a single HTTP request and stores each one
 * as a small JSON cache file per chapter. execute checks for a network, builds the signed
 * parameter map and sends the request. The listener passes a success body to parseDrmPackToken,
 * which creates the target folder once and calls writeDrmFile for every chapter entry in the body.
 * Each file write holds the per-chapter lock from DrmTokenTask.getLock, the same lock DrmTokenTask
 * uses when reading or writing that chapter's file, so packed and single-chapter writes do not
 * interleave.
 */
package app.valvivio;

import androidx.collection.ArrayMap;

import account.AccountTaskBase;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import drm.path.DrmPaths;

import org.json.JSONObject;

public final class DrmPackTokenTask extends ValviVioTask {

    public HttpRequest3 httpRequest;

    public final String tokenKey = "token";
    public final String msgTypeKey = "msgtype";
    public final String vipCodeKey = "vipCode";
    public final String bookIdKey = "bookId";
    public final String devIdKey = "devId";
    public final String userNameKey = "usrName";
    public final String chapterIdsKey = "chapterIds";
    public final String fidKey = "fid";

    public int bookId;
    /**
     * Sent unchanged as the chapterIds parameter and used in the task key.
     */
    public String chapterIds;

    public DrmPackTokenTask(int bookId, String chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
    }

    /**
     * 确保路径文件夹
     */
    private void ensureDirectory() {
        // Chapter 0's token path is used only to find the directory shared by this book's chapter
        // token files; everything from the last separator on is cut off, e.g. a/b/c gives a/b.
        String fullPathName = DrmPaths.getEpubNextPath(bookId, 0);
        fullPathName = fullPathName.substring(0, fullPathName.lastIndexOf(File.separator));
        FILE.createDir(fullPathName);
    }

    /**
     * 拼接URL参数
     */
    private Map<String, String> buildParams() {
        // The device id is URL-encoded before it is inserted; putSignature receives the map after
        // the book, device, chapter and user entries are in place and before fid is added.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(bookIdKey, String.valueOf(bookId));
        params.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
        params.put(chapterIdsKey, String.valueOf(chapterIds));
        params.put(userNameKey, Account.getInstance().getUserName());

        AccountTaskBase.putSignature(params);
        params.put(fidKey, String.valueOf(71));
        return params;
    }

    /**
     * 解析DRM包token
     */
    private boolean parseDrmPackToken(String json) {
        // Returns true only when code is 0 and every entry in body is processed without an
        // exception. A missing body makes keys() throw, which is caught and turned into false.
        // Write failures inside writeDrmFile are handled there and do not change the result.
        Boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("code");
            if (0 == code) {
                JSONObject chaptersObject = jsonObject.optJSONObject("body");

                Iterator iterator = chaptersObject.keys();
                // Called once before the loop because all chapter files of the book share one
                // folder.
                ensureDirectory();

                String chapterTag;
                String chapterId;
                JSONObject body;
                String key;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
                    body = (JSONObject) chaptersObject.opt(key);

                    chapterTag = key;
                    // The chapter id is the text after the last underscore of the key, e.g. key
                    // "abc_42" gives 42. A key without an underscore is used whole, and
                    // non-numeric text makes parseInt throw, which ends the loop with false.
                    chapterId = chapterTag.substring(chapterTag.lastIndexOf("_") + 1, chapterTag.length());

                    String token = body.optString(tokenKey);
                    int msgType = body.optInt("type");

                    String vipCode = body.optString(vipCodeKey);
                    writeDrmFile(Integer.parseInt(chapterId), token, msgType, vipCode);
                }
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("DRM_PACK", "parseDRMPackToken: " + e.getMessage());
            success = false;

        }
        return success;
    }

    /**
     * Stores the token, message type and vip code as JSON at the chapter's token path. getLock
     * returns null for a book id of 0 or less or a negative chapter id; in that case nothing is
     * written. Exceptions are only logged.
     */
    private void writeDrmFile(int chapterId, String token, int msgType, String vipCode) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.putOpt(tokenKey, token);
            cacheObj.putOpt(msgTypeKey, msgType);
            cacheObj.putOpt(vipCodeKey, vipCode);

            String path = DrmPaths.getEpubNextPath(bookId, chapterId);
            Object lock = DrmTokenTask.getLock(bookId, chapterId);

            if (null != lock) {
                synchronized (lock) {
                    FILE.writeFile(cacheObj.toString().getBytes(), path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("DRM_PACK", "writeDrmFile");
        }
    }

    @Override
    public void execute() {
        super.execute();
        // With net type -1 the task ends unsuccessfully without sending a request.
        if (Device.getNetType() == -1) {
            finish();
            return;
        }
        httpRequest = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int msgType, Object result) {
                switch (msgType) {
                    case 0://失败
                        LOG.E("DRM_PACK", null == result ? "" : (String) result);
                        finish();
                        break;
                    case 5://成功
                        // Event 5 carries the response body as a String, so success depends on
                        // parsing as well as on the HTTP result.
                        boolean success = parseDrmPackToken((String) result);
                        if (success) {
                            succeed();
                        } else {
                            finish();
                        }
                        break;
                }
            }
        });
        String url = URL.URL_DRM_PACK_TOKEN_DOWNLOAD;
        url = URL.appendURLParamNoSign(url);
        Map<String, String> params = buildParams();
        httpRequest.sendRequest(url, params);
    }

    @Override
    public String getTaskKey() {
        // The key includes the raw chapterIds string, so requests for the same book with different
        // chapter lists are distinct tasks.
        return "DrmPackTokenTask_" + bookId + "_DRM_" + chapterIds;
    }

    @Override
    public int getBookId() {
        return bookId;
    }

}
