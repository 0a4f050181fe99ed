/*
 * Shows a floating "add to bookshelf" prompt as a window. build inflates the prompt, picks its
 * background for day or night reading, underlines its text and pins it 72 dp above the bottom
 * center. A tap on the text goes to the ListenerMenuBar set through setListenerMenuBar. contains
 * and the close animation both use rootLayout, so build must run before either.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class WindowAddShelfNotice extends WindowBase {

    public ViewGroup rootLayout;

    public TextView  addShelfText;

    /**
     * Taps are ignored while this is null.
     */
    public ListenerMenuBar menuBarListener;

    public void setListenerMenuBar(ListenerMenuBar l) {
        menuBarListener = l;
    }

    public WindowAddShelfNotice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowAddShelfNotice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAddShelfNotice(Context c) {
        super(c);
    }

    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();

        // Inflated without a parent; the layout params are supplied when it is added at the end of
        // build.
        rootLayout = (ViewGroup) mInflater.inflate(R.layout.layout_add_shelf_notice, null);
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            rootLayout.setBackgroundResource(R.drawable.icon_read_reset_shadow_night);
        } else {
            rootLayout.setBackgroundResource(R.drawable.icon_read_reset_shadow);
        }

        addShelfText = (TextView) rootLayout.findViewById(R.id.add_shelf_tv);
        addShelfText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuBarListener != null) {
                    // Passes the fixed arguments (0, 18, 0, 0), and the listener decides what they
                    // mean.
                    menuBarListener.onMenuBar(0, 18, 0, 0);
                }
            }
        });

        String text = getResources().getString(R.string.add_to_bookshelf);
        SpannableString spannableString = new SpannableString(text);
        // The underline span covers the whole string.
        spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        addShelfText.setText(spannableString);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayoutParams.bottomMargin = Util.dipToPixel(72);
        addView(rootLayout, rootLayoutParams);
    }

    @Override
    public boolean contains(float x, float y) {
        // Bounds are exclusive, so a touch exactly on an edge counts as outside. Coordinates are
        // in this window's space, because rootLayout is its direct child.
        if (x > rootLayout.getLeft() && x < rootLayout.getRight() && y > rootLayout.getTop() && y < rootLayout.getBottom()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCloseButtomAnimation(Animation animation) {
        // Attaching mAnimationListener before starting the animation lets it receive the
        // animation's start and end.
        animation.setAnimationListener(mAnimationListener);
        rootLayout.startAnimation(animation);
    }

}
