/*
 * A Parcelable record of which reading settings changed, held as four flags plus a
 * Config_Read_Summary, so it can travel in an Intent or Bundle. writeToParcel and the Parcel
 * constructor must use the same order, four flag bytes and then the summary. Any field added to
 * one side must be added at the same position on the other.
 */
package com.torbedor.iReader.setting.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.read.Config.Config_Read_Summary;

public class ReadSettingChangeRecorder implements Parcelable {

    public boolean        rowSpaceChanged;
    public boolean        brightnessFollowSysChanged;
    public boolean        volumeTurnPageChanged;
    public boolean        fullScreenTurnPageChanged;

    public Config_Read_Summary summary;

    public ReadSettingChangeRecorder() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as byte 1 or 0, and the constructor reads it back as nonzero or
        // zero.
        dest.writeByte(this.rowSpaceChanged ? (byte) 1 : (byte) 0);
        dest.writeByte(this.brightnessFollowSysChanged ? (byte) 1 : (byte) 0);
        dest.writeByte(this.volumeTurnPageChanged ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fullScreenTurnPageChanged ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.summary, flags);
    }

    public ReadSettingChangeRecorder(Parcel in) {
        this.rowSpaceChanged = in.readByte() != 0;
        this.brightnessFollowSysChanged = in.readByte() != 0;
        this.volumeTurnPageChanged = in.readByte() != 0;
        this.fullScreenTurnPageChanged = in.readByte() != 0;
        // The summary's class loader lets readParcelable find Config_Read_Summary; a null summary
        // written out is read back as null.
        this.summary = in.readParcelable(Config_Read_Summary.class.getClassLoader());
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ReadSettingChangeRecorder> CREATOR
            = new Creator<ReadSettingChangeRecorder>() {
        @Override
        public ReadSettingChangeRecorder createFromParcel(Parcel source) {
            return new ReadSettingChangeRecorder(source);
        }

        @Override
        public ReadSettingChangeRecorder[] newArray(int size) {
            return new ReadSettingChangeRecorder[size];
        }
    };
}
