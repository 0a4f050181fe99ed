/*
 * Static factories for dialog content, header and footer views, built from inflated layouts or a
 * GroupButtonUnSelected. AlertDialogController's String overloads wrap their text with
 * getDefaultContent. INVALID (-1) as a resource id means "leave as is", both for the segmented
 * footer's colors and for the header's close icon. The two-label footer reports to an
 * IDefaultFooterListener with the same codes AlertDialogController uses for its buttons, 12 for
 * the left label and 11 for the right, together with a param the caller supplies.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.iReader.ui.view.widget.ClickableSpanWithPress;
import com.torbedor.iReader.ui.view.widget.LinkMovementMethodWithPress;

import reader.listener.ViewTextListener;

import app.util.StringUtil;

public class DefaultView {
    public static final int INVALID = -1;

    public static ViewGroup getDefaultContent(String content, SpannableStringBuilder builder) {
        Context ctx = APP.getCurrActivity();
        // Inflates with the current activity when there is one, so the view takes on its theme;
        // otherwise it falls back to the app context.
        LayoutInflater inflater = LayoutInflater.from(ctx == null ? APP.getAppContext() : ctx);
        // Inflated with no parent, so the layout's root layout attributes are not applied here.
        ViewGroup at = (ViewGroup) inflater.inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(at);
        TextView textView = (TextView) at.findViewById(R.id.delete_source_show);
        // A non-empty content string wins over builder; when both are empty or null, the text view
        // keeps its layout text.
        if (StringUtil.isEmpty(content)) {
            if (builder != null) {
                textView.setText(builder);
                ClickableSpanWithPress[] span = builder.getSpans(0, builder.length(), ClickableSpanWithPress.class);
                // Only when the builder holds ClickableSpanWithPress spans is the press-aware
                // movement method installed, which makes the spans respond to taps, and the
                // default highlight made transparent.
                if (span != null && span.length > 0) {
                    textView.setHighlightColor(Color.TRANSPARENT);
                    textView.setMovementMethod(new LinkMovementMethodWithPress());
                }
            }
        } else {
            textView.setText(content);
        }

        CheckBox checkBox = (CheckBox) at.findViewById(R.id.delete_source_checkbox);
        // The layout's checkbox is always hidden in this content view.
        checkBox.setVisibility(View.GONE);
        return at;
    }

    public static ViewGroup getDefaultFooter(int selectedIndex, Object[] items, int resId_background_0, int resId_background_1, int resId_background_2, ViewTextListener textListener) {
        GroupButtonUnSelected buttonUnSelected = new GroupButtonUnSelected(APP.getAppContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttonUnSelected.setLayoutParams(layoutParams);

        buttonUnSelected.setColor(R.color.color_common_text_tertiary);
        buttonUnSelected.setBackgroundID(R.drawable.common_buttons_l_selector, R.drawable.common_buttons_r_selector, R.drawable.common_buttons_l_selector);
        // The ids map crosswise: resId_background_2 goes to setColorLeft, _0 to setColorRight and
        // _1 to setColorMiddle. Each one equal to INVALID is skipped, leaving the values set just
        // above.
        if (resId_background_2 != INVALID) {
            buttonUnSelected.setColorLeft(resId_background_2);
        }
        if (resId_background_0 != INVALID) {
            buttonUnSelected.setColorRight(resId_background_0);
        }
        if (resId_background_1 != INVALID) {
            buttonUnSelected.setColorMiddle(resId_background_1);
        }

        // Items are set before show is called with the caller's selectedIndex.
        buttonUnSelected.setItemValue(items);
        buttonUnSelected.show(selectedIndex);

        if (textListener != null) {
            // No compound-change listener is set when textListener is null.
            buttonUnSelected.setCompoundChangeListener(textListener);
        }

        return buttonUnSelected;
    }

    public static ViewGroup getDefaultHeader(String title, int gravity, int resId_close, View.OnClickListener close_listener) {
        // Returns null for a null or empty title, so callers must handle a missing header.
        if (!TextUtils.isEmpty(title)) {
            LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
            RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.zydialog_view_header, null);
            TextView tv = (TextView) header.findViewById(R.id.tv_title);
            tv.setText(title);
            tv.setGravity(gravity);

            // The close icon and its listener are set only when resId_close is not INVALID; a null
            // listener leaves the icon without a click handler.
            if (resId_close != INVALID) {
                ImageView close = (ImageView) header.findViewById(R.id.iv_close);
                close.setImageResource(resId_close);
                if (close_listener != null) {
                    close.setOnClickListener(close_listener);
                }
            }

            return header;
        } else {
            return null;
        }
    }

    public static ViewGroup getDefaultFooter(IDefaultFooterListener onEventClickListener) {
        // Cancel on the left (12) and OK on the right (11), with a null param.
        return getDefaultFooter(APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), onEventClickListener, null);
    }

    public static ViewGroup getDefaultFooter(String left, String right, final IDefaultFooterListener onEventClickListener, final Object param) {
        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        RelativeLayout footer = (RelativeLayout) inflater.inflate(R.layout.zydialog_view_footer, null);

        TextView tv_right = (TextView) footer.findViewById(R.id.zy_dialog_footer_right);
        TextView tv_left = (TextView) footer.findViewById(R.id.zy_dialog_footer_left);
        View v_divider = footer.findViewById(R.id.zy_dialog_footer_divider_v);

        // An empty left label hides it along with its divider and gives the right label the
        // single-button background; otherwise the right label uses the right-side background.
        boolean visible = !StringUtil.isEmpty(left);
        if (!visible) {
            v_divider.setVisibility(View.GONE);
            tv_left.setVisibility(View.GONE);
        } else {
            v_divider.setVisibility(View.VISIBLE);
            tv_left.setVisibility(View.VISIBLE);
            tv_left.setText(left);
            // Clicks only report to the listener; nothing in this footer closes a dialog.
            if (onEventClickListener != null) {
                tv_left.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onEventClickListener.onEvent(12, param);
                    }
                });
            }
        }

        tv_right.setText(right);
        int resId_background = visible ? R.drawable.select_zydialog_footer_right : R.drawable.select_zydialog_footer_single;
        tv_right.setBackgroundResource(resId_background);

        if (onEventClickListener != null) {
            tv_right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onEventClickListener.onEvent(11, param);
                }
            });
        }

        // Height is 50 dp as converted by Util.dipToPixel; width matches the parent.
        int marginInPlus = Util.dipToPixel(APP.getAppContext(), 50);
        footer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (marginInPlus)));
        return footer;
    }
}
