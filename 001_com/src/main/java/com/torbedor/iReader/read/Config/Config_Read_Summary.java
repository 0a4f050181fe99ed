/*
 * Lightweight summary of one theme, style or layout preference file: display name, file name,
 * thumbnail and sort weight. ConfigMgr sorts lists of these ascending by weight. It also parcels
 * them by writing the four fields in a fixed order that the Parcel constructor reads back in the
 * same order.
 */
package com.torbedor.iReader.read.Config;

import android.os.Parcel;
import android.os.Parcelable;

public class Config_Read_Summary implements Parcelable, Comparable<Config_Read_Summary>
{
    public String name;
    public String file;
    public String thumb;
    public int    weight;

    public static final Parcelable.Creator<Config_Read_Summary> CREATOR = new Parcelable.Creator<Config_Read_Summary>()
                                                                        {
                                                                            public Config_Read_Summary createFromParcel(Parcel in)
                                                                            {
                                                                                return new Config_Read_Summary(in);
                                                                            }

                                                                            public Config_Read_Summary[] newArray(int size)
                                                                            {
                                                                                return new Config_Read_Summary[size];
                                                                            }
                                                                        };

    public int describeContents()
    {
        return 0;
    }

    /**
     * Ascending order by weight. Example: -1000 compared with 0 gives -1000, so the custom theme
     * sorts first.
     */
    public int compareTo(Config_Read_Summary another)
    {
        return this.weight - another.weight;
    }

    /**
     * The write order (name, file, thumb, weight) must match the read order in the Parcel
     * constructor, or the fields are restored into the wrong members.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.name);
        dest.writeString(this.file);
        dest.writeString(this.thumb);
        dest.writeInt(this.weight);
    }

    public Config_Read_Summary(Parcel in)
    {
        this.name = in.readString();
        this.file = in.readString();
        this.thumb = in.readString();
        this.weight = in.readInt();
    }

    /**
     * Needed for ConfigMgr, which fills the public fields directly after construction.
     */
    public Config_Read_Summary()
    {

    }
}
