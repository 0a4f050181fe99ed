package com.torbedor.iReader.JNI.parser;

/**
 * What the engine reads from a book file's header: title, author, type and the store fields of
 * books that came from the store.
 */
public class BookInfo {

	public String mTitle;
	public String mAuthor;
	/** The engine's book type, e.g. 5 for store EPUBs and 24 for serial EPUBs. */
	public int mBookType;
	public int mBookProperty;
	public int mBookID;
	public boolean mIsTorbeDorEpub;
	public boolean mIsTrail;
	public int mMagaID;
	public String mMagaName;
	/** Bits of features the book forbids (see Book_Property.FORBIDEN_FLAG_*). */
	public int mProhibitFlag;
	public int mLayoutType;
	public int mCartChapID;
	public boolean mIsFromEBK3Book;
}
