package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.reject.VersionCode;

/**
 * description：点击分享弹窗内的分享按钮回调
 */
@VersionCode(20400)
public interface OnClickShareListener {

    /**
     * description：点击分享弹窗内的分享按钮回调
     *
     * @param it 所点击的按钮
     */
    void onClick(int it);
}
