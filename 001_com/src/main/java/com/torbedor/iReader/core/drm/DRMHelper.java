/*
 * Fetches a server timestamp over HTTP and hands it to a SimpleCallback, and keeps per-id byte
 * arrays as Base64 strings in the store reached through SPHelper. The listener must be set with
 * setListener before requestTimeStamp, since the response arrives later on the HTTP event listener
 * and reads the listener field at that point. Each request replaces the request field, which the
 * failure branch reuses. The static getDrmCore and setDrmCore pair shares the key scheme
 * drmCorePrefix + id.
 */
package com.torbedor.iReader.core.drm;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import drm.path.SimpleCallback;

import config.ConfigManager;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.util.NetworkTools;

import org.json.JSONObject;

public class DRMHelper {

    /**
     * Key prefix for stored values: id "42" gives key "DRM_CORE_PREFIX_42". Changing it leaves
     * values saved under the old keys unreachable.
     */
    public static final String drmCorePrefix = "DRM_CORE_PREFIX_";
    /**
     * Replaced on every requestTimeStamp call; the failure branch passes this field, not the
     * event's req, to NetworkTools.
     */
    public HttpRequest2 request;
    /**
     * May be null, in which case results are dropped without notice.
     */
    public SimpleCallback listener;

    /**
     * Same as requestTimeStamp(false), so a failed request is not passed to
     * NetworkTools.handleSslException.
     */
    public void fetchTimeStamp() {
        requestTimeStamp(false);
    }

    /**
     * When getNetTypeImmediately returns -1 the listener gets onError(null) at once and no request
     * is made. Otherwise the URL is built from URL_DRM_TIMESTAMP without a signature, rewritten by
     * ConfigManager.processUrl, and sent; the result comes back through the event listener.
     */
    @VersionCode(20300)
    public void requestTimeStamp(final boolean reportNativeException) {
        LOG.time("DRMHelper getTimeStamp 1");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (listener != null) {
                listener.onError(null);
            }
            return;
        }
        LOG.time("DRMHelper getTimeStamp 2");
        request = new HttpRequest2();
        LOG.time("DRMHelper getTimeStamp 2.1");
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest req, int event, Object data) {
                // Only events 5 and 0 are handled; any other event code leaves the listener
                // uncalled.
                switch (event) {
                    // 请求成功返回
                    case 5:
                        // extractTimeStamp yields null for a bad body or non-zero code, so the
                        // else branch reports the raw response text through onError.
                        String ts = extractTimeStamp(data);
                        if (!TextUtils.isEmpty(ts) && listener != null) {
                            listener.onSuccess(ts);
                        } else if (listener != null) {
                            listener.onError(data != null ? (String) data : null);
                        }

                        break;
                    // 请求失败
                    case 0:
                        if (reportNativeException) {
                            NetworkTools.handleSslException(data, request);
                        }
                        if (listener != null) {
                            listener.onError(data != null ? (String) data : null);
                        }

                        break;
                }
            }
        });
        LOG.time("DRMHelper getTimeStamp 2.2");
        String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
        LOG.time("DRMHelper getTimeStamp 2.3");
        url = ConfigManager.getInstance().processUrl(url);
        LOG.time("DRMHelper getTimeStamp 2.4");
        request.requestUrl(url);
        LOG.time("DRMHelper getTimeStamp 3");
    }

    /**
     * 解析返回数据，提取timeStamp
     *
     * @return 失败时返回null
     */
    private String extractTimeStamp(Object data) {
        // Returns the body's timeStamp only when code is 0. A non-zero code leaves ts null, and a
        // JSON error such as bad text or a missing key is printed and also yields null.
        String ts = null;
        String rawData = (String) data;
        try {
            JSONObject jsonObj = new JSONObject(rawData);

            final int code = jsonObj.getInt("code");
            if (code == 0) {
                JSONObject obj = jsonObj.getJSONObject("body");
                ts = obj.getString("timeStamp");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts;
    }

    public void setListener(SimpleCallback listener) {
        this.listener = listener;
    }

    /**
     * Copies the stored bytes for id into the caller's bb and returns true only when id is
     * non-empty, bb is non-null, a value exists and its decoded length equals bb.length. Example:
     * 16 stored bytes and a 32-byte bb give false with bb untouched, so the caller must size bb
     * beforehand.
     */
    @Keep
    public static boolean getDrmCore(String id, byte[] bb) {
        if (TextUtils.isEmpty(id) || bb == null) {
            return false;
        }

        String key = drmCorePrefix + id;
        String value = SPHelper.getInstance().getString(key, null);
        if (value == null) {
            return false;
        }

        byte[] target = Base64.decode(value, Base64.DEFAULT);
        if (target.length != bb.length) {
            return false;
        }

        System.arraycopy(target, 0, bb, 0, bb.length);
        return true;
    }


    /**
     * Overwrites any value for id. A null id is concatenated as "null", giving key
     * "DRM_CORE_PREFIX_null".
     */
    @Keep
    public static void setDrmCore(String id, byte[] v) {
        String key = drmCorePrefix + id;
        SPHelper.getInstance().setString(key, new String(Base64.encode(v, Base64.DEFAULT)));
    }

}
