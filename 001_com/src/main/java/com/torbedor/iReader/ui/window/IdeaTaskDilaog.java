/*
 * Centered dialog that shows a task message with an obtain button, a close button and a
 * never-show-again checkbox. Tapping either button dismisses it; obtain first calls the
 * IObtainListener and logs a click event. The checkbox writes its state to SPHelperTemp on every
 * change. dismiss logs a separate close event whenever the box is checked, so an obtain with the
 * box checked logs both events.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * 想法任务领取弹窗
 */
public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {

    public CheckBox neverTipCheckBox;
    public TextView messageView;
    public TextView obtainButton;
    public ImageView closeButton;

    public String taskMessage;
    public IObtainListener obtainListener;

    public IdeaTaskDilaog(Context context, String message, IObtainListener obtainListener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        // Taps outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);

        this.taskMessage = message;
        this.obtainListener = obtainListener;
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // neverTipCheckBox is assigned only in onCreate, so dismiss must not run before the dialog
        // has been created.
        if (neverTipCheckBox.isChecked()) {
            ArrayMap<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_name", "书籍阅读页");
            eventMap.put("cli_res_type", "close");
            eventMap.put("block_type", "window");
            eventMap.put("block_name", "想法任务弹窗");
            eventMap.put("block_id", "");
            eventMap.put("block_pos", "");
            BEvent.clickEvent(eventMap, true, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);

        neverTipCheckBox = findViewById(R.id.delete_source_checkbox);
        messageView = findViewById(R.id.idea_task_msg);
        obtainButton = findViewById(R.id.idea_task_obtain);
        closeButton = findViewById(R.id.idea_task_close);

        neverTipCheckBox.setOnCheckedChangeListener(checkChangeListener);
        messageView.setText(taskMessage);
        obtainButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking writes false, so the stored flag always matches the box's last state.
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", isChecked);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == obtainButton) {
            // A null listener is allowed; the click event is logged either way.
            if (obtainListener != null) {
                obtainListener.onObtain();
            }

            ArrayMap<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_name", "书籍阅读页");
            eventMap.put("cli_res_type", "draw");
            eventMap.put("block_type", "window");
            eventMap.put("block_name", "想法任务弹窗");
            eventMap.put("block_id", "");
            eventMap.put("block_pos", "");
            BEvent.clickEvent(eventMap, true, null);
        }

        dismiss();
    }

    /**
     * Callback run when the obtain button is tapped, before the dialog dismisses.
     */
    public interface IObtainListener {
        void onObtain();
    }
}
