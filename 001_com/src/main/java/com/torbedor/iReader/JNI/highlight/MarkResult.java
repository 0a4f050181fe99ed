package com.torbedor.iReader.JNI.highlight;

/**
 * Result of creating a highlight: whether it was merged with overlapping ones of its type, the
 * ids of the highlights it absorbed, the merged span, and the paragraph mark it took over (type
 * -1 when none).
 */
public class MarkResult {

	public boolean mMerged;
	public long[] mDelItems;
	public String mMarkPosS;
	public String mMarkPosE;
	public long mParagraphMarkID;
	public int mParagraphMarkType = -1;

	public boolean isMerged() {
		return mMerged;
	}

	public long[] getDelItems() {
		return mDelItems;
	}

	public String getMarkPosS() {
		return mMarkPosS;
	}

	public String getMarkPosE() {
		return mMarkPosE;
	}

	public long getParagraphMarkID() {
		return mParagraphMarkID;
	}

	public int getParagraphMarkType() {
		return mParagraphMarkType;
	}
}
