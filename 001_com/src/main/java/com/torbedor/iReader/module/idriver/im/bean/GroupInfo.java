/*
 * Parcelable holder for an IM group's id, name, member count, description and avatar list; the
 * CREATOR rebuilds instances from a Parcel.
 */
package com.torbedor.iReader.module.idriver.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GroupInfo implements Parcelable {


    public String groupId;

    public String groupName;

    public int memberCount;

    public String groupDesc;

    public List<String> avatar ;


    public GroupInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field: string, string, int, string,
     * string list. Changing one side alone misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.groupId);
        dest.writeString(this.groupName);
        dest.writeInt(this.memberCount);
        dest.writeString(this.groupDesc);
        dest.writeStringList(this.avatar);
    }

    public GroupInfo(Parcel in) {
        this.groupId = in.readString();
        this.groupName = in.readString();
        this.memberCount = in.readInt();
        this.groupDesc = in.readString();
        // A null avatar list written by writeStringList comes back as null here, not as an empty
        // list.
        this.avatar = in.createStringArrayList();
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel source) {
            return new GroupInfo(source);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
