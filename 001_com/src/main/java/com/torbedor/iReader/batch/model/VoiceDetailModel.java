/*
 * Lists and deletes the chapters of one album that are already downloaded, and reports each result
 * to IDownloadDetailListener through the main-thread handler. loadChapterListById reads the
 * album's saved chapter-info file and parses it. It keeps the chapters whose ids the path provider
 * lists as downloaded, and reports their count and total file size. A successful load also
 * registers downloadStateListener, so each completed download calls refreshView until recycle()
 * removes the observer. Deletions run on a new thread and post deleteSuccessful when they finish.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import album.download.DownloadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtil;

import app.asset.AssetUtil;

public class VoiceDetailModel extends DownloadDetailModel<ChapterBean> {

    public static final String TAG = "VoiceDetailModel";
    /**
     * Set from the BatchDownloaderManager singleton in the constructor.
     */
    public BatchDownloaderManager downloaderManager;
    public IDownloadDetailListener listener;

    public VoiceDetailModel(IDownloadDetailListener listener) {
        super();
        this.listener = listener;
        downloaderManager = BatchDownloaderManager.instance();
    }

    /**
     * Only onCompleted acts; it asks the view to refresh.
     */
    public PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {

        @Override
        public void onLoadTasker(int bookId, int chapterId) {

        }

        @Override
        public void onProgressChanged(int bookId, int chapterId, int progress) {

        }

        @Override
        public void onCompleted(int bookId, int chapterId) {
            if ((listener != null)){
                listener.refreshView();
            }
        }

        @Override
        public void onStop(int bookId, int chapterId) {

        }

        @Override
        public void onError(int bookId, int chapterId, Exception e) {

        }

        @Override
        public void onCancelFee(int bookId, int chapterId) {

        }

        @Override
        public void onWait(int bookId, int chapterId) {

        }

        @Override
        public void onStart(int bookId, int chapterId) {

        }
    };

    @Override
    public void recycle() {
        if (downloaderManager != null) {
            downloaderManager.removeDownloadObserver(downloadStateListener);
        }
    }


    @Override
    public void deleteChapterList(final List<ChapterBean> chapters) {
        // A null or empty list returns at once, and no callback is made.
        if (chapters == null || chapters.isEmpty()) {
            return;
        }
        //在子线程删除文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ChapterBean data : chapters) {
                    DownloadFactory.getInstance().createFileManager(data.mType).deleteAudio(
                            String.valueOf(data.mBookId), data.mChapterId);
                }
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((listener != null)){
                            listener.deleteSuccessful();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void loadChapterListById(final String albumId, final int downloadType) {
        // The file is read and parsed on the calling thread, and every outcome, success or
        // failure, is posted to the main thread.
        try {
            final String chaptersInfoPath = DownloadFactory.getInstance().createPathProvider(downloadType).getBookPackPath(albumId); //chaptersInfo的路径

            if (!FILE.isExist(chaptersInfoPath)) {
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在", albumId);
                        if ((listener != null)) {
                            listener.onLoadChapterListFailed(new Exception(msg));
                        }
                    }
                });

                return;
            }

            String chaptersInfo = FILE.read(chaptersInfoPath);  //chaptersInfo的内容
            if (!TextUtils.isEmpty(chaptersInfo)) {
                List<ChapterBean> list = new ArrayList<>();
                try {
                    // First tries the paged object format, flattening every page of the map into
                    // one list. On a JSONException it falls back to a plain fastjson array of
                    // ChapterBean. If both fail, the original JSONException is reported.
                    JSONObject json = new JSONObject(chaptersInfo);
                    Page page = new Page();
                    Map<Integer, List<ChapterBean>> voiceAllChapters = AssetUtil.parseChapterMap(json, page);
                    if (voiceAllChapters != null) {
                        for (Integer integer : voiceAllChapters.keySet()) {
                            List<ChapterBean> episodeList = voiceAllChapters.get(integer);
                            list.addAll(episodeList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        list = JSON.parseArray(chaptersInfo, ChapterBean.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if ((listener != null)) {
                                    listener.onLoadChapterListFailed(e);
                                }
                            }
                        });
                        return;
                    }
                }
                // The list is null only when the fallback parse returns null; a null chapter map
                // leaves it empty.
                if (list == null) {
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = String.format(Locale.CHINESE, "专辑%s的章节信息不存在", albumId);
                            if ((listener != null)) {
                                listener.onLoadChapterListFailed(new Exception(msg));
                            }
                        }
                    });
                    return;
                }
                final List<ChapterBean> voiceChapterInfoList = new ArrayList<>();

                //有下载好的章节Id号
                //根据现在已经下载好的章节Id，去构造ChapterBean
                List<Integer> downloadChapterIds = DownloadFactory.getInstance().createPathProvider(downloadType).listDownloadedIds(
                        albumId);
                long totalDownloadSize = 0;
                // Keeps the chapters whose id appears in the downloaded-id list. Size comes from
                // the file on disk, and a missing file gives length 0. Status is reset to 0, and
                // mBookId is parsed from albumId; a non-numeric albumId throws into the outer
                // catch. Example: two matching files of 1000 and 2500 bytes give count 2, and 3500
                // is passed to Util.fastFileSizeToM.
                for (ChapterBean voiceChapterInfo : list) {
                    for (Integer chapterId : downloadChapterIds) {
                        if (chapterId == voiceChapterInfo.mChapterId) {    //音频章节信息中，有已下载的章节
                            String downloadChapterPath = DownloadFactory.getInstance().createPathProvider(downloadType).getAudioFilePath(
                                    albumId, chapterId); //已下载的chapter的路径
                            File downloadedChapterFile = new File(downloadChapterPath);
                            voiceChapterInfo.mSize = String.valueOf(downloadedChapterFile.length());//完整文件大小
                            voiceChapterInfo.mCheckStatus = 0;
                            voiceChapterInfo.mType = downloadType;
                            if (!StringUtil.isEmptyNull(albumId)) {
                                voiceChapterInfo.mBookId = Integer.parseInt(albumId);
                            }
                            totalDownloadSize += (downloadedChapterFile.length());//所有已下章节的总大小
                            voiceChapterInfoList.add(voiceChapterInfo);
                            break;
                        }
                    }
                }
                final long size = totalDownloadSize;
                final int count = voiceChapterInfoList.size();
                // The observer is registered only on this success path.
                downloaderManager.addDownloadObserver(downloadStateListener);
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((listener != null)) {
                            listener.onLoadChapterList(voiceChapterInfoList, count,
                                    Util.fastFileSizeToM(size));
                        }
                    }
                });
            } else {
                // An empty chapter-info file is reported as a failure.
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(Locale.CHINESE, "专辑%s的chaptersInfo为空", albumId);
                        if ((listener != null)) {
                            listener.onLoadChapterListFailed(new Exception(msg));
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any other exception, such as a bad albumId, is logged and reported as a failure.
            LOG.E(TAG, "加载专辑详情列表失败 " + e.getMessage());
            IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if ((listener != null)) {
                        listener.onLoadChapterListFailed(new Exception("加载专辑详情列表失败" + e.getMessage()));
                    }
                }
            });
        }
    }

    @Override
    public void deleteChapter(final ChapterBean chapterData) {
        // Deletes one chapter's audio on a new thread, then posts deleteSuccessful.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadFactory.getInstance().createFileManager(
                        chapterData.mType).deleteAudio(String.valueOf(chapterData.mBookId),chapterData.mChapterId);
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((listener != null)) {
                            listener.deleteSuccessful();
                        }
                    }
                });
            }
        }).start();
    }

}
