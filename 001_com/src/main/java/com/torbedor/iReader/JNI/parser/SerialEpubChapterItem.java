package com.torbedor.iReader.JNI.parser;

/**
 * Catalog entry of a serial EPUB, whose chapters arrive one file at a time. Besides the plain
 * entry it carries the chapter index, the edit version and the chapter's files
 * with their word counts and sizes, each list joined with ';'.
 */
public class SerialEpubChapterItem extends ChapterItem {

	public int mChapterIndex;
	public int mEditVersion;
	public String mChapFiles;
	public String mChapWords;
	public String mChapSizes;

	public SerialEpubChapterItem(String name, int index) {
		super(name, index);
		mChapterIndex = index;
	}

	public int getChapIndex() {
		return mChapterIndex;
	}

	public void setIndex(int index) {
		mChapterIndex = index;
		mId = index;
	}

	public int getEditVersion() {
		return mEditVersion;
	}

	public void setEditVersion(int editVersion) {
		mEditVersion = editVersion;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}
}
