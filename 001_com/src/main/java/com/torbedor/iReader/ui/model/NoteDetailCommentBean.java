/*
 * Holds one comment on a note, along with the comment it replies to, and turns it into the
 * CommentInfo that the shared comment UI renders. buildCommentInfo copies the fields across and
 * packs display flags and the delete prompt into a Bundle. For parceling, the superclass state is
 * written first and then this class's own fields, so the Parcel constructor can read them back in
 * the same order.
 */
package com.torbedor.iReader.ui.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.idriver.uiLib.bean.CommentInfo;

import app.report.Styled;

public class NoteDetailCommentBean extends CommentInfo implements Styled, Parcelable {
    public String id;
    public String name;
    public String nick;
    public String avatar;
    public boolean liked;
    public int likeNum;
    public String content;
    public String time;
    public int status;
    public String bookId;

    /**
     * The comment this one replies to. When it is set, buildCommentInfo shows it as a quote, and
     * it is parceled as another NoteDetailCommentBean.
     */
    public NoteDetailCommentBean reply;

    public boolean isMyNote;

    /**
     * Returns a fresh CommentInfo rather than this object, so the result carries only the fields
     * set here plus the extras Bundle.
     */
    public CommentInfo buildCommentInfo(boolean canDelete, String noteId, boolean isDarkMode) {
        CommentInfo commentInfo = new CommentInfo();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isDarkMode", isDarkMode);
        bundle.putBoolean("canDelete", canDelete);
        bundle.putString("noteId", noteId);
        bundle.putInt("defaultAvatar", R.drawable.icon_default_avatar);
        String tip;
        // A non-empty name that matches the signed-in user gives the generic question. Any other
        // case, including an empty name, puts nick into the prompt.
        if (!TextUtils.isEmpty(this.name) && this.name.equals(Account.getInstance().getUserName())) {
            tip = "确认要删除这条评论吗？";
        } else {
            tip = "确认要删除" + this.nick + "的评论吗？";
        }
        bundle.putString("deleteTip", tip);
        commentInfo.mExt = bundle;
        commentInfo.canShare = false;
        commentInfo.style = 3;
        // The string id is parsed to the int id that CommentInfo needs; input such as "abc" or
        // null throws NumberFormatException, and the id falls back to -1.
        try {
            commentInfo.id = Integer.valueOf(this.id);
        } catch (NumberFormatException e) {
            commentInfo.id = -1;
        }
        commentInfo.userName = this.name;
        commentInfo.userNick = this.nick;
        commentInfo.userAvatar = this.avatar;
        commentInfo.liked = this.liked;
        commentInfo.likeNum = this.likeNum;
        commentInfo.content = this.content;
        commentInfo.publishTime = this.time;
        commentInfo.status = this.status;
        commentInfo.bookId = this.bookId;
        commentInfo.isContentStretch = false;


        // Quote fields stay unset when there is no reply. Otherwise the reply's status goes into
        // the Bundle already attached as mExt, and the quote starts collapsed to two lines.
        if (this.reply != null) {
            bundle.putInt("quoteStatus", this.reply.status);
            commentInfo.quote = this.reply.content;
            commentInfo.quoteUserName = this.reply.name;
            commentInfo.quoteUserNick = this.reply.nick;

            commentInfo.isQuoteStretch = false;
            commentInfo.quoteMaxLine = 2;
        }
        return commentInfo;

    }

    @Override
    public String getStyleName() {
        return "STYLE_NOTE_DETAIL_COMMENT";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields come first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.nick);
        dest.writeString(this.avatar);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.likeNum);
        dest.writeString(this.content);
        dest.writeString(this.time);
        dest.writeInt(this.status);
        dest.writeString(this.bookId);
        dest.writeParcelable(this.reply, flags);
        dest.writeByte(this.isMyNote ? (byte) 1 : (byte) 0);
    }

    public NoteDetailCommentBean() {
    }

    public NoteDetailCommentBean(Parcel in) {
        super(in);
        this.id = in.readString();
        this.name = in.readString();
        this.nick = in.readString();
        this.avatar = in.readString();
        this.liked = in.readByte() != 0;
        this.likeNum = in.readInt();
        this.content = in.readString();
        this.time = in.readString();
        this.status = in.readInt();
        this.bookId = in.readString();
        this.reply = in.readParcelable(NoteDetailCommentBean.class.getClassLoader());
        this.isMyNote = in.readByte() != 0;
    }

    public static final Parcelable.Creator<NoteDetailCommentBean> CREATOR = new Parcelable.Creator<NoteDetailCommentBean>() {
        @Override
        public NoteDetailCommentBean createFromParcel(Parcel source) {
            return new NoteDetailCommentBean(source);
        }

        @Override
        public NoteDetailCommentBean[] newArray(int size) {
            return new NoteDetailCommentBean[size];
        }
    };
}
