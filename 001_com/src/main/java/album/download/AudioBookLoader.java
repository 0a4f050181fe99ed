/*
 * Connects the audiobook screens to download, chapter and asset services for one book, using the
 * type and id given to the AlbumLoader constructor. Most methods forward straight to
 * DownloadController, DownloadFactory or AssetUtil with those two values. loadChapterByAudio
 * parses a chapter list on a worker thread, marks the chapters already downloaded, and posts the
 * result to the main handler. loadDownloadedAudioIds fetches the downloaded asset ids over HTTP
 * and posts success or failure through a handler. onResume, onPause and onDestroy clear the
 * controller cache, reset AssetUtil and cancel this book's downloads.
 */
package album.download;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.message.model.ActionCallback;
import app.voice2.BookInfo2;
import app.voice2.DownloadController;
import app.asset.AssetUtil;
import app.util.JsonMapper;
import app.util.StringUtil;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 听书业务逻辑处理
 */
public class AudioBookLoader extends AlbumLoader {

    public AudioBookLoader(int type, int id) {
        super(type, id);
    }

    @Override
    public void loadAlbumAudio(boolean hight, int chapterId, String enc, int position, ActionCallback<BookInfo2> callback) {
        // A single chapter goes through the list path as a one-element list, so both entry points
        // share one request.
        ArrayList<Integer> chapters = new ArrayList<>(1);
        chapters.add(chapterId);
        loadAlbumAudioList(hight, chapters, enc, position, callback);
    }

    @Override
    public void loadAlbumAudioList(boolean hight, ArrayList<Integer> ids, String enc, int position, ActionCallback<BookInfo2> callback) {
        DownloadController.getInstance().requestChapterAssets(type, id, ids, enc, position, hight, 0, callback);
    }

    @Override
    public FileManager getFileManager() {
        // This and getPathProvider ask DownloadFactory anew on every call, keyed only by the book
        // type, so the book id plays no part in which implementation comes back.
        return DownloadFactory.getInstance().createFileManager(type);
    }

    @Override
    public PathProvider getPathProvider() {
        return DownloadFactory.getInstance().createPathProvider(type);
    }

    @Override
    public void queryAudioUrl(int chapterId, String chapterName, int track, String encry) {
        // No URL is fetched here: the chapter id, name and encry string are stored under albumId,
        // albumName and player and passed to AssetUtil.reportEvent with the track value.
        HashMap<String, String> map = new HashMap<>();
        map.put("albumId", String.valueOf(chapterId));
        map.put("albumName", chapterName);
        map.put("player", encry);
        AssetUtil.reportEvent(track, map);
    }

    @Override
    public void loadBookInfo(int bookId, PluginRely.OnLoadBookInfoListener callback) {
        AssetUtil.loadBookInfo(type, id, bookId, callback);
    }

    @Override
    public void loadChapterList(int i, PluginRely.OnChapterLoadListener callback) {
        AssetUtil.loadChapterList(type, id, -1, 0, callback, i);
    }

    @VersionCode(10600)
    @Override
    public void loadChapterWithPage(int openFrom, PluginRely.OnChapterLoadListener callback, Page page, String recId) {
        // recId is not forwarded; only openFrom and page reach AssetUtil.
        AssetUtil.loadChapterListByPage(type, id, -1, 0, callback, openFrom, page);
    }

    @Override
    public void loadChapterByAudio(int bookId, final int chapterId, final String json, final PluginRely.OnChapterLoadListener callback) {
        // A null or empty json fails at once on the caller's thread, and no worker is started.
        if (StringUtil.isEmptyNull(json)) {
            callback.onError(null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ChapterBean> list;
                try {
                    // A parse failure becomes a null list, so it takes the same onError path below
                    // as a parse that returns null.
                    list = JSON.parseArray(json, ChapterBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    list = null;
                }
                if (list != null) {
                    // Each chapter is stamped with this loader's type and book id first, because
                    // isDownloaded is then asked with those bean fields.
                    for (ChapterBean chapterBean : list) {
                        chapterBean.mType = type;
                        chapterBean.mBookId = id;
                        if (BatchDownloaderManager.instance().isDownloaded(chapterBean.mBookId, chapterBean.mChapterId, chapterBean.mType)) {
                            chapterBean.mStatus = DownloadStatus.FINISH;
                        }
                    }
                    // Listeners get the whole list under key 1 of the map, alongside the raw json
                    // string.
                    final HashMap<Integer, List<ChapterBean>> map = new HashMap<>();
                    map.put(1, list);
                    // Both outcomes are posted to the main handler, so the listener never runs on
                    // this worker thread.
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(id, type, json, map);
                        }
                    });
                } else {
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(null);
                        }
                    });
                }
                // Runs after either outcome, still on the worker thread and with no listener; it
                // only asks AssetUtil to load the chapter list under the CACHE_ELSE_NET policy.
                AssetUtil.loadChapterList(type, id, chapterId, 0, null, HttpRequest2.CachePolicy.CACHE_ELSE_NET.value());
            }
        }).start();
    }

    @Override
    public void onResume() {
        DownloadController.getInstance().clearCache();
    }

    @Override
    public void loadDownloadedAudioIds(final ActionCallback<List<Integer>> callback) {
        // The query adds resType, bookId and usr to the voice-asset URL; appendURLParamWithSign is
        // later told to sign the bookId and usr parameters.
        StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET)).append("&resType=")
                .append(type).append("&bookId=").append(id).append("&usr=").append(PluginRely.getUserName());
        HttpRequest2 httpRequest2 = new HttpRequest2();
        httpRequest2.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object object) {
                // 0 reports a failure, 5 delivers the response body
                switch (eventType) {
                    case 0:
                        // Outcomes go through the handler field, which is not declared in this
                        // class, so callback methods do not run on the listener's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    case 5:
                        try {
                            // Events other than 0 and 5 post nothing. For event 5, a body that
                            // maps to null and a mapping that throws both end in onActionFailed,
                            // so each event 5 yields exactly one callback.
                            final AssetsAudio audio = JsonMapper.fromJson((String) object, AssetsAudio.class);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (audio != null) {
                                        callback.onActionSuccess(audio.assetList);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                }
            }
        });
        httpRequest2.request(PluginRely.appendURLParamWithSign(url.toString(), "bookId", "usr"), HttpRequest2.CachePolicy.NET_ONLY.ordinal(), 1);
    }

    @Override
    public boolean hasAudio(int bookId, int chapterId) {
        return AssetUtil.isChapterAvailable(bookId, chapterId);
    }

    @VersionCode(10600)
    @Override
    public void onPause() {
        AssetUtil.reset();
    }

    @Override
    public void onDestroy() {
        DownloadController.getInstance().cancelDownload(id, -1, type, false);
    }
}
