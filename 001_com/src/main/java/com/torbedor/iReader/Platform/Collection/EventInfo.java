/*
 * Models one behavior-report event as public string fields for the report type, page, referrer and
 * resource details, optional book identity fields, and an extension payload held as raw text in
 * ext or as a JSONObject. getJsonObject flattens the non-empty fields into a JSONObject under
 * snake_case keys, and getJsonStr serializes that object. writeToParcel and the Parcel constructor
 * move the same thirteen values in one fixed order, so an instance can travel through a Parcel via
 * CREATOR. addExtInfo builds the JSONObject extension lazily, and when serializing, that object
 * takes priority over the ext string.
 */
package com.torbedor.iReader.Platform.Collection;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torbedor.iReader.reject.VersionCode;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo implements Parcelable {
    public String         report_type;
    public String         page;
    public String         refer;
    public String         res_type;
    public String         res_id;
    public String         res_name;
    public String         res_pos;
    public String         res_style;
    public String         ext;

    @VersionCode(20100)
    public JSONObject     extJSONObject;

    @VersionCode(20900)
    public String bookId;
    @VersionCode(20900)
    public int bookType;
    @VersionCode(20900)
    public String bookName;

    public static final String TYPE_EXPOSE = "expose"; //列表上浏览

    public static final String TYPE_CLICK = "click"; //点击操作

    public static final String TYPE_SHOW = "show"; //命中起作用

    @Override
    public int describeContents() {
        return 0;
    }

    @VersionCode(20100)
    public void addExtInfo(String key, String value) {
        // The object is created on the first call, so events that never add extension keys keep it
        // null. putOpt skips the entry when the key or the value is null, and any JSONException is
        // swallowed.
        if (extJSONObject == null) {
            extJSONObject = new JSONObject();
        }
        try {
            extJSONObject.putOpt(key, value);
        } catch (JSONException ignore) {
        }
    }

    @VersionCode(20100)
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Null or empty fields are left out, so a consumer sees an absent key rather than an
            // empty string.
            if (!TextUtils.isEmpty(report_type)) {
                jsonObject.put("report_type", report_type);
            }
            if (!TextUtils.isEmpty(page)) {
                jsonObject.put("page", page);
            }
            if (!TextUtils.isEmpty(refer)) {
                jsonObject.put("refer", refer);
            }
            if (!TextUtils.isEmpty(res_type)) {
                jsonObject.put("res_type", res_type);
            }
            if (!TextUtils.isEmpty(res_id)) {
                jsonObject.put("res_id", res_id);
            }
            if (!TextUtils.isEmpty(res_name)) {
                jsonObject.put("res_name", res_name);
            }
            if (!TextUtils.isEmpty(res_pos)) {
                jsonObject.put("res_pos", res_pos);
            }
            if (!TextUtils.isEmpty(res_style)) {
                jsonObject.put("res_style", res_style);
            }
            // book_type and book_name are written only when bookId is non-empty. bookType is
            // written even when it is 0, and it is dropped entirely when bookId is empty.
            if (!TextUtils.isEmpty(bookId)) {
                jsonObject.put("book_id", bookId);
                jsonObject.put("book_type", bookType);
                if (!TextUtils.isEmpty(bookName)) {
                    jsonObject.put("book_name", bookName);
                }
            }
            // The JSONObject extension wins, and the ext string is used only when no object was
            // built.
            if (extJSONObject != null) {
                jsonObject.put("ext", extJSONObject);
            } else if (!TextUtils.isEmpty(ext)) {
                JSONObject extJson = null;
                try {
                    // If ext parses as a JSON object it is nested as an object; otherwise the raw
                    // text is stored. For example, ext "a=1" fails to parse and goes out as the
                    // string "a=1".
                    extJson = new JSONObject(ext);
                } catch (Exception e) {
                }
                jsonObject.put("ext", extJson != null ? extJson : ext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getJsonStr() {
        return getJsonObject().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read for read: nine strings, bookType,
        // then bookName, ext and the extension text. Adding a field means changing both methods in
        // the same position.
        dest.writeString(report_type);
        dest.writeString(page);
        dest.writeString(refer);
        dest.writeString(res_type);
        dest.writeString(res_id);
        dest.writeString(res_name);
        dest.writeString(res_pos);
        dest.writeString(res_style);
        dest.writeString(bookId);
        dest.writeInt(bookType);
        dest.writeString(bookName);
        dest.writeString(ext);
        // JSONObject is not Parcelable, so it travels as its text, or as null when absent.
        dest.writeString(extJSONObject != null ? extJSONObject.toString() : null);
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }

        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }
    };

    public EventInfo(Parcel in) {
        report_type = in.readString();
        page = in.readString();
        refer = in.readString();
        res_type = in.readString();
        res_id = in.readString();
        res_name = in.readString();
        res_pos = in.readString();
        res_style = in.readString();
        bookId = in.readString();
        bookType = in.readInt();
        bookName = in.readString();
        ext = in.readString();
        String extJsonStr = in.readString();
        // If the text does not parse, extJSONObject stays null and the extension is lost on this
        // side.
        if (extJsonStr != null) {
            try {
                extJSONObject = new JSONObject(extJsonStr);
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Used when callers build an event by assigning the public fields directly.
     */
    public EventInfo() {
    }
}
