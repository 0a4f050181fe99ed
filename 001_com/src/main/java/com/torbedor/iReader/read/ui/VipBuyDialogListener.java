/*
 * Handles footer button events of the VIP or SVIP purchase dialog shown by VipBuyDialogTask,
 * reading the fragment, flags, mask and SVIP choice from that task. Action 11 starts the purchase
 * and logs a buy click, with the block name chosen by isSvip; action 12 logs a cancel click only
 * for SVIP; any other action does nothing.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * vip、svip购买弹框监听器实现类
 */
public class VipBuyDialogListener implements IDefaultFooterListener {

    public final VipBuyDialogTask task;

    public VipBuyDialogListener(VipBuyDialogTask task) {
        this.task = task;
    }
    @Override
    public void onEvent(int action, Object object) {
        if (action == 11) {
            // Passes only the bits set in both flags and mask; e.g. flags 6 and mask 4 give 4.
            task.fragment.buyBookWithVip(task.flags & task.mask);
            if (!task.isSvip) {
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                // Book name and current chapter key come from presenters fetched through
                // BookBrowserFragment's static accessors with the task's fragment.
                eventMapData.page_name = BookBrowserFragment.getPresenter5(task.fragment).getBookName();// 书籍信息
                eventMapData.page_key = BookBrowserFragment.getFragmentPresenter(task.fragment).getCurrentChapterKey();// 章节信息
                eventMapData.cli_res_type = "buy";
                eventMapData.block_type = "window";
                eventMapData.block_name = "vip购买书籍弹窗";
                Util.clickEvent(eventMapData);
            } else {
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_name = BookBrowserFragment.getPresenterForState(task.fragment).getBookName();// 书籍信息
                eventMapData.page_key = BookBrowserFragment.getPresenter6(task.fragment).getCurrentChapterKey();// 章节信息
                eventMapData.cli_res_type = "buy";
                eventMapData.block_type = "window";
                eventMapData.block_name = "svip购买书籍弹窗";
                Util.clickEvent(eventMapData);
            }
        } else if (action == 12) {
           // A cancel on the plain VIP dialog sends no event.
           if(task.isSvip) {
               EventMapData eventMapData = new EventMapData();
               eventMapData.page_type = "reading";
               eventMapData.page_name = BookBrowserFragment.getPresenter8(task.fragment).getBookName();// 书籍信息
               eventMapData.page_key = BookBrowserFragment.getPresenter7(task.fragment).getCurrentChapterKey();// 章节信息
               eventMapData.cli_res_type = "cancel";
               eventMapData.block_type = "window";
               eventMapData.block_name = "svip购买书籍弹窗";
               Util.clickEvent(eventMapData);
           }
        }
    }
}
