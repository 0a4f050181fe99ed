package com.torbedor.iReader.module.idriver.uiLib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * Model of a book-news item. fastjson fills it from JSON, with each JSONField binding the key of
 * the same name, and it travels between components as a Parcelable. Several ints start at non-zero
 * defaults: picWidth, picHeight and isSubscribe at -1, and status at 1. These stay in place when
 * the JSON omits those keys. isShowTitle and isHideLine have no JSONField annotation but are still
 * written to and read from the Parcel.
 */
public class CommonBookNewsInfo implements Parcelable {
    @JSONField(name = "id")
    public int id;
    @JSONField(name = "title")
    public String title;
    @JSONField(name = "author")
    public String author;
    @JSONField(name = "content")
    public String content;
    @JSONField(name = "link")
    public String link;
    @JSONField(name = "type")
    public int type;//类型
    @JSONField(name = "picUrl")
    public String picUrl;
    /**
     * Starts at -1 rather than 0, so an item whose JSON has no picWidth can be told apart from one
     * that sends 0. The same holds for picHeight.
     */
    @JSONField(name = "picWidth")
    public int picWidth = -1;
    @JSONField(name = "picHeight")
    public int picHeight = -1;
    @JSONField(name = "publishTime")
    public String publishTime;
    @JSONField(name = "subjectId")
    public String subjectId;
    @JSONField(name = "subjectName")
    public String subjectName;
    @JSONField(name = "portrait")
    public String portrait;//头像
    @JSONField(name = "viewNum")
    public int viewNum;
    @JSONField(name = "isSubscribe")
    public int isSubscribe = -1;

    @JSONField(name = "status")
    public int status = 1;

    @JSONField(name = "isNotice")
    public int isNotice;//是否可以提醒
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "description")
    public String description;
    @JSONField(name = "url")
    public String url;
    @JSONField(name = "subscribeNum")
    public int subscribeNum;

    /**
     * Stays null when the JSON has no pictures key. writeStringList and createStringArrayList
     * carry a null list through a Parcel as null.
     */
    @JSONField(name = "pictures")
    public ArrayList<String> pictures;

    @JSONField(name = "dateStatus")
    public String dateStatus;

    public boolean isShowTitle;
    public boolean isHideLine = false;//是否隐藏线

    public static final Creator<CommonBookNewsInfo> CREATOR = new Creator<CommonBookNewsInfo>() {
        @Override
        public CommonBookNewsInfo createFromParcel(Parcel in) {
            return new CommonBookNewsInfo(in);
        }

        @Override
        public CommonBookNewsInfo[] newArray(int size) {
            return new CommonBookNewsInfo[size];
        }
    };

    /**
     * Keeps the defaults from the field initializers. The Parcel constructor, by contrast,
     * overwrites every field with parceled values.
     */
    public CommonBookNewsInfo() {

    }

    /**
     * Reads fields in writeToParcel's order, which is not declaration order. status comes after
     * subscribeNum, and isNotice comes right after isSubscribe, so both methods must change in
     * step. The two booleans close the stream as single bytes.
     */
    public CommonBookNewsInfo(Parcel in) {
        id = in.readInt();
        title = in.readString();
        author = in.readString();
        content = in.readString();
        link = in.readString();
        type = in.readInt();
        picUrl = in.readString();
        picWidth = in.readInt();
        picHeight = in.readInt();
        publishTime = in.readString();
        subjectId = in.readString();
        subjectName = in.readString();
        portrait = in.readString();
        viewNum = in.readInt();
        isSubscribe = in.readInt();
        isNotice = in.readInt();
        name = in.readString();
        description = in.readString();
        url = in.readString();
        subscribeNum = in.readInt();
        status = in.readInt();
        pictures = in.createStringArrayList();
        dateStatus = in.readString();
        isShowTitle = in.readByte() != 0;
        isHideLine = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(content);
        dest.writeString(link);
        dest.writeInt(type);
        dest.writeString(picUrl);
        dest.writeInt(picWidth);
        dest.writeInt(picHeight);
        dest.writeString(publishTime);
        dest.writeString(subjectId);
        dest.writeString(subjectName);
        dest.writeString(portrait);
        dest.writeInt(viewNum);
        dest.writeInt(isSubscribe);
        dest.writeInt(isNotice);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeInt(subscribeNum);
        dest.writeInt(status);
        dest.writeStringList(pictures);
        dest.writeString(dateStatus);
        dest.writeByte((byte) (isShowTitle ? 1 : 0));
        dest.writeByte((byte) (isHideLine ? 1 : 0));
    }
}
