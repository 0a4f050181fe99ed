/*
 * Data holder for one popup entry: its name, subtitle, drawable, id and flags, with child entries
 * nested in mGroupItems.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.drawable.Drawable;

import java.util.List;

public class PopItem {

    public String mName;
    public String mSubName;
    public Drawable mImageDrawable;
    public int mId;
    public int mVISIBLE = 0;
    public boolean mEnable = true;
    public int mRedpointNum;

    public List<PopItem> mGroupItems;
}
