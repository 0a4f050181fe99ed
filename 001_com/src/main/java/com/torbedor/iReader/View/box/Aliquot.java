package com.torbedor.iReader.View.box;

import com.torbedor.iReader.app.APP;

/**
 * One item of a Line_Aliquots row or one step button of a Line_SeekBar: its text, images and
 * colours, its id, and mAliquotValue, the step it adds to the row's value when tapped. A 0
 * resource id or colour, and a text size of -1, mean "keep the layout's".
 */
public class Aliquot {

    public int mAliquotId;
    public int mAliquotValue;
    public String mContent;
    public int mTextSize = -1;
    public int mAliquotColor;
    public int mBackgroundId;
    public int mSrcRightDrawableId;
    /** Where mSrcRightDrawableId is drawn beside the text: a Gravity side constant. */
    public int mGravity;
    public String mTipContent;
    public int mTipBackgroundId;

    /**
     * @param contentId string resource of the item's text, 0 for none
     * @param backgroundId image of the item, 0 for none
     * @param aliquotId the item's id within its row
     */
    public Aliquot(int contentId, int backgroundId, int aliquotId) {
        mContent = contentId == 0 ? "" : APP.getString(contentId);
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }
}
