/*
 * Describes an opened book: its name, two type codes and a sparse map of extra properties keyed by
 * the PROPERTY_KEY_ constants. The BookInfo constructor copies each listed field into that map and
 * decides isFineBookNotFromEbk; the other constructor leaves the map empty, so every getter
 * returns its default. Typed getters return the default when a key is missing or holds another
 * boxed type, and the can methods test bits of the forbidden-features value.
 */
package com.torbedor.iReader.JNI.runtime;

import android.util.SparseArray;

import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.app.CONSTANT;

public class Book_Property
{
	/**
	 * True only for OEB or serialized EPUB books that BookInfo does not mark as read from an EBK3
	 * file.
	 */
	public boolean isFineBookNotFromEbk;
	public static final int PROPERTY_KEY_BOOK_ID = 0;
	public static final int PROPERTY_KEY_BOOK_AUTHOR = 1;
	public static final int PROPERTY_KEY_ZY_EPUB = 2;
	public static final int PROPERTY_KEY_ZY_EPUB_TRAIL = 3;
	public static final int PROPERTY_KEY_MAGAZINE_ID = 4;
	public static final int PROPERTY_KEY_MAGAZINE_NAME = 5;
	public static final int PROPERTY_KEY_CART_CHAP_ID = 6;
	public static final int PROPERTY_KEY_FORBIDEN_FEATURES=10;
	public static final int PROPERTY_KEY_LAYOUT_TYPE=11;
	
	/**
	 * Bits within the PROPERTY_KEY_FORBIDEN_FEATURES value; a set bit forbids the feature.
	 */
	public static final int FORBIDEN_FLAG_TTS=0x01;
	public static final int FORBIDEN_FLAG_FJC=0x02;
	public static final int FORBIDEN_FLAG_COPY=0x04;

	public int getCartoonPaintId()
	{
		return getPropertyInt(PROPERTY_KEY_CART_CHAP_ID, 0);
	}
	public String mBookName;
	public SparseArray<Object> mPropertyMap = new SparseArray<Object>();
	public int mBookType;
	public int mZYBookType;
	public Book_Property(String bookName, int bookType, int zyBookType)
	{
		super();
		this.mBookName = bookName;
		this.mBookType = bookType;
		mZYBookType = zyBookType;
	}
	
	public Book_Property(BookInfo bookInfo){
		mBookName = bookInfo.mTitle;
		mBookType = bookInfo.mBookType;
		mZYBookType = bookInfo.mBookProperty;
		
		setProperty(PROPERTY_KEY_BOOK_AUTHOR, bookInfo.mAuthor);
		setProperty(PROPERTY_KEY_BOOK_ID, bookInfo.mBookID);
		setProperty(PROPERTY_KEY_ZY_EPUB, bookInfo.mIsTorbeDorEpub);
		setProperty(PROPERTY_KEY_ZY_EPUB_TRAIL, bookInfo.mIsTrail);
		setProperty(PROPERTY_KEY_MAGAZINE_ID, bookInfo.mMagaID);
		setProperty(PROPERTY_KEY_MAGAZINE_NAME, bookInfo.mMagaName);
		setProperty(PROPERTY_KEY_FORBIDEN_FEATURES,bookInfo.mProhibitFlag);
		setProperty(PROPERTY_KEY_LAYOUT_TYPE,bookInfo.mLayoutType);
		setProperty(PROPERTY_KEY_CART_CHAP_ID, bookInfo.mCartChapID);
		//是否零售书且不是从EBK3文件中读出来的
		if ((mBookType == CONSTANT.BOOKTYPE_OEB || mBookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) && !bookInfo.mIsFromEBK3Book)
			isFineBookNotFromEbk = true;
		else
			isFineBookNotFromEbk = false;
	}

	public String getBookName()
	{
		return mBookName;
	}

	public void setBookType(int mBookType)
	{
		this.mBookType = mBookType;
	}
	public int getBookType()
	{
		return mBookType;
	}
	
	public boolean isZYEpubTrail(){
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB_TRAIL, false);
	}
	
	public int getZYBookType()
	{
		return mZYBookType;
	}
	
	/**
	 * A later value for the same key replaces the earlier one; a null value makes the getters
	 * return their default.
	 */
	public void setProperty(int key, Object value){
		mPropertyMap.put(key, value);
	}

	public String getBookAuthor()
	{
		return getPropertyString(PROPERTY_KEY_BOOK_AUTHOR,  null);
	}
	
	public int getBookId(){
		return getPropertyInt(PROPERTY_KEY_BOOK_ID, 0);
	}
	
	public int getLayoutType()
	{
		return getPropertyInt(PROPERTY_KEY_LAYOUT_TYPE, 0);
	}
	
	public boolean isZYEpub(){
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB, false);
	}
	
	public int getBookMagazineId(){
		return getPropertyInt(PROPERTY_KEY_MAGAZINE_ID, 0);
	}
	
	public String getBookMagazineName(){
		return getPropertyString(PROPERTY_KEY_MAGAZINE_NAME,  null);
	}
	
	public boolean canCopy()
	{
		// With no flags stored the value is 0 and every feature is allowed. Example: flags 0x05
		// forbid copy and text to speech, while 0x05 & 0x02 is 0, so canFanjianConversion stays
		// true.
		return !((getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES,0)&FORBIDEN_FLAG_COPY)==FORBIDEN_FLAG_COPY);
	}
	public boolean canTextToSpeach()
	{
		return !((getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES,0)&FORBIDEN_FLAG_TTS)==FORBIDEN_FLAG_TTS);
	}

	public boolean canFanjianConversion()
	{
		return !((getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES,0)&FORBIDEN_FLAG_FJC)==FORBIDEN_FLAG_FJC);
	}
	
	public String getPropertyString(int key, String defaultValue){
		Object value = mPropertyMap.get(key);
		if(value != null && value instanceof String){
			return (String) value;
		}else{
			return defaultValue;
		}
	}
	
	/**
	 * The match is by exact boxed type: a Long stored under the key yields defaultValue, not a
	 * converted number.
	 */
	public int getPropertyInt(int key, int defaultValue){
		Object value = mPropertyMap.get(key);
		if(value != null && value instanceof Integer){
			return (Integer) value;
		}else{
			return defaultValue;
		}
	}
	
	public long getPropertyLong(int key, long defaultValue){
		Object value = mPropertyMap.get(key);
		if(value != null && value instanceof Long){
			return (Long) value;
		}else{
			return defaultValue;
		}
	}
	
	public boolean getPropertyBoolean(int key, boolean defaultValue){
		Object value = mPropertyMap.get(key);
		if(value != null && value instanceof Boolean){
			return (Boolean) value;
		}else{
			return defaultValue;
		}
	}
}
