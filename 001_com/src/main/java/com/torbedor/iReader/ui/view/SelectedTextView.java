/*
 * A TextView that flips its selected state on each click, then passes the click to whatever
 * listener was given through setOnClickListener.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class SelectedTextView extends TextView implements View.OnClickListener {

    public View.OnClickListener clickListener;

    public SelectedTextView(Context context) {
        super(context);
        bindClick();
    }

    public SelectedTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bindClick();
    }

    public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindClick();
    }

    @RequiresApi(api = 21)
    public SelectedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindClick();
    }

    private void bindClick() {
        // Registers through the superclass because the override below only stores the listener;
        // registering this view through the override would make onClick forward to itself.
        super.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Toggled before forwarding, so the listener already sees the new state.
        setSelected(!isSelected());

        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Replaces only the forwarded listener. The view stays its own click handler, so passing
        // null stops forwarding but not the toggling.
        this.clickListener = l;
    }
}
