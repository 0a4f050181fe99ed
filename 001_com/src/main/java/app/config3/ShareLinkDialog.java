/*
 * Bottom-sheet dialog that shares a web link to chat (mode 1) or moments (mode 2). The caller
 * stores the title, description, URL and thumbnail URL with setShareContent or
 * setShareContentWithListener, then calls show, which does nothing while the URL is empty. Each
 * button dismisses the sheet and passes the stored fields and listener to ShareHelper.share.
 */
package app.config3;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.IShareLineClickListener;
import com.torbedor.iReader.Platform.Share.IShareListener;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.util.StringUtil;

public class ShareLinkDialog {
    public ZYDialog dialog;
    public Context context;
    public View rootView;
    public View wechatLayout;
    public View momentLayout;
    public ImageView wechatIcon;
    public ImageView momentIcon;

    /**
     * Passed to ShareHelper.share for the result. If it also implements IShareLineClickListener,
     * it additionally receives the chosen mode.
     */
    public IShareListener listener;
    public String linkTitle;
    public String linkDesc;
    public String linkUrl;
    public String linkImageUrl;

    /**
     * A null context falls back to the application context, so the layout can still inflate.
     */
    public ShareLinkDialog(Context context) {
        this.context = context;
        if (this.context == null) {
            this.context = APP.getAppContext();
        }

        rootView = LayoutInflater.from(this.context).inflate(R.layout.share_link, null);
        wechatLayout = rootView.findViewById(R.id.layout_wx);
        momentLayout = rootView.findViewById(R.id.layout_wxf);

        wechatIcon = (ImageView)rootView.findViewById(R.id.share_mode_wx);
        momentIcon = (ImageView)rootView.findViewById(R.id.share_mode_wxf);

        TextView cancelView = (TextView)rootView.findViewById(R.id.share_cancel);
        wechatIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx));
        momentIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf));

        // A tap on the backdrop outside the panel dismisses the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareLinkDialog.this.dismissDialog();
            }
        });

        // Swallow clicks on the panel so they don't reach the dismissing root view
        rootView.findViewById(R.id.share_mode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareLinkDialog.this.dismissDialog();
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed before sharing starts, so it is closed whatever the share
                // outcome. The fields are read at click time, so content set after show still
                // applies.
                ShareLinkDialog.this.dismissDialog();
                ShareHelper.share(1, ShareLinkDialog.this.linkTitle, ShareLinkDialog.this.linkDesc, ShareLinkDialog.this.linkUrl, ShareLinkDialog.this.linkImageUrl,null, ShareLinkDialog.this.listener);
                // The click callback runs after the share call, so it fires even when the share
                // fails.
                if (ShareLinkDialog.this.listener instanceof IShareLineClickListener) {
                    ((IShareLineClickListener)ShareLinkDialog.this.listener).onClick(1);
                }

            }
        });
        momentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareLinkDialog.this.dismissDialog();
                ShareHelper.share(2, ShareLinkDialog.this.linkTitle, ShareLinkDialog.this.linkDesc, ShareLinkDialog.this.linkUrl, ShareLinkDialog.this.linkImageUrl,null, ShareLinkDialog.this.listener);
                if (ShareLinkDialog.this.listener instanceof IShareLineClickListener) {
                    ((IShareLineClickListener)ShareLinkDialog.this.listener).onClick(2);
                }

            }
        });
    }

    /**
     * Leaves any previously set listener in place.
     */
    public void setShareContent(String title, String desc, String url, String imageUrl) {
        linkTitle = title;
        linkDesc = desc;
        linkUrl = url;
        linkImageUrl = imageUrl;
    }

    /**
     * Same as setShareContent, but also replaces the listener, and a null listener removes it.
     */
    @VersionCode(10300)
    public void setShareContentWithListener(String title, String desc, String url, String imageUrl, Bundle extras, IShareListener listener) {
        linkTitle = title;
        linkDesc = desc;
        linkUrl = url;
        linkImageUrl = imageUrl;
        this.listener = listener;
    }

    /**
     * The URL is the only required field, and empty title, description or image still open the
     * dialog.
     */
    public void show() {
        if (StringUtil.isEmpty(linkUrl)) {
            return;
        }
        dismissDialog();
        // An Android view can have only one parent, so the reused root view is detached from the
        // previous dialog before it is set as content again.
        if (rootView.getParent() != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        dialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).setTransparent(true).setWindowFormat(PixelFormat.TRANSLUCENT).setContent(rootView).create();
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
