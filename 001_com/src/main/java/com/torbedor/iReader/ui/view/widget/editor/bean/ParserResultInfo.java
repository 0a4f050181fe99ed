/*
 * Collects the result of parsing editor content: the text, a builder for it, and the books and
 * images found as spans. addBook and addImg create their lists lazily, so either list may be null
 * until a span is added. The getters turn the lists into a comma-joined id or URL string or into a
 * JSON array of resource entries, and the whole object passes through a Parcel.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyBookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.ZyImgSpan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc 解析结果class
 */

public class ParserResultInfo implements Parcelable {

    public String content;
    public StringBuilder contentBuilder;
    public List<BookInsertInfo> bookList;
    public List<ImgInsertInfo> picList;
    public String draftExt;

    /**
     * Adds the span's book only when it exists and has a bookId above zero; returns the new list
     * size, or -1 when nothing was added.
     */
    public int addBook(ZyBookSpan span) {
        int retSize = -1;
        if (span != null && span.getSource() != null && span.getSource().bookId > 0) {
            if (bookList == null) {
                bookList = new ArrayList<>();
            }
            bookList.add(span.getSource());
            retSize = bookList.size();
        }
        return retSize;

    }

    /**
     * Unlike addBook, any non-null source is accepted with no id check; returns the new size, or
     * -1.
     */
    public int addImg(ZyImgSpan span) {
        int retSize = -1;
        if (span != null && span.getSource() != null) {
            if (picList == null) {
                picList = new ArrayList<>();
            }
            picList.add(span.getSource());
            retSize = picList.size();
        }
        return retSize;
    }

    /**
     * Starts with empty text and a fresh builder, but null lists; callers of the getters get an
     * empty result until something is added.
     */
    public ParserResultInfo() {
        content = "";
        contentBuilder = new StringBuilder();
        bookList = null;
        picList = null;
    }

    /**
     * Prefixes each id with "B" and joins with commas, so books 12 and 34 give "B12,B34"; no books
     * give "".
     */
    public String getBooksFormated() {
        String str = "";
        if (bookList != null && bookList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (BookInsertInfo info : bookList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("B").append(info.bookId);
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Joins saveImgurl values with commas in insertion order; an empty or null list gives "".
     */
    public String getImgsFormated() {
        String str = "";
        if (picList != null && picList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (ImgInsertInfo info : picList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(info.saveImgurl);
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * 普通书、听书统一格式使用<br>
     * {"res_type":"book","res_addr":12345}<br>
     * {"res_type":"ting","res_addr":22345}<br>
     * {"res_type":"pic","res_addr":"52001/10/1002892"}<br>
     */
    @VersionCode(11200)
    public String getJsonFormatResLis() {
        try {
            JSONArray array = new JSONArray();
            JSONObject obj = null;
            if (bookList != null && bookList.size() > 0) {
                for (BookInsertInfo info : bookList) {
                    obj = new JSONObject();
                    // Voice and album book types are labelled "ting", all other book types "book",
                    // and all books come before the images in the array.
                    obj.put("res_type", (info.bookType == CONSTANT.BOOKTYPE_VOICE || info.bookType == CONSTANT.BOOKTYPE_ALBUM) ? "ting" : "book");
                    obj.put("res_addr", info.bookId);
                    array.put(obj);
                }
            }
            if (picList != null && picList.size() > 0) {
                for (ImgInsertInfo info : picList) {
                    obj = new JSONObject();
                    obj.put("res_type", "pic");
                    obj.put("res_addr", info.saveImgurl);
                    array.put(obj);
                }
            }
            return array.toString();
        } catch (JSONException e) {
            // On a JSON error the method falls through and returns "", not a partial array.
            LOG.e(e);
        }
        return "";

    }

    public static final Creator<ParserResultInfo> CREATOR = new Creator<ParserResultInfo>() {
        @Override
        public ParserResultInfo createFromParcel(Parcel in) {
            return new ParserResultInfo(in);
        }

        @Override
        public ParserResultInfo[] newArray(int size) {
            return new ParserResultInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        // The builder goes through Java serialization, which StringBuilder supports; the lists are
        // written as typed lists, and a null list comes back as null.
        dest.writeSerializable(contentBuilder);
        dest.writeTypedList(bookList);
        dest.writeTypedList(picList);
        dest.writeString(draftExt);
    }

    /**
     * Reads content, builder, book list, image list and draftExt in the same order writeToParcel
     * wrote them.
     */
    public ParserResultInfo(Parcel in) {
        content = in.readString();
        contentBuilder = (StringBuilder) in.readSerializable();
        bookList = in.createTypedArrayList(BookInsertInfo.CREATOR);
        picList = in.createTypedArrayList(ImgInsertInfo.CREATOR);
        draftExt = in.readString();
    }

}
