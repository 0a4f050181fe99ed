/*
 * Shows a tri-state selector: checked and unchecked use an inflated checkbox, and the partial
 * state swaps in an icon instead. The int state field is the source of truth for getState,
 * isChecked and isPartial. setState changes it silently, while a click on the whole layout goes
 * through toggleState. Only a click that actually toggles notifies ThreeStateCheckBoxListener, and
 * a partial box ignores clicks.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ThreeStateCheckBox extends LinearLayout implements View.OnClickListener {

    public interface ThreeStateCheckBoxListener {
        void onCheckedChanged(boolean isChecked);
    }

    public ThreeStateCheckBoxListener listener;

    public static final int STATE_UNCHECKED = 0;

    public static final int STATE_CHECKED = 1;

    public static final int STATE_PARTIAL = 2;

    public int state = STATE_UNCHECKED;

    public AppCompatCheckBox checkBox;

    public ImageView partialIcon;

    /**
     * Both constants are computed once, when the class loads, from the application context.
     */
    public final static int CHECK_PADDING = Util.dipToPixel(APP.getAppContext(), 3);

    public final static int ICON_SIZE = Util.dipToPixel(APP.getAppContext(), 20);

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Both children are 16dp squares, so swapping them does not shift the layout.
        int size = Util.dipToPixel(16);
        int padding = Util.dipToPixel(10);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);

        partialIcon = new ImageView(context);
        partialIcon.setImageResource(R.drawable.icon_button_selected);
        LayoutParams se = new LayoutParams(size, size);
        se.gravity = Gravity.CENTER;
        partialIcon.setLayoutParams(se);
        // The children are not clickable or focusable, so taps reach this layout's onClick.
        partialIcon.setClickable(false);
        partialIcon.setFocusable(false);
        partialIcon.setFocusableInTouchMode(false);
        partialIcon.setVisibility(GONE);

        checkBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
        checkBox.setLayoutParams(new LayoutParams(size, size));
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);

        setOnClickListener(this);
        addView(checkBox);
        addView(partialIcon);
    }

    public int getState() {
        return state;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public boolean isChecked() {
        return state == STATE_CHECKED;
    }

    public boolean isPartial() {
        return state == STATE_PARTIAL;
    }

    /**
     * Values other than the three states are stored but change no views.
     */
    public void setState(int s) {
        state = s;
        switch (state) {
            case STATE_CHECKED:
            case STATE_UNCHECKED:
                partialIcon.setVisibility(GONE);
                checkBox.setVisibility(VISIBLE);
                // The listener is not notified here.
                checkBox.setChecked(state == STATE_CHECKED);
                break;
            case STATE_PARTIAL:
                checkBox.setVisibility(GONE);
                partialIcon.setVisibility(VISIBLE);
                break;
        }
        state = s;
    }

    /**
     * Only the checkbox changes. state is not updated, so getState and isChecked can differ from
     * the visible box until setState or toggleState runs.
     */
    public void setChecked(boolean c) {
        checkBox.setChecked(c);
    }


    public void setListener(ThreeStateCheckBoxListener listener) {
        this.listener = listener;
    }

    /**
     * A partial box returns false and stays as it is. Otherwise the checkbox flips and state is
     * read back from it. For example, unchecked becomes checked and the method returns true.
     */
    public boolean toggleState() {
        if (state == STATE_PARTIAL) {
            return false;
        } else {
            checkBox.toggle();
            state = checkBox.isChecked() ? STATE_CHECKED : STATE_UNCHECKED;
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // The listener fires only when toggleState changed something, and receives the new checked
        // value.
        if (toggleState() && listener != null)
            listener.onCheckedChanged(checkBox.isChecked());
    }


}
