package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

/**
 * One chapter (audio) of an audio book (type 26) or album (type 27): where it is in the album,
 * how far it was played, how it is played (token, url, local file, preview) and its download
 * state. The play list, the saved play progress (as JSON) and the batch download rows all hold
 * these.
 */
public class ChapterBean extends DownloadData<ChapterBean> {
    @JSONField(name = "bookId")
    public int mBookId;
    @JSONField(name = "chapterId")
    public int mChapterId;
    public int mType;
    @JSONField(name = "bookName")
    public String mBookName;
    @JSONField(name = "chapterName")
    public String mChapterName;
    /**
     * 1-based index in the whole album, and the album's chapter count.
     */
    public int mChapterIndex;
    public int mTotalCount;
    /**
     * Page of the chapter list the chapter was loaded in.
     */
    public int mPage;
    /**
     * Played position and duration, in the player's units.
     */
    public int mPosition;
    public int mDuration;
    /**
     * Played fraction, 0..1; -1 asks VoiceManager.startPlay to resume from the saved progress.
     */
    public float percent;
    /**
     * Offset to move by from the saved position when play starts.
     */
    public int seekBy;
    public int mBufferingProgress;
    public String mToken;
    public String mMediaUrl;
    public String mFilePath;
    public int mQuality;
    /**
     * 0 free, 1 bought, 2 locked.
     */
    public int mAssetStatus;
    /**
     * Id of the chapter that follows in the play list.
     */
    public int mNextId;
    /**
     * 1 when the album is finished (the last chapter is its end).
     */
    public int isEnd;
    public boolean isPreview;
    public String preAudioUrl;
    public int preAudioDuration;
    public boolean needPlayFeeGuide;
    public boolean playFree;
    public boolean checkNet;
    public boolean canDownload;
    public DownloadStatus mStatus = DownloadStatus.DEFAULT;

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean checkEquals(ChapterBean data) {
        return data != null && data.mBookId == mBookId && data.mChapterId == mChapterId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return String.valueOf(mBookId).equals(bookId) && mChapterId == chapterId;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    /**
     * Downloaded either by the batch download rows' state or by the chapter's download task.
     */
    public boolean isDownloaded() {
        return downloadStatus == STATUS_FINISH || mStatus == DownloadStatus.FINISH;
    }

    /**
     * The played part of the chapter as the book's read position, e.g. "0.25".
     */
    public String getReadPosition() {
        return String.valueOf(mDuration > 0 ? mPosition * 1.0f / mDuration : 0f);
    }

    /**
     * The chapter as the plugins get it in their play state callbacks.
     */
    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("bookId", mBookId);
        bundle.putInt("chapterId", mChapterId);
        bundle.putInt("type", mType);
        bundle.putString("bookName", mBookName);
        bundle.putString("chapterName", mChapterName);
        bundle.putInt("chapterIndex", mChapterIndex);
        bundle.putInt("totalCount", mTotalCount);
        bundle.putInt("position", mPosition);
        bundle.putInt("duration", mDuration);
        bundle.putFloat("percent", percent);
        bundle.putInt("bufferingProgress", mBufferingProgress);
        bundle.putInt("assetStatus", mAssetStatus);
        bundle.putBoolean("isPreview", isPreview);
        bundle.putInt("preAudioDuration", preAudioDuration);
        bundle.putString("filePath", mFilePath);
        return bundle;
    }

    /**
     * Chapters are the same when book, chapter and type are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChapterBean)) {
            return false;
        }
        ChapterBean other = (ChapterBean) obj;
        return other.mBookId == mBookId && other.mChapterId == mChapterId && other.mType == mType;
    }

    @Override
    public int hashCode() {
        return (mBookId * 31 + mChapterId) * 31 + mType;
    }
}
