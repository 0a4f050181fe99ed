/*
 * Describes the note shown at the top of a note detail screen: its author, reaction counts, text,
 * quoted range and creation time. It reports a style name through Styled. It is Parcelable,
 * writing every field in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.report.Styled;

public class NoteDetailHeaderBean implements Styled, Parcelable {

    public int bookId;
    public String id;
    public String uuid;
    public String name;
    public String nick;
    public String avatar;
    /**
     * Dislike and like state are kept as separate flags with separate counts. likeNum is a String
     * while unlikedNum is an int, so they are parceled with different calls.
     */
    public boolean unliked;
    public int unlikedNum;
    public boolean liked;
    public String likeNum;
    public String content;
    public String time;
    public int commentNum;
    public String note;

    public String start;
    public String end;
    public long createTime;

    /**
     * Returns the fixed key this bean reports through Styled.
     */
    @Override
    public String getStyleName() {
        return "STYLE_NOTE_DETAIL_HEADER";
    }

    public NoteDetailHeaderBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeString(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
        // Each boolean goes through the Parcel as one byte, 1 for true and 0 for false, and the
        // constructor treats any non-zero byte as true.
        dest.writeByte(this.unliked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unlikedNum);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeString(this.likeNum);
        dest.writeString(this.content);
        dest.writeString(this.time);
        dest.writeInt(this.commentNum);
        dest.writeString(this.note);
        dest.writeString(this.start);
        dest.writeString(this.end);
        // createTime is the only long, so it is written with writeLong and must be read with
        // readLong at the same last position.
        dest.writeLong(this.createTime);
    }

    public NoteDetailHeaderBean(Parcel in) {
        this.bookId = in.readInt();
        this.id = in.readString();
        this.uuid = in.readString();
        this.name = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
        this.unliked = in.readByte() != 0;
        this.unlikedNum = in.readInt();
        this.liked = in.readByte() != 0;
        this.likeNum = in.readString();
        this.content = in.readString();
        this.time = in.readString();
        this.commentNum = in.readInt();
        this.note = in.readString();
        this.start = in.readString();
        this.end = in.readString();
        this.createTime = in.readLong();
    }

    public static final Parcelable.Creator<NoteDetailHeaderBean> CREATOR = new Parcelable.Creator<NoteDetailHeaderBean>() {
        @Override
        public NoteDetailHeaderBean createFromParcel(Parcel source) {
            return new NoteDetailHeaderBean(source);
        }

        @Override
        public NoteDetailHeaderBean[] newArray(int size) {
            return new NoteDetailHeaderBean[size];
        }
    };
}
