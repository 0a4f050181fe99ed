package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The author of a note. Parcelable so a Note can carry it.
 */
public class User implements Parcelable {

    public String name;
    public String nick;
    public String avatar;

    public User() {
    }

    public User(Parcel in) {
        this.name = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same order as the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
