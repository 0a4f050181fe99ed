/*
 * Builds a fixed-height selection bar in code: a three-state check box, a select-all label, a
 * count label and a delete button. Toggling the check box or tapping the label reports the new
 * all-selected state to selectionListener. updateSelectionInfo sets the count text and the
 * button's fill and enabled state from a selected count and a mode. RelativeLayout rules chain the
 * views by id, so each id is set before another view's rule refers to it.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class DeleteView extends RelativeLayout {
    public Context context;
    public ThreeStateCheckBox checkBox;
    public TextView selectAllText;
    public TextView countText;
    public ButtonBorderView deleteButton;
    public OnSelectionChangedListener selectionListener;

    public DeleteView(Context context) {
        this(context,null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public DeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        int smallPadding = Util.dipToPixel(5);
        int middlePadding = Util.dipToPixel(8);
        int largePadding = Util.dipToPixel(20);

        // Gives the bar full width and 60dp height through its own layout params.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(60)));
        setBackgroundColor(0xFFFCFCFC);

        checkBox = new ThreeStateCheckBox(getContext());
        checkBox.setId(R.id.id_bottom_checkbox);
        checkBox.setState(ThreeStateCheckBox.STATE_UNCHECKED);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        lp.leftMargin = Util.dipToPixel(20);
        addView(checkBox, lp);
        // Fires on changes made through the box itself; the outer listener gets the new checked
        // value.
        checkBox.setListener(new ThreeStateCheckBox.ThreeStateCheckBoxListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // 外部监听器
                if(selectionListener != null){
                    selectionListener.onSelectionChanged(isChecked);
                }
            }
        });

        selectAllText = new TextView(getContext());
        selectAllText.setId(R.id.id_bottom_select_desc);
        selectAllText.setGravity(Gravity.CENTER);
        selectAllText.setPadding(smallPadding, 0, 0, 0);
        selectAllText.setTextSize(14);
        selectAllText.setText(getResources().getString(R.string.bookshelf_all_menu_selall));
        selectAllText.setTextColor(getResources().getColor(R.color.color_FF808080));
        RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        selectParams.addRule(RIGHT_OF, R.id.id_bottom_checkbox);
        selectParams.rightMargin = middlePadding;
        addView(selectAllText, selectParams);
        selectAllText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击说明文案也切换全选状态
                checkBox.toggleState();
                // Read after toggleState, so the listener gets the state after the tap; the label
                // acts as a second hit area for the box.
                if (selectionListener != null){
                    selectionListener.onSelectionChanged(checkBox.isChecked());
                }
            }
        });

        countText = new TextView(getContext());
        countText.setGravity(Gravity.CENTER);
        countText.setPadding(smallPadding, 0,smallPadding, 0);
        countText.setTextSize(14);
        countText.setTextColor(getResources().getColor(R.color.color_FFB3B3B3));
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Placed right of the label, which sits right of the check box; the button is pinned to
        // the right edge separately.
        countParams.addRule(RIGHT_OF,R.id.id_bottom_select_desc);
        addView(countText,countParams);

        deleteButton = new ButtonBorderView(getContext());
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setTextSize(14);
        deleteButton.setMinWidth(Util.dipToPixel(102));
        deleteButton.setMinHeight(Util.dipToPixel(36));
        deleteButton.setText(getResources().getString(R.string.download_menu_delete));
        deleteButton.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.addRule(ALIGN_PARENT_RIGHT);
        tvParams.addRule(CENTER_VERTICAL);
        tvParams.rightMargin = largePadding;
        addView(deleteButton, tvParams);
    }

    public boolean isAllSelected() {
        return checkBox.isChecked();
    }

    public void reset() {
        checkBox.setState(ThreeStateCheckBox.STATE_UNCHECKED);
    }

    public void setAllSelected(boolean selected) {
        // Unlike the label click, this does not call selectionListener here; whether the box's own
        // listener fires depends on ThreeStateCheckBox.
        checkBox.setChecked(selected);
    }

    public void updateSelectionInfo(int count, int bQmode) {
        // Negative counts are ignored and leave the bar unchanged.
        if(count < 0){
            return;
        }
        int action = -1;
        // Modes 1 and 2 each pick a different count format string.
        switch (bQmode) {
            case 1:
                action = R.string.download_select_delete;
                break;
            case 2:
                action = R.string.download_detail_select_delete;
                break;
        }

        // Enabled first so the nonzero branch ends enabled; zero then disables it.
        deleteButton.setEnabled(true);
        if (count == 0){
            // State 2 is ButtonBorderView's light-grey fill; state 1 below is its other fill.
            deleteButton.setButtonState(2);
            deleteButton.setEnabled(false);
            countText.setVisibility(GONE);
        }else {
            deleteButton.setButtonState(1);
            countText.setVisibility(VISIBLE);
            // Fills the chosen string's placeholder with the count, e.g. 3 selected items give the
            // string with 3 in it.
            String countStr = String.format(context.getString(action), count);
            countText.setText(countStr);
        }
    }

    public void setSelectionListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public static interface OnSelectionChangedListener {
        void onSelectionChanged(boolean isAllChecked);
    }
}
