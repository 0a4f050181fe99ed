/*
 * Carries what is needed to report one exposure: an id, the resource id, position, type and name,
 * an extension map, and a list of nested ExposeInfo for attached items. All convertExposeInfo
 * overloads funnel into the seven-argument version. They fill the missing resId and resPosition
 * with empty strings, and three of them route through overloads that build an extInfo map holding
 * parent_id and parent_name. The Parcelable methods write and read the fields in one fixed order,
 * recursing through CREATOR for the attached items.
 */
package com.torbedor.iReader.Platform.Collection.expose;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报曝光时需要的基本信息
 */
public class ExposeInfo implements Parcelable {
    /**
     * 书籍/书城的 id
     */
    public String id;

    /**
     * 资源 id
     */
    public String resId;

    /**
     * 资源位置，如书籍在首页/排行榜等
     */
    public String resPosition;

    /**
     * 资源类型，如书籍/赠现金活动等
     */
    public String resType;

    /**
     * 资源名称
     */
    public String resName;

    /**
     * Child exposures, each a full ExposeInfo that is parcelled recursively; the list may be null.
     */
    public List<ExposeInfo> attachExposeInfo;

    /**
     * 其他信息，如作者等
     */
    public Map<String, String> extInfo;

    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName) {
        // The empty strings here become parent_id and parent_name. For example, ("b1", "book",
        // "N") yields extInfo {parent_id: "", parent_name: ""}, empty resId and resPosition, and
        // no attached list.
        return convertExposeInfo(id, resType, resName, "", "");
    }

    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, List<ExposeInfo> attachExposeInfo) {
        // As above, the empty strings are the parent values, so extInfo gets both parent keys set
        // to "" and the attached list is kept.
        return convertExposeInfo(id, resType, resName, "", "", attachExposeInfo);
    }

    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, Map<String, String> extInfo) {
        // Here the empty strings are resId and resPosition. extInfo is used as given, and no
        // parent keys are added to it.
        return convertExposeInfo(id, resType, resName, "", "", extInfo, null);
    }

    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, Map<String, String> extInfo, List<ExposeInfo> attachExposeInfo) {
        return convertExposeInfo(id, resType, resName, "", "", extInfo, attachExposeInfo);
    }

    /**
     * @param id 书籍/书城/活动 id
     * @param resType 资源类型，如书籍/赠现金活动等
     * @param resName 资源名称
     * @param parent_id 父级 id，放入 extInfo
     * @param parent_name 父级名称，放入 extInfo
     */
    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, String parent_id, String parent_name) {
        // A new HashMap is built on each call, so separate results never share one map. Null
        // parent values are stored as null.
        Map<String, String> map = new HashMap<>();
        map.put("parent_id", parent_id);
        map.put("parent_name", parent_name);
        return convertExposeInfo(id, resType, resName, "", "", map, null);
    }

    /**
     * @param id 书籍/书城/活动 id
     * @param resType 资源类型，如书籍/赠现金活动等
     * @param resName 资源名称
     * @param parent_id 父级 id，放入 extInfo
     * @param parent_name 父级名称，放入 extInfo
     */
    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, String parent_id, String parent_name, List<ExposeInfo> attachExposeInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("parent_id", parent_id);
        map.put("parent_name", parent_name);
        return convertExposeInfo(id, resType, resName, "", "", map, attachExposeInfo);
    }

    /**
     * Every argument is stored by reference; the map and list are not copied, so later changes the
     * caller makes show up in this object.
     */
    public static ExposeInfo convertExposeInfo(@NonNull String id, String resType, String resName, String resId, String resPosition, Map<String, String> extInfo, List<ExposeInfo> attachExposeInfo) {
        ExposeInfo exposeInfo = new ExposeInfo();
        exposeInfo.id = id;
        exposeInfo.resId = resId;
        exposeInfo.resType = resType;
        exposeInfo.resName = resName;
        exposeInfo.resPosition = resPosition;
        exposeInfo.extInfo = extInfo;
        exposeInfo.attachExposeInfo = attachExposeInfo;
        return exposeInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(resId);
        dest.writeString(resPosition);
        dest.writeString(resType);
        dest.writeString(resName);
        // A null list or null map is written as a marker and comes back as null on the reading
        // side. The order of these seven writes must match the constructor.
        dest.writeTypedList(attachExposeInfo);
        dest.writeMap(extInfo);
    }

    public static final Creator<ExposeInfo> CREATOR = new Creator<ExposeInfo>() {

        @Override
        public ExposeInfo[] newArray(int size) {
            return new ExposeInfo[size];
        }

        @Override
        public ExposeInfo createFromParcel(Parcel in) {
            return new ExposeInfo(in);
        }
    };

    public ExposeInfo(Parcel in) {
        id = in.readString();
        resId = in.readString();
        resPosition = in.readString();
        resType = in.readString();
        resName = in.readString();
        attachExposeInfo = in.createTypedArrayList(CREATOR);
        // The map always comes back as a HashMap, whatever Map type was written.
        extInfo = in.readHashMap(ExposeInfo.class.getClassLoader());
    }

    /**
     * Used by convertExposeInfo, which then fills every field itself.
     */
    public ExposeInfo() {
    }
}
