/*
 * Extends UICore with reader state: it builds the book's Book_Property lazily from getBookInfo,
 * records the effect mode and auto-scroll state before passing those calls on, and rewrites
 * enable-flag bits by fine-book flag and book type. setFineBook must be called before
 * setConfigEnableFlag for the fine-book masking to apply.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.app.CONSTANT;

public class LayoutCore extends UICore {

	public int currentEffectMode;
	public Book_Property mBookProperty = null;

	public Book_Property getBookProperty() {
		// Once built the property object is kept; while no book info exists it returns null and
		// tries again next call.
		if (mBookProperty == null) {
			BookInfo bookInfo = getBookInfo();
			if (bookInfo != null)
				mBookProperty = new Book_Property(bookInfo);
		}
		return mBookProperty;
	}
	
	public boolean mFineBook;
	
	public boolean mIsAutoScrolling;

	public static Book_Property getFileBookProperty(String fileName) {
		// Works from the file name alone, without this instance's book.
		BookInfo bookInfo = core.getFileBookInfo(fileName);
		if (bookInfo == null)
			return null;
		Book_Property bookProperty = new Book_Property(bookInfo);
		return bookProperty;
	}

	public void setFineBook(boolean fine) {
		mFineBook = fine;
	}

	public LayoutCore(JNIHandler handler) {
		super(handler);
	}

	@Override
	public boolean isDebugAble() {
		return false;
	}

	@Override
	public void onTryStartAutoScroll() {
		mIsAutoScrolling = true;
		super.onTryStartAutoScroll();
	}
	
	@Override
	public void onStopAutoScroll() {
		mIsAutoScrolling = false;
		super.onStopAutoScroll();
	}
	
	public boolean appendChap(String file, int bookType, ZLError error) {
		// OEB books go through appendEpub, which does not take the error object.
		if (bookType == CONSTANT.BOOKTYPE_OEB)
			return super.appendEpub(file);
		return super.appendChap(file, error);
	}

	public int getcurrentEffectMode() {
		return currentEffectMode;
	}

	@Override
	public void setConfigEffectMode(int effectMode) {
		currentEffectMode = effectMode;
		super.setConfigEffectMode(currentEffectMode);
	}

	@Override
	public void setConfigEnableFlag(int value) {
		// Fine book example: 0x203 loses bit 0x2 to give 0x201, then gains 0x10 and 0x20 to give
		// 0x231. Other books with known info that are not serialized EPUB lose bit 0x200 instead,
		// so 0x203 becomes 0x003; with no book info the value passes unchanged.
		if (mFineBook) {
			value &= (~0x2);
			value |= 0x10;
			value |= 0x20;
		} else {
			if (getBookInfo() != null
					&& getBookInfo().mBookType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
				value &= (~0x200);
			}
		}
		
		super.setConfigEnableFlag(value);
	}

}
