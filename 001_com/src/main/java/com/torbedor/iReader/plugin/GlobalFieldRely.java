/*
 * Static dialog flags that screens set; isShowingDialogOnBookshelf combines them with the popup
 * queue and the phone-time tip, so the bookshelf sees any open dialog.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.reject.VersionCode;

import app.popup.PopupQueue;

import app.promo.PhoneTimeTip;

@VersionCode(750)
public class GlobalFieldRely {

    /**
     * 框架层维护的对话框正在展示
     */
    @VersionCode(750)
    public static boolean isShowingGlobalDialog = false;

    /**
     * 书架是否正在展示对话框
     */
    @VersionCode(760)
    public static boolean isShowingDialogOnBookshelf() {
        return isShowingGlobalDialog || PopupQueue.getInstance().hasCurrent() || PhoneTimeTip.dialogShowing || isShowShelfSync;
    }
    @VersionCode(760)
    public static boolean isShowShelfSync = false;
}
