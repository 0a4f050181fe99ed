/*
 * Holds one book's restored note data: identity, reading position and percent, update time, device
 * and author, plus lists of highlights, bookmarks and scale notes and a chapter-id-to-name map.
 * The add and put methods create these collections lazily. Before a highlight or scale note is
 * stored, its remark is cleaned by trimText and formatted with ZyEditorHelper.fromHtml.
 * writeToParcel and the Parcel constructor must keep the same field order. toBookItem and
 * toBookInfo copy the name, type and id into other book models.
 */
package com.torbedor.iReader.cloud3.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.aldarel.BookProgress;
import app.model.ScaleNote;
import app.report.Styled;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: CRestoreRsp
 * @Description: 获取用户笔记数据
 */
public class CRestoreRsp implements Styled, Parcelable {

	public int mBookType;
	public String mBookName;
	public String mReadpostion;
	public float mReadpercent;

	public long mLastUpdateDate;

	public String mBookUnique;
	public String mDeviceName;
	public String mAuthor;
	public ArrayList<BookHighLight> mHighLightArrayList;
	public ArrayList<BookMark> mBookMarkArrayList;

	public ArrayList<ScaleNote> mScaleNoteList;
	public Map<String, String> mOpenInfo;

	public CRestoreRsp() {
	}

	/**
	 * Trims outer whitespace, then removes every newline, carriage return and tab inside; for
	 * example " a\nb\t " trims to "a\nb" and ends as "ab". Null or empty input gives "", so
	 * fromHtml never receives null.
	 */
	private String trimText(String content) {
		if(!TextUtils.isEmpty(content)){
			//trim
			content = content.trim();
			// 去除回车、换行、制表符
			content = content.replaceAll("\n", "");
			content = content.replaceAll("\r", "");
			content = content.replaceAll("\t", "");
		}else{
			content = "";
		}
		return content;
	}

	public BookItem toBookItem() {
		BookItem book = new BookItem();
		book.mName = this.mBookName;
		book.mType = this.mBookType;
		// The string id becomes BookItem's int id here, while toBookInfo keeps it as a string.
		book.mBookID = Util.convertStr2Int(this.mBookUnique);
		return book;
	}

	public BookProgress toBookInfo() {
		BookProgress book = new BookProgress();
		book.name = this.mBookName;
		book.type = this.mBookType;
		// String.valueOf turns a null mBookUnique into the text "null".
		book.bookId = String.valueOf(this.mBookUnique);
		return book;
	}

	public void addBookMark(BookMark mark){
		if(mBookMarkArrayList == null){
			mBookMarkArrayList = new ArrayList<>();
		}
		mBookMarkArrayList.add(mark);
	}

	public void addHighLight(BookHighLight highLight){
		if(mHighLightArrayList == null){
			mHighLightArrayList = new ArrayList<>();
		}
		// A null highlight is still added to the list, only skipping the remark formatting.
		if (null != highLight) {
			highLight.remarkFormat = ZyEditorHelper.fromHtml(trimText(highLight.remark));
		}
		mHighLightArrayList.add(highLight);
	}

	public void putOpenInfo(String chapterId ,String chapterName){
		if(mOpenInfo == null){
			mOpenInfo = new HashMap<>();
		}
		// A repeated chapterId replaces the earlier chapter name.
		mOpenInfo.put(chapterId ,chapterName);
	}

	public void addScaleNote(ScaleNote scale){
		if(mScaleNoteList == null){
			mScaleNoteList = new ArrayList<>();
		}
		// As with highlights, a null scale note is still appended unformatted.
		if (scale != null) {
			scale.remarkFormat = ZyEditorHelper.fromHtml(trimText(scale.remark));
		}
		mScaleNoteList.add(scale);
	}

	public static final Creator<CRestoreRsp> CREATOR = new Creator<CRestoreRsp>() {
		@Override
		public CRestoreRsp createFromParcel(Parcel in) {
			return new CRestoreRsp(in);
		}

		@Override
		public CRestoreRsp[] newArray(int size) {
			return new CRestoreRsp[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mBookType);
		dest.writeString(mBookName);
		dest.writeString(mReadpostion);
		dest.writeFloat(mReadpercent);
		dest.writeLong(mLastUpdateDate);
		dest.writeString(mBookUnique);
		dest.writeString(mDeviceName);
		dest.writeString(mAuthor);
		dest.writeList(mHighLightArrayList);
		dest.writeList(mBookMarkArrayList);
		dest.writeList(mScaleNoteList);
		// The count goes first so the constructor knows how many key/value pairs follow; a null
		// map is written as 0.
		dest.writeInt(mOpenInfo == null ? 0 : mOpenInfo.size());
		if (mOpenInfo != null) {
			for (Map.Entry<String,String> m : mOpenInfo.entrySet()){
				dest.writeString(m.getKey());
				dest.writeString(m.getValue());
			}
		}
	}

	public CRestoreRsp(Parcel in) {
		mBookType = in.readInt();
		mBookName = in.readString();
		mReadpostion = in.readString();
		mReadpercent = in.readFloat();
		mLastUpdateDate = in.readLong();
		mBookUnique = in.readString();
		mDeviceName = in.readString();
		mAuthor = in.readString();
		// Fresh lists and a fresh map are always allocated before reading, so a restored object
		// never has these fields null.
		mHighLightArrayList = new ArrayList<>();
		in.readList(mHighLightArrayList,BookHighLight.class.getClassLoader());
		mBookMarkArrayList = new ArrayList<>();
		in.readList(mBookMarkArrayList,BookMark.class.getClassLoader());
		mScaleNoteList = new ArrayList<>();
		in.readList(mScaleNoteList,ScaleNote.class.getClassLoader());
		int length = in.readInt();
		// The stored pair count doubles as the map's initial capacity.
		mOpenInfo = new HashMap<>(length);
		for(int i=0;i< length;i++){
			String key = in.readString();
			String value = in.readString();
			mOpenInfo.put(key ,value);
		}
	}

	@Override
	public String getStyleName() {
		return "STYLE_BOOK_NOTE_DETAIL_HEAD";
	}
}
