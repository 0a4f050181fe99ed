/*
 * Plain data holder for one menu entry: its name, image resource id, item id, visibility, enabled
 * flag and a red-point count that both constructors start at zero.
 */
package com.torbedor.iReader.ui.extension.pop.item;

public class MenuItem {

    public String mName;
    public int mImageId;
    public int mId;
    public int mVISIBLE = 0;
    public boolean mEnable = true;
    public int mRedpointNum;

    public MenuItem(String name, int imageId, int id) {
        mName = name;
        mImageId = imageId;
        mId = id;
        mRedpointNum = 0;
    }

    /**
     * Leaves mName null.
     */
    public MenuItem(int imageId, int id) {
        mImageId = imageId;
        mId = id;
        mRedpointNum = 0;
    }
}
