package com.torbedor.iReader.module.idriver.uiLib.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model of one comment. It holds author names and avatar, like state and count, a
 * quoted passage with its author, the owning book, and display state for collapsing the content
 * and the quote to a line limit. Equality depends only on circleId and id, so two comments with
 * the same pair match whatever else differs.
 */
public class CommentInfo implements Parcelable {

    public static final int STYLE_SHORT = 1;
    public static final int STYLE_OWNER = 2;
    public static final int STYLE_EXT_ONE = 3;
    public static final int STYLE_EXT_TWO = 4;
    public static final int STYLE_EXT_THREE = 5;
    public static final int STYLE_EXT_FOUR = 6;
    public static final int STYLE_EXT_FIVE = 7;

    public static final int STATUS_QUOTE_DEL = 1;
    public static final int STATUS_EXT_ONE = 2;
    public static final int STATUS_EXT_TWO = 3;
    public static final int STATUS_EXT_THREE = 4;
    public static final int STATUS_EXT_FOUR = 5;

    public int style;//评论样式

    public String circleId;
    public int id;//评论ID
    public String content;//内容
    public boolean liked;//当前用户是否点赞过
    public int likeNum;//赞数
    public String likeNumText;
    public String publishTime;//发布时间
    public String userName;//用户名称
    public String userNick;//用户昵称
    public String userAvatar;//用户头像
    public String quote;//引用文本,
    public String quoteUserName;//引用用户名称
    public String quoteUserNick;//引用用户昵称

    /**
     * Defaults to true for objects built with the no-arg constructor. The Parcel constructor
     * overwrites it with the stored byte.
     */
    public boolean canShare = true;//能不能分享
    public String bookId;//书籍ID
    public String bookName;//书籍名字
    public boolean isContentStretch;//内容缩起展开
    public boolean isQuoteStretch;//引用缩起展开
    public int contentMaxLine;//内容最大行数
    public int quoteMaxLine;//引用最大行数

    public int status;//用于区别各个类型
    public Bundle mExt;

    public CommentInfo() {

    }

    /**
     * Reads in writeToParcel's order, which is not declaration order: contentMaxLine follows
     * isContentStretch, and only then comes isQuoteStretch. Each boolean travels as one byte, and
     * any nonzero byte means true.
     */
    public CommentInfo(Parcel in) {
        style = in.readInt();
        circleId = in.readString();
        id = in.readInt();
        content = in.readString();
        liked = in.readByte() != 0;
        likeNum = in.readInt();
        likeNumText = in.readString();
        publishTime = in.readString();
        userName = in.readString();
        userNick = in.readString();
        userAvatar = in.readString();
        quote = in.readString();
        quoteUserName = in.readString();
        quoteUserNick = in.readString();
        canShare = in.readByte() != 0;
        bookId = in.readString();
        bookName = in.readString();
        isContentStretch = in.readByte() != 0;
        contentMaxLine = in.readInt();
        isQuoteStretch = in.readByte() != 0;
        quoteMaxLine = in.readInt();
        status = in.readInt();
        mExt = in.readBundle();
    }

    public static final Creator<CommentInfo> CREATOR = new Creator<CommentInfo>() {
        @Override
        public CommentInfo createFromParcel(Parcel in) {
            return new CommentInfo(in);
        }

        @Override
        public CommentInfo[] newArray(int size) {
            return new CommentInfo[size];
        }
    };

    /**
     * Returns true only when the argument is a CommentInfo whose circleId is non-null and equal to
     * this one's and whose id is the same. For example, circleId "a" with id 5 equals any comment
     * holding "a" and 5, whatever its content or likes. A null circleId on the argument always
     * gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CommentInfo)) {
            return false;
        }
        CommentInfo comment = (CommentInfo) o;
        return comment.circleId != null && comment.circleId.equals(circleId)
                && comment.id == id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(style);
        dest.writeString(circleId);
        dest.writeInt(id);
        dest.writeString(content);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(likeNum);
        dest.writeString(likeNumText);
        dest.writeString(publishTime);
        dest.writeString(userName);
        dest.writeString(userNick);
        dest.writeString(userAvatar);
        dest.writeString(quote);
        dest.writeString(quoteUserName);
        dest.writeString(quoteUserNick);
        dest.writeByte((byte) (canShare ? 1 : 0));
        dest.writeString(bookId);
        dest.writeString(bookName);
        dest.writeByte((byte) (isContentStretch ? 1 : 0));
        dest.writeInt(contentMaxLine);
        dest.writeByte((byte) (isQuoteStretch ? 1 : 0));
        dest.writeInt(quoteMaxLine);
        dest.writeInt(status);
        dest.writeBundle(mExt);
    }
}
