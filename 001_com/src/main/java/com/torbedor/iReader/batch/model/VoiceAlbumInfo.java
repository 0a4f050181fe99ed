/*
 * Describes an audio album or chapter, filled from JSON through the fastjson @JSONField names, and
 * used as a download-list entry. The author and player names fall back to searching mAuthorList by
 * type and store what they find in mAuthor and mPlayer. Speaker details are parsed lazily from the
 * speaker JSON string into mSpeaker. For download matching, entries are compared by album id only,
 * and entries sort by timeStamp with the newest first.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

import org.json.JSONException;

import app.util.StringUtil;

public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> implements Comparable<VoiceAlbumInfo> {
    @JSONField(name = "bookId")
    public int mVoiceAlbumId;
    @JSONField(name = "chapterId")
    public int mChapterId;
    @JSONField(name = "issues")
    public String mTotalPrograms;
    @JSONField(name = "bookName")
    public String mAlbumName;
    /**
     * This field has no JSON annotation; getType() parses it as an int.
     */
    public String mAlbumType;
    /**
     * An annotation applies to the next declaration even with a blank line in between, so this one
     * maps mProgramName.
     */
    @JSONField(name = "chapterName")

    public String mProgramName;         //章节名
    @JSONField(name = "author")

    public String mAuthor;
    @JSONField(name = "assetStatus")

    public int mAssetStatus;
    @JSONField(name = "authorList")

    public List<AuthorList> mAuthorList;
    @JSONField(name = "speakerName")

    public String mPlayer;
    @JSONField(name = "picUrl")

    public String mCoverPic;
    @JSONField(name = "speaker")

    public String speaker;
    @JSONField(name = "speakerDesc")
    public String mSpeakerDesc;
    public long storageSpace;
    public Speaker mSpeaker;
    public long timeStamp;// 用于排序

    public int count;

    public static class AuthorList {
        @JSONField(name = "id")

        public int id;

        @JSONField(name = "text")

        public String text;

        @JSONField(name = "type")

        public int type;

        @JSONField(name = "url")

        public String url;

        @JSONField(name = "name")

        public String name;
    }

    /**
     * Returns an empty string when there is no speaker or its intro is empty.
     */
    public String getAlbumSpeakerDesc() {
        String desc = "";
        if (mSpeaker == null) {
            mSpeaker = getSpeaker();
        }
        if (mSpeaker != null && !StringUtil.isEmpty(mSpeaker.intro)) {
            desc = mSpeaker.intro;
        }
        return desc;
    }

    /**
     * Parses only when speaker is non-empty; otherwise it returns the current mSpeaker, which may
     * be null. On a parse failure it returns null and mSpeaker stays unset, so a later call tries
     * parsing again.
     */
    private Speaker getSpeaker() {
        try {
            if (!StringUtil.isEmptyNull(speaker)) {
                mSpeaker = PluginRely.jsonToObject(speaker, Speaker.class);
            }
            return mSpeaker;
        } catch (JSONCodeException | JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * When mAuthor is empty, takes the name of the first mAuthorList entry with type 10 and stores
     * it in mAuthor. If nothing matches, the existing value is returned.
     */
    public String getAuthor() {
        if (TextUtils.isEmpty(mAuthor)) {
            if (mAuthorList != null && mAuthorList.size() > 0) {
                int size = mAuthorList.size();
                for (int i = 0; i < size; i++) {
                    if (mAuthorList.get(i).type == 10) {
                        mAuthor = mAuthorList.get(i).name;
                        break;
                    }
                }

            }
        }
        return mAuthor;
    }

    /**
     * Works the same way as getAuthor, but matches type 140 and stores the result in mPlayer.
     */
    public String getPlayer() {
        if (TextUtils.isEmpty(mPlayer)) {
            if (mAuthorList != null && mAuthorList.size() > 0) {
                int size = mAuthorList.size();
                for (int i = 0; i < size; i++) {
                    if (mAuthorList.get(i).type == 140) {
                        mPlayer = mAuthorList.get(i).name;
                        break;
                    }
                }

            }
        }
        return mPlayer;
    }

    public static class Speaker {
        @JSONField(name = "name")
        public String mSpeakerName;
        @JSONField(name = "intro")
        public String intro;
    }

    public String getSpeakerName() {
        String name = "";
        if (mSpeaker == null) {
            mSpeaker = getSpeaker();
        }
        if (mSpeaker != null && !StringUtil.isEmptyNull(mSpeaker.mSpeakerName)) {
            name = mSpeaker.mSpeakerName;
        }
        return name;
    }

    public VoiceAlbumInfo() {
    }


    /**
     * 获取下载分类
     */
    @Override
    public int getType() {
        // Returns 0 when StringUtil.isEmptyNull holds; otherwise a non-numeric mAlbumType throws
        // NumberFormatException.
        return StringUtil.isEmptyNull(mAlbumType)?0:Integer.parseInt(mAlbumType);
    }

    /**
     * 比较实体类是否相同
     */
    @Override
    public boolean checkEquals(VoiceAlbumInfo data) {
        // Only album ids are compared, so two chapters of the same album count as equal.
        return data != null && data.mVoiceAlbumId == mVoiceAlbumId;
    }


    @Override
    public int compareTo(@NonNull VoiceAlbumInfo info) {
        // Sorts in descending order. Example: with this at 100 and info at 200, the result is 1,
        // so the newer info comes first.
        return info.timeStamp > timeStamp ? 1 : (info.timeStamp == timeStamp ? 0 : -1);
    }

    /**
     * 获取bookId
     */
    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    /**
     * 获取bookName
     */
    @Override
    public String getBookName() {
        return mAlbumName;
    }

    /**
     * 获取chapterId
     */
    @Override
    public int getChapterId() {
        return mChapterId;
    }

    /**
     * 获取chapterName
     */
    @Override
    public String getChapterName() {
        return mProgramName;
    }


    /**
     * Reads mAuthor and mPlayer directly, so the mAuthorList fallback is reflected only if
     * getAuthor() or getPlayer() ran earlier. With both names set the result is "作者：A  演播：P".
     */
    public String getTingAuthor() {

        String ret = "";
        if (!StringUtil.isEmpty(mAuthor) && !StringUtil.isEmptyNull(mPlayer)) {
            ret = "作者：" + mAuthor + "  " + "演播：" + mPlayer;
        } else if (!StringUtil.isEmptyNull(mAuthor)) {
            ret = "作者：" + mAuthor;
        } else if (!StringUtil.isEmptyNull(mPlayer)) {
            ret = "演播：" + mPlayer;
        }
        return ret;
    }

    /**
     * chapterId is ignored. The text comparison means "0012" does not match album id 12.
     */
    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        if (StringUtil.isEmptyNull(bookId)) {
            return false;
        }
        return bookId.equals(String.valueOf(mVoiceAlbumId));
    }
}
