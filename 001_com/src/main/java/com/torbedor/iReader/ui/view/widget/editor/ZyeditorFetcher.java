/*
 * Fetches the sticker pack list from the server, stores packs and their stickers through the two
 * DAOs, caches the reloaded result in sEmotPackLst, then downloads each pack's zip and unpacks it
 * into the emot directory. A list request runs requestEmotPacks, cleanChangedAssets,
 * persistEmotPacks, startPackDownloads and downloadPack for each pack, and ends in
 * notifyUpdateFinished once pendingCount reaches zero. requestEmotAssets separately fetches the
 * "own" flag for given packs and reloads the cache. Static busy flags stop overlapping requests
 * and are cleared only in postUpdateFinished and postAssetUpdated, which call the soft-referenced
 * listener on the main thread.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.db.ZyEditorEmotDAO;
import com.torbedor.iReader.ui.view.widget.editor.db.ZyEditorPackDAO;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.util.CodecUtil;
import app.util.JsonMapper;
import app.util.StringUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * desc 联网获取资源
 */

public class ZyeditorFetcher {
    /**
     * Set while a pack list request is running so requestEmotPacks returns at once; cleared only
     * inside postUpdateFinished.
     */
    public static boolean sIsInNetRequest;
    /**
     * 就否正在请求资源
     */
    public static boolean isAssetRequesting;
    /**
     * In-memory cache of packs with their stickers attached; it is replaced by a fresh list from
     * loadPacksWithStickers rather than edited, and may be null when the database holds no packs.
     */
    public static volatile List<EmotPackInfo> sEmotPackLst;
    /**
     * Appended to the zip path so a partial download never sits at the final path; the file is
     * renamed only after the download event reports completion.
     */
    public static final String TEMP_SUFFIX = ".tmp";
    /**
     * Held softly, so the listener can be collected; every notification checks both the reference
     * and get() before calling.
     */
    public static SoftReference<HttpFinishListener> sHttListener;
    /**
     * Number of pack downloads in the current batch that have not yet reported; the batch result
     * is sent when it falls below one.
     */
    public static int pendingCount;

    /**
     * Set when any download of the current batch fails, and cleared once the batch reports.
     */
    private static boolean sPackDownloadFailed;

    /**
     * Becomes true only after an asset request delivers a non-null list to postAssetUpdated.
     */
    public static volatile boolean sIsAssetUpdated;

    /**
     * updateAsset receives the packs whose "own" flag was refreshed, update receives the overall
     * result of a list request, and updateAfterFee receives the id of a pack just marked as owned.
     */
    public interface HttpFinishListener {
        /**
         * 添加资源完成
         */
        void updateAsset(final List<EmotPackInfo> list);

        /**
         * 网络资源获取是否成功
         */
        void update(boolean update);

        /**
         * 支付后资源更新
         */
        void updateAfterFee(int packid);
    }

    /**
     * Compares each incoming pack with the cached pack of the same id and deletes cached files
     * whose source URL changed. For example, if pack 5 keeps icon "a.png" but sticker 9 changes
     * its sticker_url, only sticker 9's icon file is deleted. It must run before the cache is
     * reloaded, since it reads the old values from sEmotPackLst. Empty or null lists on either
     * side delete nothing.
     */
    public static void deleteChangedFiles(List<EmotPackInfo> list) {
        if (list != null && list.size() > 0 && sEmotPackLst != null && sEmotPackLst.size() > 0) {
            // Read the volatile field once so the loops walk one list even if the field is
            // replaced meanwhile.
            List<EmotPackInfo> localLst = sEmotPackLst;
            for (EmotPackInfo info : list) {
                for (EmotPackInfo local : localLst) {
                    if (local.id == info.id) {
                        if (!local.icon.equals(info.icon)) {
                            FILE.deleteFileSafe(ZyEditorHelper.getPackIconPath(local.id));
                        }
                        if (info.sticker_info != null && info.sticker_info.size() > 0 && local.sticker_info != null && local.sticker_info.size() > 0) {
                            for (EmotInfo infoSticker : info.sticker_info) {
                                for (EmotInfo localSticker : local.sticker_info) {
                                    if (infoSticker.id == localSticker.id && !localSticker.sticker_url.equals(infoSticker.sticker_url)) {
                                        FILE.deleteFileSafe(ZyEditorHelper.getEmotIconPath(localSticker.id));
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void downloadPacks(List<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            for (final EmotPackInfo pack : list) {
                downloadPack(pack);
            }
        }
    }

    /**
     * Skips a null pack, a pack without pack_url, or one already present in the cache (by its
     * equals); otherwise counts it as pending and downloads it to a temporary file.
     */
    public static void downloadPack(final EmotPackInfo pack) {
        if (pack == null || StringUtil.isEmpty(pack.pack_url)
                || sEmotPackLst != null && sEmotPackLst.contains(pack)) {
            return;
        }
        // The increment happens before the request starts, so the callback's decrement always
        // matches it.
        pendingCount++;
        HttpRequest2 request = new HttpRequest2();
        final String tempPath = ZyEditorHelper.getPackIconZipPath(pack.id) + TEMP_SUFFIX;
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event_id, Object data) {
                switch (event_id) {
                    // Event 0 is handled as a failure: the batch is flagged as failed, and if this
                    // was the last pending download the flag is reset and false is reported.
                    case 0:
                        decrementPendingCount();
                        sPackDownloadFailed = true;
                        if (getPendingCount() < 1) {
                            sPackDownloadFailed = false;
                            notifyUpdateFinished(false);
                        }
                        break;
                    // On event 7 the temp file is renamed to the zip path, unzipped into the emot
                    // directory and the zip deleted. Example: with three pending and the second
                    // failing, the count goes 3 to 2, 2 to 1 with the flag set, then 1 to 0, and
                    // the last success reports false.
                    case 7:
                        decrementPendingCount();
                        try {
                            String unZipTo = ZyEditorHelper.getPackIconZipPath(pack.id);
                            FILE.rename(tempPath, unZipTo);
                            CodecUtil cutil = new CodecUtil();
                            cutil.unzip(unZipTo, PATH.getEmotDir(), true);
                            FILE.delete(unZipTo);
                            if (getPendingCount() < 1) {
                                boolean ok = !sPackDownloadFailed;
                                sPackDownloadFailed = false;
                                notifyUpdateFinished(ok);
                            }
                        } catch (Exception e) {
                            // The count was already decremented above, so an unzip failure only
                            // sets the flag and reports if it was the last one.
                            sPackDownloadFailed = true;
                            if (getPendingCount() < 1) {
                                sPackDownloadFailed = false;
                                notifyUpdateFinished(false);
                            }
                        }
                        break;
                }
            }
        });
        String url = URL.appendURLParam(pack.pack_url);
        //下载完成后重命名
        request.download(url, tempPath);
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static int setPendingCount(int count) {
        pendingCount = count;
        return pendingCount;
    }

    /**
     * Returns the count as it was before the decrement; the callbacks ignore this and re-read
     * getPendingCount().
     */
    public static int decrementPendingCount() {
        return pendingCount--;
    }

    /**
     * persistAndReloadPacks: 存储表情包和表情包
     */
    public static void persistAndReloadPacks(ArrayList<EmotPackInfo> packs) {
        // Writes packs and stickers first, then rebuilds the cache from the database so it matches
        // what was stored.
        if (packs != null && packs.size() > 0) {
            insertPacksAndStickers(packs);
            sEmotPackLst = loadPacksWithStickers();
        }
    }

    /**
     * insertPacksAndStickers: 存储表情包和表情包
     */
    public static void insertPacksAndStickers(ArrayList<EmotPackInfo> packs) {
        if (packs != null && packs.size() > 0) {
            ZyEditorPackDAO.getInstance().insert(packs);
            ArrayList<EmotInfo> stickers = new ArrayList<>();
            for (EmotPackInfo pack : packs) {
                if (pack.sticker_info != null && pack.sticker_info.size() > 0) {
                    for (EmotInfo emotInfo : pack.sticker_info) {
                        // Stamps each sticker with its pack id; loadPacksWithStickers relies on
                        // pack_id to regroup stickers under their pack.
                        emotInfo.pack_id = pack.id;
                    }
                    stickers.addAll(pack.sticker_info);
                }
            }
            ZyEditorEmotDAO.getInstance().insert(stickers);
        }
    }

    /**
     * loadPacksWithStickers: 加载表情包和表情包
     */
    public static ArrayList<EmotPackInfo> loadPacksWithStickers() {
        ArrayList<EmotPackInfo> packs = null;
        ArrayList<EmotInfo> stickers = null;
        packs = ZyEditorPackDAO.getInstance().queryAll();
        if (packs != null && packs.size() > 0) {
            stickers = ZyEditorEmotDAO.getInstance().queryAll();
            if (stickers != null && stickers.size() > 0) {
                for (EmotInfo emotInfo : stickers) {
                    for (EmotPackInfo pack : packs) {
                        if (emotInfo.pack_id == pack.id) {
                            if (pack.sticker_info == null) {
                                pack.sticker_info = new ArrayList<EmotInfo>();
                            }
                            pack.sticker_info.add(emotInfo);
                        }
                    }
                }
            }
            //去除无表情的表情包
            for (int i = packs.size() - 1; i >= 0; i--) {
                if (packs.get(i).sticker_info == null || packs.get(i).sticker_info.size() == 0) {
                    packs.remove(i);
                }
            }
            return packs;
        }
        return null;
    }

    /**
     * requestEmotAssets: 请求表情包信息<br/>
     */
    public static void requestEmotAssets(final List<EmotPackInfo> packs) {
        // Does nothing for an empty list or while another asset request is active; the flag is
        // cleared in postAssetUpdated on both success and failure.
        if (packs == null || packs.size() == 0 || isAssetRequesting) {
            return;
        }
        isAssetRequesting = true;
        StringBuilder sb = new StringBuilder();
        for (EmotPackInfo info : packs) {
            sb.append(info.id);
            sb.append(",");
        }
        String str = sb.toString();
        // Drops the trailing comma, so packs with ids 3 and 7 give "3,7"; the empty-list check
        // above keeps str from being empty here.
        String ids = str.substring(0, str.length() - 1);
        String url = URL.URL_EDITOR_EMOT_ASSET + ids;
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int state, Object obj) {
                switch (state) {
                    // Event 5 carries the response text; the JSON is keyed by pack id, and each
                    // pack found in it gets its "own" value saved before the cache is reloaded on
                    // the main thread.
                    case 5:
                        try {
                            String result = (String) obj;
                            result = JsonMapper.decode(result);
                            final JSONObject jsonObject = new JSONObject(result);
                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    for (EmotPackInfo pack : packs) {
                                        JSONObject jsonResultObj = jsonObject.optJSONObject(String.valueOf(pack.id));
                                        if (jsonResultObj != null) {
                                            pack.own = jsonResultObj.optInt("own");
                                            ZyEditorPackDAO.getInstance().update(pack);
                                        }
                                    }
                                    ZyEditorHelper.updateAssetFinish();
                                    sEmotPackLst = loadLocalPacks();
                                    notifyAssetUpdated(packs);
                                }
                            });
                        } catch (Exception e) {
                            notifyAssetUpdated(null);
                        }
                        break;
                    case 0:
                        notifyAssetUpdated(null);
                        break;

                }
            }
        });
        String packUrl = URL.appendURLParam(url);
        httpRequest.getForString(packUrl);
    }


    /**
     * 请求表情包列表
     *
     * @param time 请求参数 ts
     */
    public static void requestEmotPacks(long time) {
        // Only one list request runs at a time; the flag is released when postUpdateFinished runs
        // on the main thread.
        if (sIsInNetRequest) {
            return;
        }
        sIsInNetRequest = true;
        String baseUrl = URL.URL_EDITOR_EMOT + "&ts=" + time;
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event_id, Object data) {
                switch (event_id) {
                    case 0:
                        notifyUpdateFinished(false);
                        break;
                    case 5:
                        try {
                            String jsonResult = (String) data;
                            jsonResult = JsonMapper.decode(jsonResult);
                            JSONObject obj = new JSONObject(jsonResult);
                            // The server packs drive three steps in order: deleting changed cached
                            // files against the old cache, then persisting them, then downloading
                            // each pack.
                            final List<EmotPackInfo> packs = JSON.parseArray(obj.optJSONArray("list").toString(), EmotPackInfo.class);
                            cleanChangedAssets(packs);
                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        persistEmotPacks((ArrayList<EmotPackInfo>) packs);
                                    } catch (Exception e) {
                                    }
                                    // The count and failure flag are reset before the downloads
                                    // start, so the new batch starts from zero.
                                    setPendingCount(0);
                                    sPackDownloadFailed = false;
                                    startPackDownloads(packs);
                                    // If no download was started (all skipped or none given), the
                                    // result is reported here: true only when the server returned
                                    // at least one pack.
                                    if (getPendingCount() <= 0) {
                                        notifyUpdateFinished((packs != null && packs.size() > 0));
                                    }
                                }
                            });
                        } catch (Exception e) {
                            notifyUpdateFinished(false);
                        }
                        break;
                }
            }
        });
        String urlUsed = URL.appendURLParam(baseUrl);
        httpRequest.getForString(urlUsed);

    }

    public static void postAssetUpdated(final List<EmotPackInfo> packs) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The busy flag is cleared even for a null result, so a failed request does not
                // block later ones.
                setAssetRequesting(false);
                if (packs != null) {
                    if (sHttListener != null && sHttListener.get() != null) {
                        sHttListener.get().updateAsset(packs);
                    }
                    sIsAssetUpdated = true;
                }
            }
        });
    }

    public static void postUpdateFinished(final boolean success) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sIsInNetRequest = false;
                if (sHttListener != null && sHttListener.get() != null) {
                    sHttListener.get().update(success);
                }
            }
        });
    }

    /**
     * Marks the matching pack as owned, saves it and reloads the cache; the for-each keeps
     * iterating the old list, since its iterator was taken before sEmotPackLst is reassigned.
     */
    public static void handleEmotOrderFinish(int packid) {
        if (packid <= -1 || sEmotPackLst == null) {
            return;
        }
        for (EmotPackInfo info : sEmotPackLst) {
            if (packid == info.id) {
                info.own = 1;
                ZyEditorPackDAO.getInstance().update(info);
                sEmotPackLst = loadPacksWithStickers();
                if (sHttListener != null && sHttListener.get() != null) {
                    sHttListener.get().updateAfterFee(packid);
                }
            }
        }
    }

    /**
     * Reporting for the list request and the pack downloads goes through this, so all callbacks
     * reach the main thread.
     */
    public static void notifyUpdateFinished(boolean b) {
        postUpdateFinished(b);
    }

    public static void startPackDownloads(List<EmotPackInfo> packs) {
        downloadPacks(packs);
    }

    public static void persistEmotPacks(ArrayList<EmotPackInfo> packs) {
        persistAndReloadPacks(packs);
    }

    public static ArrayList<EmotPackInfo> loadLocalPacks() {
        return loadPacksWithStickers();
    }

    /**
     * Must be called before persistEmotPacks, because deletion compares against the cache that
     * persisting replaces.
     */
    public static void cleanChangedAssets(List<EmotPackInfo> packs) {
        deleteChangedFiles(packs);
    }

    public static void notifyAssetUpdated(List<EmotPackInfo> packs) {
        postAssetUpdated(packs);
    }

    public static boolean setAssetRequesting(boolean requesting) {
        isAssetRequesting = requesting;
        return isAssetRequesting;
    }

    public static void initEmot() {
    }

    public static void updateCurUsrAsset() {
    }

}
