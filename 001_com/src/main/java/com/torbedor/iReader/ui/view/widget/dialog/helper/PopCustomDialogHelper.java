/*
 * Shows a caller-supplied view in a transparent, undimmed popup anchored to the top-right corner
 * of the window. Callers chain the setters, add the content with setContentView, then call show().
 * Each show() builds a new ZYDialog and keeps it in the dialog field until the dismiss listener
 * clears it. The root FrameLayout is reused across shows, so its children, padding and click
 * handler persist between them.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class PopCustomDialogHelper {
    public Context context;
    public OnItemClickListener<MenuItem> onItemClickListener;
    public FrameLayout rootLayout;
    public View contentView;
    public int backgroundResId = R.drawable.read_more_list_bg;
    public int xDelta;
    public int yDelta;
    public int shadowWidth;
    public ZYDialog dialog;
    public int textColor;
    public int unsetValue = -1;
    public int spareInt;

    public PopCustomDialogHelper(Context context) {
        this.context = context;
    }

    public PopCustomDialogHelper setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
        return this;
    }

    /**
     * Creates the root on first use and appends the view, so a second call stacks both views in
     * the same root instead of replacing the first.
     */
    public PopCustomDialogHelper setContentView(View contentView) {
        this.contentView = contentView;
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        rootLayout.addView(this.contentView);
        return this;
    }

    public PopCustomDialogHelper setOnItemClickListener(OnItemClickListener<MenuItem> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public PopCustomDialogHelper setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
        return this;
    }

    public PopCustomDialogHelper setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public PopCustomDialogHelper setXDelta(int xDelta) {
        this.xDelta = xDelta;
        return this;
    }

    public PopCustomDialogHelper setYDelta(int yDelta) {
        this.yDelta = yDelta;
        return this;
    }

    public View getRootView() {
        return rootLayout;
    }

    /**
     * Nothing is shown until setContentView has created the root layout.
     */
    public void show() {
        if (rootLayout == null) {
            return;
        }
        final int xDelta = this.xDelta;
        final int yDelta = this.yDelta;
        // The background is applied at show time, so setBackgroundResId must be called before
        // show() to take effect.
        contentView.setBackgroundResource(backgroundResId);
        // A tap that lands on the root but outside the content view dismisses the popup.
        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // The vertical offset becomes top padding on the root rather than a window offset, so the
        // padded band above the content belongs to the root and a tap there dismisses. Only xDelta
        // is passed to the dialog as an offset.
        rootLayout.setPadding(0, yDelta, 0, 0);
        dialog = ZYDialog.newDialog(context)
                .setTheme(R.style.pop_dialog)
                .setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim)
                .setGravity(Gravity.RIGHT | Gravity.TOP)
                .setTransparent(true)
                .setDimAmount(0)
                .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setRootView(rootLayout)
                .setOffsetX(xDelta)
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {

                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        if (PopCustomDialogHelper.this.dialog != null) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == event.getAction()) {
                                PopCustomDialogHelper.this.dialog.dismiss();
                                return true;
                            }
                        }
                        return false;
                    }

                }).create();
        // Clearing the field on every dismissal path makes later dismiss() calls and Menu-key
        // callbacks do nothing until the next show().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                PopCustomDialogHelper.this.dialog = null;
            }
        });
        dialog.show();
    }

    public void dismiss() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }
}
