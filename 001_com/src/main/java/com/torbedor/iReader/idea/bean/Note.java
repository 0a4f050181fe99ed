/*
 * Holds one note as public fields with getters and setters, and moves it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor go through the same
 * thirteen fields in the same order, and CREATOR hands each parcel to that constructor. setContent
 * keeps remarkFormat in step with content by turning the stored text into a Spanned. The type
 * field marks a note as first or normal.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import app.model.UiTyped;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.util.StringUtil;

public class Note implements UiTyped, Parcelable {

    public int id;
    public boolean liked;
    public int reply_num;
    public int like_num;
    public int is_author;
    public String name;
    public String ts;
    public String content;
    public NoteCircle circle;
    public User user;
    public ExtendInfo ext;
    public String rel;
    /**
     * Only setContent assigns this, so assigning the public content field directly leaves it stale
     * or null.
     */
    public Spanned remarkFormat;
    public int type = NOTE_TYPE_NORMAL;

    /**
     * Values for type; a new note is NOTE_TYPE_NORMAL (0) until setType or the Parcel constructor
     * sets another value.
     */
    public static final int NOTE_TYPE_FIRST = 1;
    public static final int NOTE_TYPE_NORMAL = 0;

    public Note() {
    }

    public NoteCircle getCircle() {
        return circle;
    }

    public String getContent() {
        return content;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public int getId() {
        return id;
    }

    public int getLikeNum() {
        return like_num;
    }

    public String getName() {
        return name;
    }

    public String getRel() {
        return rel;
    }

    public int getType() {
        return type;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public String getTs() {
        return ts;
    }

    public User getUser() {
        return user;
    }

    /**
     * Only the exact value 1 counts, so is_author values of 0 or 2 both give false.
     */
    public boolean isAuthor() {
        return is_author == 1;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public void setContent(String content) {
        this.content = content;
        // StringUtil.isEmpty picks the branch: empty content sets remarkFormat to null instead of
        // parsing, so code reading remarkFormat must handle null.
        remarkFormat = StringUtil.isEmpty(this.content) ? null : ZyEditorHelper.fromHtml(this.content);
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Takes the raw int rather than a boolean; isAuthor reads it back as true only for 1.
     */
    public void setAuthorFlag(int is_author) {
        this.is_author = is_author;
    }

    public void setLikeNum(int like_num) {
        this.like_num = like_num;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public void setReplyNum(int reply_num) {
        this.reply_num = reply_num;
    }


    public void setTs(String ts) {
        this.ts = ts;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, because a Parcel holds values
        // by position and not by name, so a new field goes at the same spot in both.
        dest.writeInt(this.id);
        // liked goes out as one byte, 1 for true and 0 for false, and the constructor turns it
        // back with != 0.
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reply_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.is_author);
        dest.writeString(this.name);
        dest.writeString(this.ts);
        dest.writeString(this.content);
        // Nested objects are written through their own Parcelable code, and writeParcelable
        // accepts a null field.
        dest.writeParcelable(this.circle, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.ext, flags);
        dest.writeString(this.rel);
        dest.writeInt(this.type);
    }

    public void setType(int type) {
        this.type = type;
    }

    public Note(Parcel in) {
        this.id = in.readInt();
        this.liked = in.readByte() != 0;
        this.reply_num = in.readInt();
        this.like_num = in.readInt();
        this.is_author = in.readInt();
        this.name = in.readString();
        this.ts = in.readString();
        this.content = in.readString();
        // Each nested read passes that type's class loader so the Parcel can find its CREATOR; a
        // null written above reads back as null.
        this.circle = in.readParcelable(NoteCircle.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        this.rel = in.readString();
        this.type = in.readInt();
    }

    /**
     * Lets Android rebuild a Note, or an array of them, from a Parcel through the constructor
     * below.
     */
    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public void setUser(User user) {
        this.user = user;
    }


    @Override
    public int getUIType() {
        // Returns the fixed value 5 for every note, whatever its type field holds.
        return 5;
    }
}
