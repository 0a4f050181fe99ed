package com.torbedor.iReader.module.idriver.uiLib.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an audio item: a playback URL, display texts, a total time kept as a
 * string, the texts and links for a notification, and an extension Bundle. The Parcel constructor
 * reads the fields in exactly the order that writeToParcel writes them, so the two methods must
 * change together.
 */
public class AudioInfo implements Parcelable {
    public String mUrl;
    public String mTitle;
    public String mContent;
    public String mSubContent;
    public String mTotalTime;

    public String mNotificationTitle;
    public String mNotificationMsg;
    public String mNotificationCoverUrl;
    public String mNotificationJumpUrl;
    public Bundle mExt;

    public AudioInfo() {
    }

    /**
     * Reads nine strings and then one Bundle. Adding or reordering a field here without doing the
     * same in writeToParcel shifts every later read and corrupts the rebuilt object.
     */
    public AudioInfo(Parcel in) {
        mUrl = in.readString();
        mTitle = in.readString();
        mContent = in.readString();
        mSubContent = in.readString();
        mTotalTime = in.readString();
        mNotificationTitle = in.readString();
        mNotificationMsg = in.readString();
        mNotificationCoverUrl = in.readString();
        mNotificationJumpUrl = in.readString();
        mExt = in.readBundle();
    }

    /**
     * Android uses this to rebuild AudioInfo instances, and arrays of them, when they are
     * unparceled, for example from an Intent extra or a Bundle.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeString(mSubContent);
        dest.writeString(mTotalTime);
        dest.writeString(mNotificationTitle);
        dest.writeString(mNotificationMsg);
        dest.writeString(mNotificationCoverUrl);
        dest.writeString(mNotificationJumpUrl);
        dest.writeBundle(mExt);
    }
}
