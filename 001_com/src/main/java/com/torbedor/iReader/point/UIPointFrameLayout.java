package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReaderFree.R;

/**
 * Red badge beside a tab title that shows a count: hidden at 0, the number up to 99, "99+" above.
 */
public class UIPointFrameLayout extends FrameLayout {

    public static final int MAX_COUNT = 99;

    public TextView countView;
    public int pointCount;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        countView.setGravity(Gravity.CENTER);
        countView.setIncludeFontPadding(false);
        int size = Util.dipToPixel(context, 16);
        countView.setMinWidth(size);
        countView.setMinHeight(size);
        int padding = Util.dipToPixel(context, 4);
        countView.setPadding(padding, 0, padding, 0);
        countView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.slidingtab_shape_red_point));
        addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setPointCount(0);
    }

    public void setPointCount(int count) {
        pointCount = count;
        if (count <= 0) {
            setVisibility(View.INVISIBLE);
            return;
        }
        countView.setText(count > MAX_COUNT ? MAX_COUNT + "+" : String.valueOf(count));
        setVisibility(View.VISIBLE);
    }

    public int getPointCount() {
        return pointCount;
    }
}
