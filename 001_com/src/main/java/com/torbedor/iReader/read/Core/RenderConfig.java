package com.torbedor.iReader.read.Core;

/**
 * The look of the reading page as the read settings describe it: font, colours, background,
 * spacing, margins, paddings and info bars. Sizes are in pixels.
 */
public class RenderConfig {

	public int mFontSize;
	public int mDefFontSize;
	public int mInfobarFontSize;
	public int mFontColor;
	public int mBgColor;
	public String mBgImgPath;
	public boolean mUseBgImgPath;
	public String mFontFamily;
	public String mFontEnFamily;
	public float mLineSpace;
	public float mSectSpace;
	public float mIndentWidth;
	public boolean mIsShowLastLine;
	public boolean mEnableIndent;
	public boolean mEnableShowTopInfoBar;
	public boolean mEnableShowBottomInfoBar;
	public int mInfoBarHeight;
	public int mInfoBarTopHeight;
	public int mPaddingLeft;
	public int mPaddingTop;
	public int mPaddingRight;
	public int mPaddingBottom;
	public int mMarginLeft;
	public int mMarginTop;
	public int mMarginRight;
	public int mMarginBottom;
	public boolean mRealBookMode;

	public int getFontSize() {
		return mFontSize;
	}

	public void setFontSize(int fontSize) {
		mFontSize = fontSize;
	}

	public int getDefFontSize() {
		return mDefFontSize;
	}

	public void setDefFontSize(int defFontSize) {
		mDefFontSize = defFontSize;
	}

	public int getInfobarFontSize() {
		return mInfobarFontSize;
	}

	public void setInfobarFontSize(int infobarFontSize) {
		mInfobarFontSize = infobarFontSize;
	}

	public int getFontColor() {
		return mFontColor;
	}

	public void setFontColor(int fontColor) {
		mFontColor = fontColor;
	}

	public int getBgColor() {
		return mBgColor;
	}

	public void setBgColor(int bgColor) {
		mBgColor = bgColor;
	}

	public String getBgImgPath() {
		return mBgImgPath;
	}

	public void setBgImgPath(String bgImgPath) {
		mBgImgPath = bgImgPath;
	}

	public boolean isUseBgImgPath() {
		return mUseBgImgPath;
	}

	/** Sets whether the background image is used instead of the colour. */
	public void isUseBgImgPath(boolean use) {
		mUseBgImgPath = use;
	}

	/**
	 * Whether views outside the engine (loading pages and the like) can show the background
	 * image: it must be in use and have a path.
	 */
	public boolean isUseBgImgPathForUnEngine() {
		return mUseBgImgPath && mBgImgPath != null && mBgImgPath.length() > 0;
	}

	public String getFontFamily() {
		return mFontFamily;
	}

	public void setFontFamily(String fontFamily) {
		mFontFamily = fontFamily;
	}

	public String getFontEnFamily() {
		return mFontEnFamily;
	}

	public void setFontEnFamily(String fontEnFamily) {
		mFontEnFamily = fontEnFamily;
	}

	public float getLineSpace() {
		return mLineSpace;
	}

	public void setLineSpace(float lineSpace) {
		mLineSpace = lineSpace;
	}

	public float getSectSpace() {
		return mSectSpace;
	}

	public void setSectSapce(float sectSpace) {
		mSectSpace = sectSpace;
	}

	public void setIndentWidth(float indentWidth) {
		mIndentWidth = indentWidth;
	}

	public void setIsShowLastLine(boolean show) {
		mIsShowLastLine = show;
	}

	public void setEnableIndent(boolean enable) {
		mEnableIndent = enable;
	}

	public void setEnableShowTopInfoBar(boolean show) {
		mEnableShowTopInfoBar = show;
	}

	public void setEnableShowBottomInfoBar(boolean show) {
		mEnableShowBottomInfoBar = show;
	}

	public int getInfoBarHeight() {
		return mInfoBarHeight;
	}

	public void setInfoBarHeight(int height) {
		mInfoBarHeight = height;
	}

	public int getInfoBarTopHeight() {
		return mInfoBarTopHeight;
	}

	public void setInfoBarTopHeight(int height) {
		mInfoBarTopHeight = height;
	}

	public int getPaddingLeft() {
		return mPaddingLeft;
	}

	public void setPaddingLeft(int padding) {
		mPaddingLeft = padding;
	}

	public int getPaddingTop() {
		return mPaddingTop;
	}

	public void setPaddingTop(int padding) {
		mPaddingTop = padding;
	}

	public int getPaddingRight() {
		return mPaddingRight;
	}

	public void setPaddingRight(int padding) {
		mPaddingRight = padding;
	}

	public int getPaddingBottom() {
		return mPaddingBottom;
	}

	public void setPaddingBottom(int padding) {
		mPaddingBottom = padding;
	}

	public int getMarginLeft() {
		return mMarginLeft;
	}

	public void setMarginLeft(int margin) {
		mMarginLeft = margin;
	}

	public int getMarginTop() {
		return mMarginTop;
	}

	public void setMarginTop(int margin) {
		mMarginTop = margin;
	}

	public int getMarginRight() {
		return mMarginRight;
	}

	public void setMarginRight(int margin) {
		mMarginRight = margin;
	}

	public int getMarginBottom() {
		return mMarginBottom;
	}

	public void setMarginBottom(int margin) {
		mMarginBottom = margin;
	}

	public boolean IsRealBookMode() {
		return mRealBookMode;
	}

	/** Sets whether pages turn like a real book's. */
	public void IsRealBookMode(boolean realBookMode) {
		mRealBookMode = realBookMode;
	}
}
