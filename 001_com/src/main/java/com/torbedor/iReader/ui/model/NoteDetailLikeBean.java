/*
 * Holds one user who liked a note, with only an id, nick and avatar. It carries a style name and
 * is parceled as three strings in a fixed order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.report.Styled;

public class NoteDetailLikeBean implements Styled, Parcelable {

    public String id;
    public String nick;
    public String avatar;

    /**
     * Returns its own fixed key, distinct from the keys that the header and comment beans return.
     */
    @Override
    public String getStyleName() {
        return "STYLE_NOTE_DETAIL_LIKE";
    }

    public NoteDetailLikeBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are read back by position, so this order must match the Parcel constructor.
        dest.writeString(this.id);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
    }

    public NoteDetailLikeBean(Parcel in) {
        this.id = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
    }

    public static final Parcelable.Creator<NoteDetailLikeBean> CREATOR = new Parcelable.Creator<NoteDetailLikeBean>() {
        @Override
        public NoteDetailLikeBean createFromParcel(Parcel source) {
            return new NoteDetailLikeBean(source);
        }

        @Override
        public NoteDetailLikeBean[] newArray(int size) {
            return new NoteDetailLikeBean[size];
        }
    };
}
