/*
 * Compound list row that inflates list_item_line_view into itself and exposes a title, a
 * description and a right-side icon. The three-argument constructor, which the other two chain to,
 * runs initView. initView reads initial values from XML attributes, then inflates the layout and
 * applies those values through the same public setters callers use later.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

public class ListItemLineView extends RelativeLayout {
    public TextView descView;
    public ImageView rightIconView;
    public TextView titleView;
    public int normalTextColor;
    public int disabledTextColor;

    public ListItemLineView(Context context) {
        this(context, null);
    }

    public ListItemLineView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public ListItemLineView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initView(ctx, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    private void initView(Context ctx, AttributeSet attrs, int defStyle) {
        // Both colours are loaded before the setters run, because setDesc picks between them.
        normalTextColor = ctx.getResources().getColor(R.color.common_text_secondary);
        disabledTextColor = ctx.getResources().getColor(R.color.common_text_disable);
        // Values are read by index within the d0 styleable: 3 is the title, 1 the description, 0
        // the disabled flag (false by default) and 2 the icon. The array is recycled as soon as
        // they are read.
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.d0, defStyle, 0);
        String titleRes = a.getString(3);
        String descRes = a.getString(1);
        boolean isDescDisabled = a.getBoolean(0, false);
        Drawable rightDrawable = a.getDrawable(2);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views directly to this layout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.list_item_line_view, this);

        titleView = (TextView) findViewById(R.id.listitem_line_title);
        descView = (TextView) findViewById(R.id.listitem_line_desc);
        rightIconView = (ImageView) findViewById(R.id.listitem_line_righticon);
        setTitle(titleRes);
        setDesc(descRes, isDescDisabled);
        setRightIcon(rightDrawable);

    }

    public void setDesc(String desc, boolean isDisable) {
        descView.setText(desc);
        // A disabled description keeps its text but is drawn in the disabled colour.
        descView.setTextColor(isDisable ? disabledTextColor : normalTextColor);
    }

    public void setRightIcon(Drawable drawable) {
        rightIconView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
