/*
 * Builds a bottom dialog from the share_link layout with two export options, a cancel button and a
 * backdrop, and forwards option taps to a ShareActionListener. The constructor inflates and themes
 * the views once and wires the clicks. show4 wraps the same root view in a new ZYDialog each time
 * it is called, and dismiss closes it. The listener has to be set before a tap for anything to
 * happen, because the click handlers check it for null.
 */
package evernote.export;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

public class ShareDialog {

    public Context context;
    public ZYDialog dialog;
    public int dialogHeight;
    public ShareActionListener listener;
    public View rootView;
    public ImageView wxIcon;
    public ImageView wxFriendIcon;
    public TextView wxFriendLabel;
    public View wxFriendLayout;
    public TextView wxLabel;
    public View wxLayout;

    /**
     * onWxClick fires for the wxLayout row and onWxFriendClick for the wxFriendLayout row;
     * EvernoteExporter maps them to clipboard export and note export.
     */
    public interface ShareActionListener {
        void onWxClick(View view);

        void onWxFriendClick(View view);
    }

    public ShareDialog(Context context) {
        boolean nightMode = false;
        this.context = context;
        // Fixed content height in pixels, converted from 152.3 dp and passed to setContentHeight
        // in show4.
        this.dialogHeight = Util.dipToPixel(152.3f);
        // A null context falls back to the application context, so inflation and resource lookups
        // still work.
        if (this.context == null) {
            this.context = context = APP.getAppContext();
        }
        this.rootView = LayoutInflater.from(context).inflate(R.layout.share_link, null);
        this.wxLayout = this.rootView.findViewById(R.id.layout_wx);
        this.wxFriendLayout = this.rootView.findViewById(R.id.layout_wxf);
        this.wxIcon = (ImageView) this.rootView.findViewById(R.id.share_mode_wx);
        this.wxFriendIcon = (ImageView) this.rootView.findViewById(R.id.share_mode_wxf);
        this.wxLabel = (TextView) this.rootView.findViewById(R.id.share_mode_wx_tv);
        this.wxFriendLabel = (TextView) this.rootView.findViewById(R.id.share_mode_wxf_tv);
        TextView cancel = (TextView) this.rootView.findViewById(R.id.share_cancel);
        View shareView = this.rootView.findViewById(R.id.share_mode_layout);
        // Night mode swaps in the night variants of both icons and the night background, text and
        // divider colors. Day mode only sets the icons and a white background and keeps the
        // layout's own text colors.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            nightMode = true;
        }
        if (nightMode) {
            this.wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.export_to_clip, true, false));
            this.wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.export_to_evernote, true, false));
            int color = APP.getResources().getColor(R.color.common_bg_night);
            shareView.setBackgroundColor(color);
            this.wxLabel.setTextColor(APP.getResources().getColor(R.color.common_text_primary_night));
            this.wxFriendLabel.setTextColor(APP.getResources().getColor(R.color.common_text_primary_night));
            cancel.setTextColor(APP.getResources().getColor(R.color.common_text_secondary_night));
            cancel.setBackgroundColor(color);
            this.rootView.findViewById(R.id.share_divider)
                    .setBackgroundColor(APP.getResources().getColor(R.color.common_divider_night));
        } else {
            this.wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.export_to_clip));
            this.wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.export_to_evernote));
            shareView.setBackgroundColor(context.getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        }
        String string = APP.getString(R.string.tips_export_to_clip);
        this.wxLabel.setText(string);
        // Widens the clipboard row when its set width is smaller than its label text. Example: a
        // label measuring 87.6 px rounds to 88, so an 80 px row becomes 88 px, while a wider row
        // is left as it is.
        int measureText = (int) (this.wxLabel.getPaint().measureText(string) + 0.5f);
        if (this.wxLayout.getLayoutParams().width < measureText) {
            this.wxLayout.getLayoutParams().width = measureText;
        }
        this.wxFriendLabel.setText(context.getResources().getString(R.string.tips_export_to_note));
        // Taps on the backdrop around the content area close the dialog.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
            }
        });
        // 拦截内容区域的点击，避免关闭对话框
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
            }
        });
        // Option taps are ignored until setListener has been called, and this handler does not
        // close the dialog; that is left to the listener.
        this.wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShareDialog.this.listener != null) {
                    ShareDialog.this.listener.onWxClick(view);
                }
            }
        });
        this.wxFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShareDialog.this.listener != null) {
                    ShareDialog.this.listener.onWxFriendClick(view);
                }
            }
        });
    }

    /**
     * Does nothing before show4 has created a dialog or when the dialog is already hidden, so it
     * can be called repeatedly.
     */
    public void dismiss() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    public void setListener(ShareActionListener shareActionListener) {
        this.listener = shareActionListener;
    }

    /**
     * Closes any dialog still showing, then detaches rootView from its previous parent, because
     * Android does not let a view that has a parent be added again. A new bottom-aligned ZYDialog
     * is then built around it on each call.
     */
    public void show4() {
        dismiss();
        if (this.rootView.getParent() != null) {
            ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
        }
        this.dialog = ZYDialog.newDialog(this.context).setGravity(Gravity.BOTTOM).setContentHeight(this.dialogHeight).setContent(this.rootView).create();
        this.dialog.show();
    }
}
