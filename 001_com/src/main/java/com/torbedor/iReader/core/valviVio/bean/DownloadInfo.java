/*
 * Describes what to download for a book or chapter, filled by fastjson from server names and
 * carried as a Parcelable. Server names differ from field names: "FileId" becomes bookId,
 * "FileName" becomes bookName and "BookName" becomes bookDisplayName. skipDrm and source are set
 * locally rather than parsed. The Parcel constructor reads fields in the same order writeToParcel
 * writes them.
 */
package com.torbedor.iReader.core.valviVio.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.reject.VersionCode;

public class DownloadInfo implements Parcelable {
    @JSONField(name = "ChapterId")
    public int chapterId;

    @JSONField(name = "FeeUnit")
    public int feeUnit;

    @JSONField(name = "Type")
    public int type;

    /**
     * The server's "FileId" is stored as the book id.
     */
    @JSONField(name = "FileId")
    public int bookId;

    /**
     * bookName takes "FileName", while the readable title arrives as "BookName" in
     * bookDisplayName.
     */
    @JSONField(name = "FileName")
    public String bookName;

    @JSONField(name = "BookName")
    public String bookDisplayName;

    @JSONField(name = "FileSize")
    public int fileSize;

    @JSONField(name = "DownloadUrl")
    public String downloadUrl;

    @JSONField(name = "Ebk3DownloadUrl")
    public String ebk3DownloadUrl;

    @JSONField(name = "Version")
    public int version;

    @JSONField(name = "chapterPreReadUrl")
    public String chapterPreReadUrl;


    @VersionCode(10500)
    @JSONField(name = "EndChapterId")
    public int endChapterId;

    // 无需传入字段
    public boolean skipDrm;
    /**
     * Carries no JSONField annotation.
     */
    public int source;


    public DownloadInfo() {
    }

    /**
     * Leaves out bookDisplayName and endChapterId.
     */
    @Override
    public String toString() {
        return "DownloadInfo{" +
                "chapterId=" + chapterId +
                ", feeUnit=" + feeUnit +
                ", type=" + type +
                ", bookId=" + bookId +
                ", bookName='" + bookName + '\'' +
                ", fileSize=" + fileSize +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", ebk3DownloadUrl='" + ebk3DownloadUrl + '\'' +
                ", version=" + version +
                ", chapterPreReadUrl=" + chapterPreReadUrl +
                ", skipDrm=" + skipDrm +
                ", source=" + source +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * bookDisplayName and endChapterId follow chapterPreReadUrl here, unlike their declaration
     * order; the constructor must keep this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.chapterId);
        dest.writeInt(this.feeUnit);
        dest.writeInt(this.type);
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.fileSize);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.ebk3DownloadUrl);
        dest.writeInt(this.version);
        dest.writeString(this.chapterPreReadUrl);
        dest.writeString(this.bookDisplayName);
        dest.writeInt(this.endChapterId);
        // Stored as one byte, 1 for true; the reader treats any non-zero byte as true.
        dest.writeByte(this.skipDrm ? (byte) 1 : (byte) 0);
        dest.writeInt(this.source);
    }

    /**
     * Mirrors writeToParcel field by field; a mismatch shifts every later value.
     */
    public DownloadInfo(Parcel in) {
        this.chapterId = in.readInt();
        this.feeUnit = in.readInt();
        this.type = in.readInt();
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.fileSize = in.readInt();
        this.downloadUrl = in.readString();
        this.ebk3DownloadUrl = in.readString();
        this.version = in.readInt();
        this.chapterPreReadUrl = in.readString();
        this.bookDisplayName = in.readString();
        this.endChapterId = in.readInt();
        this.skipDrm = in.readByte() != 0;
        this.source = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
