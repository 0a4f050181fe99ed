/*
 * Shows a text prompt with an optional tick-box row through the hosting activity's
 * AlertDialogController, and reports the tick state together with the pressed button. init, called
 * from the constructor, inflates the layout and wires the row so that tapping it toggles the box,
 * whose change listener copies the state into checked. showDialog fills in the description and
 * forwards the dialog's button event to a ChoiceChangeListener.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 带选择框的统一文本弹窗
 */
@VersionCode(10700)
public class ChoiceDialogHelper {
    /**
     * Mirrors the tick box; stays false when no content row exists.
     */
    public boolean checked = false;

    public View rootView;
    public TextView descView; // 说明文字
    public TextView contentView; // 内容
    public CheckBox checkBox; // 单选框
    public TextView checkBoxHolder;

    public String descText;
    public String contentText;

    public ChoiceDialogHelper(String descText, String contentText) {
        this.contentText = contentText;
        this.descText = descText;
        init();
    }

    public interface ChoiceChangeListener {
        void ChangeData(boolean switchChecked, int which,
                        Object user);
    }

    public void init() {
        rootView = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_choice_item, null);
        descView = (TextView) rootView.findViewById(R.id.content_desc);
        descView.setLineSpacing(0f, 1.2f);
        RelativeLayout rlRoot = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        // The tick row appears only for non-empty contentText; otherwise contentView and checkBox
        // stay null.
        if (!TextUtils.isEmpty(contentText)) {
            rlRoot.setVisibility(View.VISIBLE);
            contentView = (TextView) rootView.findViewById(R.id.tv_content);
            contentView.setText(contentText);
            checkBox = (CheckBox) rootView.findViewById(R.id.sc_check);
            rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling fires the change listener below, so taps on the row and on the box
                    // both update checked.
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checked = isChecked;
                }
            });
        } else {
            rlRoot.setVisibility(View.GONE);
        }

    }

    public void showDialog(Context context, String title, String positive, String negative, boolean cancelAble, final ChoiceChangeListener listener) {
        // Only an ActivityBase supplies the controller, so any other or null context shows nothing
        // and the listener is never called.
        if (context != null && context instanceof ActivityBase) {
            AlertDialogController alert = ((ActivityBase) context).getAlertDialogController();
            if (!TextUtils.isEmpty(descText)) {
                descView.setText(descText);
            } else {
                descView.setVisibility(View.GONE);
            }
            alert.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object user) {
                    if (listener != null) {
                        // checked is read at the moment of the button event, so it gives the tick
                        // state at that moment.
                        listener.ChangeData(checked, which, user);
                    }
                }
            });
            alert.showDialog(context, rootView, title, positive, negative, cancelAble);
        }
    }
}
