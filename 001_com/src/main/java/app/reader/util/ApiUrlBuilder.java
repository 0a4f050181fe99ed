/*
 * Builds request URLs for the app's server by appending query parameters, usually signed, to base
 * URLs from URL.appendURLParam. Most builders fill a map and pass it to buildSignedUrl. That
 * method calls addCommonParams, which adds the user name, app version, device model and either a
 * session token or a device id, signs the map with AccountTaskBase.putSignature, and then removes
 * usr, p3, zysid and zyeid before PluginRely serialises the rest. The asset, refund, music,
 * download and maintain builders skip the common keys: they sign a map of bookId and the user name
 * under usr and serialise it directly. buildParams and buildSignedParams return maps instead of
 * URLs.
 */
package app.reader.util;

import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import account.AccountTaskBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.Map;

public class ApiUrlBuilder {
    /**
     * usr, p3, zysid and zyeid are added before signing and removed afterwards by
     * removeCommonParams, so putSignature sees them but the serialised map does not.
     */
    public static final String userKey = "usr";
    public static final String versionKey = "p3";
    public static final String zysidKey = "zysid";
    public static final String zyeidKey = "zyeid";

    public static String buildRestoreUrl() {
        String restoreUrl = URL.appendURLParam(URL.URL_RESTORE);
        Map<String, String> restoreParam = new ArrayMap<>();

        // Passing false stores the name under userName. removeCommonParams does not strip that
        // key, so the name stays in the URL and usr is not used.
        return buildSignedUrl(restoreUrl, restoreParam, false);

    }

    public static String buildBackupUrl() {
        String backupUrl = URL.appendURLParam(URL.URL_BACKUP);
        Map<String, String> backupParam = new ArrayMap<>();

        return buildSignedUrl(backupUrl, backupParam, false);
    }

    public static String buildVersionUrl(String bookIds) {
        String versionUrl = URL.appendURLParam(URL.URL_VERSION);
        Map<String, String> mapParams = new ArrayMap<>();
        mapParams.put("bookids", bookIds);

        // true stores the name under usr, which is removed after signing. That leaves bookids,
        // device and whatever putSignature added for serialisation.
        return buildSignedUrl(versionUrl, mapParams, true);
    }

    public static String buildEpubHeaderUrl(int bookId) {
        String epubHeadUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
        Map<String, String> mapParams = new ArrayMap<>();
        mapParams.put("bid", String.valueOf(bookId));
        mapParams.put("type", "3");

        // appendParams is buildSignedUrl with the name under usr. "type" is passed to
        // getUrledParamStr as an exclude key.
        return appendParams(epubHeadUrl, mapParams, "type");
    }

    public static String buildEpubPubResUrl(int bookId) {
        String epubPubResUrl = URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));

        return appendParams(epubPubResUrl, params);
    }

    public static String buildEpubZipDownloadUrl(int bookId) {
        String epubZipUrl = URL.appendURLParam(URL.URL_EPUB_ZIP_DOWNLOAD + bookId);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));

        return appendParams(epubZipUrl, params, "bookId");
    }

    public static String buildAssetKeepUrl(int bookId) {
        String assetKeepUrl = URL.appendURLParam(URL.URL_ASSET_KEEP);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));
        // The name stays in the map under usr because this path never calls removeCommonParams.
        // userKey is passed as the exclude key when serialising.
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return assetKeepUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildAssetRefundUrl(int bookId) {
        String assetRefundUrl = URL.appendURLParam(URL.URL_ASSET_REFUND);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return assetRefundUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildRefundInfoUrl(int bookId) {
        String refundInfoUrl = URL.appendURLParam(URL.URL_REFUND_INFO);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return refundInfoUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildReadMusicListUrl(int bookId) {
        String readMusicUrl = URL.appendURLParam(URL.URL_READ_MUSIC_LIST);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return readMusicUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildRefundStatusUrl(int refundId, int bookId) {
        String refundStatusUrl = URL.appendURLParam(URL.URL_ASSET_REFUND_STATUS);
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", String.valueOf(bookId));
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return refundStatusUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildDownloadBookUrl(String bookId) {
        String downloadUrl = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK);
        Map<String, String> params = new ArrayMap<>();
        // bookId is already a String here. String.valueOf turns a null id into the text "null".
        params.put("bookId", String.valueOf(bookId));
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return downloadUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    public static String buildMaintainUrl() {
        String downloadUrl = URL.appendURLParam(URL.URL_MAINTAIN);
        Map<String, String> params = new ArrayMap<>();
        params.put(userKey, Account.getInstance().getUserName());
        AccountTaskBase.putSignature(params);

        return downloadUrl + "&" + PluginRely.getUrledParamStr(params, userKey);
    }

    /**
     * params is changed in place: common keys are added and then some are removed. A caller's map
     * no longer holds its original contents after this call.
     */
    public static String buildSignedUrl(String baseUrl, Map<String, String> params, boolean excludeUserKey, String... excludeKeys) {
        addCommonParams(params, true, excludeUserKey);
        return baseUrl + "&" + PluginRely.getUrledParamStr(params, excludeKeys);
    }

    public static void addCommonParams(Map<String, String> params, boolean addSign, boolean excludeUserKey) {
        if (params == null) {
            return;
        }
        // excludeUserKey picks the key. true uses usr, which is stripped after signing. false uses
        // userName, which survives; buildBackupUrl, for example, passes false, so userName ends up
        // in its query.
        params.put(excludeUserKey ? userKey : "userName", PluginRely.getUserName());
        params.put(versionKey, Device.APP_UPDATE_VERSION);
        params.put("device", DeviceInfor.mModelNumber);

        // A full login (token and key) sends the token as zysid. Otherwise a device id, if
        // present, goes as zyeid. With neither, no identity key is added.
        if (Account.getInstance().hasTokenAndKey()) {
            params.put(zysidKey, Account.getInstance().getToken());
        } else if (Account.getInstance().hasZyEid()) {
            params.put(zyeidKey, Account.getInstance().getZyEid());
        }

        // The order matters: signing must see every common key before removeCommonParams deletes
        // them. device is kept because it is not among the removed keys.
        if (addSign) {
            AccountTaskBase.putSignature(params);
            removeCommonParams(params);
        }
    }

    /**
     * Always signs, and always puts the user name under usr.
     */
    public static String appendParams(String baseUrl, Map<String, String> params, String... excludeKeys) {
        return buildSignedUrl(baseUrl, params, true, excludeKeys);
    }

    /**
     * Removes usr, p3, zysid and zyeid; userName and device are left alone. A null map is ignored.
     */
    public static void removeCommonParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        params.remove(userKey);
        params.remove(versionKey);
        params.remove(zysidKey);
        params.remove(zyeidKey);
    }

    @SafeVarargs
    public static Map<String, String> buildParams(boolean excludeUserKey, Pair<String, String>... params) {
        return buildParamMap(false, excludeUserKey, params);
    }

    @SafeVarargs
    public static Map<String, String> buildSignedParams(boolean excludeUserKey, Pair<String, String>... params) {
        return buildParamMap(true, excludeUserKey, params);
    }

    /**
     * Unlike addCommonParams, here true adds the user name under usr and false adds no name at
     * all. Version, device and identity keys are never added by this method.
     */
    public static Map<String, String> buildParamMap(boolean addSign, boolean excludeUserKey, Pair<String, String>... params) {
        Map<String, String> paramMap = new ArrayMap<>();
        if (excludeUserKey) {
            paramMap.put(userKey, PluginRely.getUserName());
        }

        if (params != null && params.length > 0) {
            for (Pair<String, String> pairParam : params) {
                // Pairs with a null or empty key or value are skipped silently, so an optional
                // parameter can be passed as null without putting an empty entry in the map.
                if (TextUtils.isEmpty(pairParam.first) || TextUtils.isEmpty(pairParam.second)) {
                    continue;
                }
                paramMap.put(pairParam.first, pairParam.second);
            }
        }

        // The signature is added last, so putSignature sees the user name and every kept pair.
        // Nothing is removed afterwards.
        if (addSign) {
            AccountTaskBase.putSignature(paramMap);
        }
        return paramMap;
    }
}
