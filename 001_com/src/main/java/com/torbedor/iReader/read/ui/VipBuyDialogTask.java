/*
 * Runnable that shows the VIP or SVIP book-purchase confirmation dialog on the fragment's activity
 * and then logs an exposure event. It wraps itself in a VipBuyDialogListener, so the button
 * handler sees the same fragment, flags, mask and isSvip; isSvip picks the tip text, the title and
 * the event's block name. The hosting activity must be an ActivityBase, since its
 * AlertDialogController shows the dialog.
 */
package com.torbedor.iReader.read.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 *
 * vip、svip购买弹框显示task
 */
public class VipBuyDialogTask implements Runnable {
    /**
     * flags and mask are kept separate here; the listener combines them with a bitwise AND only
     * when the purchase is confirmed.
     */
    public final int flags;
    public final int mask;
    public final boolean isSvip;
    public final BookBrowserFragment fragment;

    public VipBuyDialogTask(BookBrowserFragment fragment, int flags, int mask, boolean isSvip) {
        this.fragment = fragment;
        this.flags = flags;
        this.mask = mask;
        this.isSvip = isSvip;
    }

    @Override
    public void run() {
        AlertDialogController alertDialogController = ((ActivityBase) fragment.getActivity()).getAlertDialogController();
        // Inflated with no parent view; Util then applies the centred alert margins to it.
        ViewGroup line = (ViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.alert_vip_buy, null);
        Util.applyAlertDialogCenterMargin(line);
        TextView tv = (TextView) line.findViewById(R.id.alert_vip_buy);
        IDefaultFooterListener listener = new VipBuyDialogListener(VipBuyDialogTask.this);
        // The listener is registered before showDialog, so button events from this dialog reach
        // it.
        alertDialogController.setListenerResult(listener);
        tv.setText(isSvip ? fragment.getString(R.string.super_vip_buy_tip) : fragment.getString(R.string.vip_buy_tip));
        alertDialogController.showDialog(fragment.getActivity(), line, isSvip ? fragment.getString(R.string.super_vip_buy_title) : fragment.getString(R.string.vip_buy_title), fragment.getString(R.string.cancel), fragment.getString(R.string.vip_buy_yes), true);
        // Exposure is logged after showDialog returns, marked expose, as opposed to the buy and
        // cancel events the listener sends.
        if (!isSvip) {
            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "reading";
            eventMapData.page_name = BookBrowserFragment.getPresenter4(fragment).getBookName();// 书籍信息
            eventMapData.page_key = BookBrowserFragment.fetchPresenter(fragment).getCurrentChapterKey();// 章节信息
            eventMapData.cli_res_type = "expose";
            eventMapData.block_type = "window";
            eventMapData.block_name = "vip购买书籍弹窗";
            Util.showEvent(eventMapData);
        } else {
            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "reading";
            eventMapData.page_name = BookBrowserFragment.getPresenterState(fragment).getBookName();// 书籍信息
            eventMapData.page_key = BookBrowserFragment.getPresenter9(fragment).getCurrentChapterKey();// 章节信息
            eventMapData.cli_res_type = "expose";
            eventMapData.block_type = "window";
            eventMapData.block_name = "svip购买书籍弹窗";
            Util.showEvent(eventMapData);
        }
    }
}
