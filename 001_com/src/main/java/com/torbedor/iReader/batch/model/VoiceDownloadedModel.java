package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import album.download.ChapterDownloadTask;
import album.download.DownloadFactory;
import album.download.PathProvider;
import app.util.StorageUtils;

/**
 * The downloaded audio books (type 26) and albums (type 27). A book is listed when its pack file
 * (written by FileManager.packBatch) exists and at least one of its chapters is on disk; the
 * newest pack comes first. Files are read and deleted on a worker thread.
 */
public class VoiceDownloadedModel extends DownloadedModel<VoiceAlbumInfo> {

    public static final String TAG = "VoiceDownloadedModel";
    public static final int[] TYPES = {26, 27};
    private static final String PACK_SUFFIX = "_bk.a";

    public VoiceDownloadedModel(IDownloadListener<VoiceAlbumInfo> listener) {
        super(listener);
    }

    @Override
    public void loadBookList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<VoiceAlbumInfo> list = readBooks();
                    final String space = Util.fastFileSizeToM(StorageUtils.getStorageAvailableBytes());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            books = list;
                            if (listener != null) {
                                listener.onLoadBookList(list, space);
                            }
                        }
                    });
                } catch (final Exception e) {
                    LOG.E(TAG, "loadBookList " + e.getMessage());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadBookListFailed(e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called when a chapter of albumId finished downloading; the whole list is read again, since
     * the book may be new or have moved to the top.
     */
    public void loadBookList(String albumId, int chapterId, int reqType) {
        loadBookList();
    }

    private List<VoiceAlbumInfo> readBooks() throws Exception {
        List<VoiceAlbumInfo> result = new ArrayList<>();
        for (int type : TYPES) {
            PathProvider pathProvider = DownloadFactory.getInstance().createPathProvider(type);
            for (String packPath : pathProvider.listBookPackPaths()) {
                String name = new File(packPath).getName();
                String bookId = name.substring(0, name.length() - PACK_SUFFIX.length());
                List<Integer> downloaded = pathProvider.listDownloadedIds(bookId);
                if (downloaded.isEmpty()) {
                    continue;
                }
                String text = FILE.read(packPath);
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                JSONObject bookInfo;
                VoiceAlbumInfo info;
                try {
                    bookInfo = new JSONObject(text).optJSONObject("bookInfo");
                    if (bookInfo == null) {
                        continue;
                    }
                    info = JSON.parseObject(bookInfo.toString(), VoiceAlbumInfo.class);
                    if (info == null) {
                        continue;
                    }
                    if (info.mVoiceAlbumId == 0) {
                        info.mVoiceAlbumId = Integer.parseInt(bookId);
                    }
                } catch (Exception e) {
                    LOG.E(TAG, "readBooks " + packPath + " " + e.getMessage());
                    continue;
                }
                info.mAlbumType = String.valueOf(type);
                info.timeStamp = bookInfo.optLong("timeStamp");
                info.count = downloaded.size();
                long size = 0;
                for (Integer chapterId : downloaded) {
                    size += new File(pathProvider.getAudioFilePath(bookId, chapterId)).length();
                }
                info.storageSpace = size;
                info.mSize = String.valueOf(size);
                info.setDownloaded();
                result.add(info);
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public void deleteBook(DownloadData data) {
        List<DownloadData> list = new ArrayList<>(1);
        list.add(data);
        deleteBookList(list);
    }

    /**
     * Cancels the book's queued downloads, then deletes its files.
     */
    @Override
    public void deleteBookList(final List<DownloadData> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        List<ChapterDownloadTask> queued = new ArrayList<>();
        for (ChapterDownloadTask task : BatchDownloaderManager.instance().getUnfinishedTasks()) {
            for (DownloadData data : dataList) {
                if (String.valueOf(task.bookId).equals(data.getBookId()) && task.type == data.getType()) {
                    queued.add(task);
                    break;
                }
            }
        }
        BatchDownloaderManager.instance().cancelTasks(queued);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (DownloadData data : dataList) {
                    try {
                        DownloadFactory.getInstance().createFileManager(data.getType()).deleteBook(data.getBookId());
                    } catch (Exception e) {
                        LOG.E(TAG, "deleteBook " + data.getBookId() + " " + e.getMessage());
                        ok = false;
                    }
                }
                final boolean success = ok;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (success) {
                            listener.deleteSuccessful();
                        } else {
                            listener.deleteFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static void post(Runnable r) {
        IreaderApplication.getInstance().getMainHandler().post(r);
    }
}
