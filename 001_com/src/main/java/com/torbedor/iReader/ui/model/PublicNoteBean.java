/*
 * Holds one public note with its author, reaction counts and text. compareTo orders these notes by
 * numeric id, so a list of them can be sorted. The Parcel constructor reads fields back in the
 * order writeToParcel writes them.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PublicNoteBean implements Parcelable, Comparable<PublicNoteBean> {
    public int id;
    public String uuid;
    public String name;
    public String nick;
    public String avatar;
    public boolean unliked;
    public int unlikedNum;
    public boolean liked;
    /**
     * Unlike the detail header bean, likeNum here is an int, so it is parceled with writeInt.
     */
    public int likeNum;
    public String content;
    public String time;
    public int commentNum;
    public String note;

    public PublicNoteBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Orders by subtracting ids: id 3 against id 7 gives -4, so 3 sorts first, and equal ids give
     * 0.
     */
    @Override
    public int compareTo(@NonNull PublicNoteBean bean) {
        return this.id - bean.id;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
        // Each boolean is one byte, 1 or 0, and is read back as true for any non-zero byte.
        dest.writeByte(this.unliked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unlikedNum);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.likeNum);
        dest.writeString(this.content);
        dest.writeString(this.time);
        dest.writeInt(this.commentNum);
        dest.writeString(this.note);
    }

    public PublicNoteBean(android.os.Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
        this.unliked = in.readByte() != 0;
        this.unlikedNum = in.readInt();
        this.liked = in.readByte() != 0;
        this.likeNum = in.readInt();
        this.content = in.readString();
        this.time = in.readString();
        this.commentNum = in.readInt();
        this.note = in.readString();
    }

    public static final Parcelable.Creator<PublicNoteBean> CREATOR = new Parcelable.Creator<PublicNoteBean>() {
        @Override
        public PublicNoteBean createFromParcel(android.os.Parcel source) {
            return new PublicNoteBean(source);
        }

        @Override
        public PublicNoteBean[] newArray(int size) {
            return new PublicNoteBean[size];
        }
    };
}
