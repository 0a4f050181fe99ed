package com.torbedor.iReader.JNI.parser;

/**
 * One entry of a book's catalog as the engine reports it: its name, its id (the chapter index
 * the entry opens), its level in the catalog tree and its length in characters.
 */
public class ChapterItem {

	public int mId;
	public String mName;
	/** 1 for top-level entries, deeper entries count up from there. */
	public int mLevel = 1;
	/** Length of the chapter's text in characters. */
	public int mLen;
	/** Set when the chapter's file is not on the device yet. */
	public boolean mMissing;
	public int mWordCount;
	/** Set when the catalog marks the chapter as removed from the book. */
	public boolean mDeleted;

	public ChapterItem(String name, int id) {
		mName = name;
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public boolean isDeleted() {
		return mDeleted;
	}
}
