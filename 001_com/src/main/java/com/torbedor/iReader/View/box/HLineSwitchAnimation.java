/*
 * Builds a tab strip: a horizontal row of inflated label cells, with a colored indicator line
 * beneath it that slides under whichever cell is tapped. One of the two build overloads must run
 * first. Build creates indicatorView, sizes it to the screen width divided by the item count, and
 * wires each cell's click to itemClickListener. A click reads the cell's index tag and runs
 * onAnimation, which moves the line from the old selection to the new one as an offset from
 * baseIndex. The new index is then reported to listenerSwitchTab if one is set.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.LineSwitchHLinearLayout;

import java.util.ArrayList;

/**
 * 底部长直线的滑动动画
 *
 */
public class HLineSwitchAnimation extends LinearLayout {
	public HLineSwitchAnimation(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HLineSwitchAnimation(Context context) {
		super(context);
	}
	
	/**
	 * 2 dp in pixels. Both build overloads and addDivider read it when they run, so setLineHeight
	 * only affects views built after it is called.
	 */
	public int lineHeight = Util.dipToPixel(getContext(), 2);
    //滑动的起点index
	public int baseIndex;
	//当前选中的index
	public int selectedIndex;
	/**
	 * Null until a build call creates it; onAnimation reads its measured width.
	 */
	public ImageView indicatorView;
	public LineSwitchHLinearLayout.ListenerSwitchTab listenerSwitchTab; 
	
	/**
	 * This overload gives every cell a fixed 50 dp height and leaves the line at index 0 with no
	 * left margin. It also adds a divider under the line, and leaves selectedIndex and baseIndex
	 * at their default of 0.
	 */
	public void build(ArrayList<Aliquot> strs , int lineColor, boolean needFill) {
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		LayoutParams parentParams = new LayoutParams(LayoutParams.FILL_PARENT, Util.dipToPixel(getContext(), 50));
		LinearLayout linearLayout = new LinearLayout(getContext());
		
		// Every cell shares this one params object. Weight 1 splits the row width equally among
		// the cells.
		LayoutParams paramss = parentParams;
		paramss.weight = 1;
		paramss.gravity = Gravity.CENTER;
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		int strLen = strs == null ? 0 : strs.size();
		for(int i=0; i<strLen; i++) {
			Aliquot aliquot = strs.get(i);
			FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.h_scroll_animation, null);
			TextView textView = (TextView) frameLayout.findViewById(R.id.scroll_h_item);
			if (!TextUtils.isEmpty(aliquot.mContent)) {
				textView.setText(aliquot.mContent);
			}
			if (aliquot.mBackgroundId != 0) {
				textView.setBackgroundResource(aliquot.mBackgroundId);
			}
			if (aliquot.mAliquotColor != 0) {
                textView.setTextColor(aliquot.mAliquotColor);
            }
			// The cell's position is stored as its tag, which itemClickListener reads back as an
			// Integer.
			frameLayout.setTag(i);
			frameLayout.setOnClickListener(itemClickListener);
			linearLayout.addView(frameLayout, paramss);
		}
		
		addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		indicatorView = new ImageView(getContext());
		
		int width = DeviceInfor.DisplayWidth(APP.getAppContext());
		// For example, a 1080 px display with 4 items gives a 270 px line. A null or empty list
		// leaves strLen at 0, and this division throws ArithmeticException.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width / strLen, lineHeight);
		// The negative 2 dp top margin pulls the line up so it overlaps the bottom edge of the
		// cell row.
		params2.topMargin = -Util.dipToPixel(getContext(), 2);
		indicatorView.setLayoutParams(params2);
		indicatorView.setBackgroundColor(lineColor);
		addView(indicatorView,  params2);
		addDivider(width);
        
	}
	
	/**
	 * Appends a strip as wide as the given width and lineHeight tall, in the divider color, below
	 * the indicator line.
	 */
	private void addDivider(int width) {
        LayoutParams height = new LayoutParams(width, lineHeight);
        View divider = new View(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.menu_setting_divider));
        divider.setLayoutParams(height);
        addView(divider, height);
    }

	/**
	 * Unlike the other overload, rows wrap their content, width comes from the resource display
	 * metrics, no divider is added, and the line starts under startIndex.
	 */
	public void build(ArrayList<Aliquot> strs , int lineColor, int startIndex) {
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		LayoutParams parentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout = new LinearLayout(getContext());
		
		LayoutParams paramss = parentParams;
		paramss.weight = 1;
		paramss.gravity = Gravity.CENTER;
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		int strLen = strs == null ? 0 : strs.size();
        for (int i = 0; i < strLen; i++) {
            Aliquot aliquot = strs.get(i);
            FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.h_scroll_animation, null);
            TextView textView = (TextView) frameLayout.findViewById(R.id.scroll_h_item);
            if (!TextUtils.isEmpty(aliquot.mContent)) {
                textView.setText(aliquot.mContent);
            }
            if (aliquot.mBackgroundId != 0) {
                textView.setBackgroundResource(aliquot.mBackgroundId);
            }
            if (aliquot.mAliquotColor != 0) {
                textView.setTextColor(aliquot.mAliquotColor);
            }
            frameLayout.setTag(i);
            frameLayout.setOnClickListener(itemClickListener);
            linearLayout.addView(frameLayout, paramss);
        }
		
		addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		indicatorView = new ImageView(getContext());
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dm.widthPixels / strLen, lineHeight);
		params2.topMargin = -Util.dipToPixel(getContext(), 2);
		
		// This clamps only values above strLen, so with 3 items a startIndex of 5 becomes 2, while
		// 3 or a negative value is kept as given.
		if (startIndex > strLen) {
			startIndex = strLen - 1;
		}
		// Integer division happens first: 1080 px, 4 items and startIndex 2 give 270 * 2 = 540 px.
		params2.leftMargin = dm.widthPixels / strLen * startIndex;
		selectedIndex = startIndex;
		// The margin already places the line at startIndex, so later translations are measured
		// relative to this index.
		baseIndex = selectedIndex;
		
		indicatorView.setLayoutParams(params2);
		indicatorView.setBackgroundColor(lineColor);
		addView(indicatorView,  params2);
	}

	/**
	 * Animation offsets are relative to the margin position at baseIndex. For example, with
	 * baseIndex 2, selectedIndex 2, a 270 px line and a tap on 0, the line moves from 0 to -540
	 * px. It needs a laid-out indicator, because an unmeasured width of 0 makes both offsets 0.
	 */
	public synchronized void onAnimation(int index) {
		int lineWidth = indicatorView.getMeasuredWidth();
		TranslateAnimation translateAnimation = new TranslateAnimation((selectedIndex - baseIndex) * lineWidth, lineWidth * (index - baseIndex), 0, 0);
		// selectedIndex is updated before the animation runs, so the click listener reports the
		// new index.
		selectedIndex = index;
		// Keeps the line at its end position after 300 ms, so the next animation can start from
		// the offset computed above.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(300);
		indicatorView.startAnimation(translateAnimation);
	}
	
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

    public void setListenerSwitchTab(LineSwitchHLinearLayout.ListenerSwitchTab listenerSwitchTab) {
        this.listenerSwitchTab = listenerSwitchTab;
    }

    public OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            onAnimation(tag);
            if (listenerSwitchTab != null) {
                listenerSwitchTab.onSwitchTab(selectedIndex);
            }
        }
    };

}
