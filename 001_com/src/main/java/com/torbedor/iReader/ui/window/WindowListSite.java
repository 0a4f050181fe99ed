/*
 * Builds a one-column popup menu aligned to the right edge of its parent. Callers set items,
 * sizes, colors, margins, gravity and the listener through setters before build. build reads those
 * fields once, creates one row per MenuItem inside a scroll view and adds it with addRoot; a
 * setter called after build does not change the rows. Tapping a row hands its MenuItem, stored as
 * the row's tag, to ListenerSite.onSite. Gravity TOP or BOTTOM picks the popup's open and close
 * animations. contains treats only the scroll view's bounds as inside.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * 单列弹出列表框<br/>
 */
public class WindowListSite extends AbsWindow {
	/**
	 * A null list is treated as empty, so build then makes no rows.
	 */
	public ArrayList<MenuItem> items;
	public ScrollView scrollView;
	public ListenerSite listener;
	/**
	 * Used directly as the popup width. Unlike height, 0 has no special meaning here.
	 */
	public int width;
	/**
	 * Zero means WRAP_CONTENT in build.
	 */
	public int height;
	public int rightMargin;
	/**
	 * build adds window_menu_head_height to this value, so it is an offset below the menu head.
	 */
	public int topMargin;
	/**
	 * Reads back the MenuItem that build stored as the row's tag. Clicks are ignored while no
	 * listener is set.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MenuItem menuItem = (MenuItem) v.getTag();
			if (listener != null) {
				listener.onSite(menuItem);
			}
		}
	};
	/**
	 * Zero keeps the text color from the row layout.
	 */
	public int textColor;
	/**
	 * Zero falls back to read_menu_bg.
	 */
	public int backgroundBody;
	/**
	 * These four use -1 to mean not set. In that case build leaves the layout's own value, or for
	 * itemHeight uses WRAP_CONTENT.
	 */
	public int nightIconColor = -1;
	public int nightBgColor = -1;
	public int itemHeight = -1;
	public int itemLeftRightPadding = -1;
	public boolean isTXT;
	public float textSize = 14f;
	/**
	 * Only TOP and BOTTOM select an animation. Any other value makes enter and close play nothing
	 * and leaves animing false.
	 */
	public int gravity = Gravity.TOP;
	public boolean animing;

	public WindowListSite(Context context) {
		super(context);
	}

	public WindowListSite(Context context, AttributeSet set, int style) {
		super(context, set, style);
	}

	public WindowListSite(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	@SuppressLint("InflateParams")
	public void build(int radius) {
		// super.build runs before any rows are added. enableAnimation is then called so the enter
		// and close animations can play.
		super.build(radius);
		enableAnimation();

		// Inflated with no parent; the RelativeLayout params it needs are set near the end of
		// build.
		scrollView = (ScrollView) mInflater.inflate(R.layout.read_class2, null);
		scrollView.setBackgroundResource(backgroundBody == 0 ? R.color.read_menu_bg : backgroundBody);
		
		NightLinearLayout classBody = (NightLinearLayout) scrollView.findViewById(R.id.class_body);
		if (nightBgColor != -1)
			classBody.setNightBackground(nightBgColor);

		int itemHeightTemp = itemHeight == -1 ? LayoutParams.WRAP_CONTENT : itemHeight;
		// One params object is shared by every row, so all rows get the same height and centered
		// gravity.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeightTemp);
		params.gravity = Gravity.CENTER;

		int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			MenuItem item = items.get(i);
			LinearLayout itemLayout = (LinearLayout) mInflater.inflate(
					R.layout.pop_read_more_item, null);
			itemLayout.setOnClickListener(itemClickListener);
			itemLayout.setTag(item);
			TextView textView = (TextView) itemLayout.findViewById(R.id.item_name);
			textView.setText(item.mName);
			textView.setTextSize(textSize);
			textView.setEnabled(item.mEnable);
			
			// Only the left and right padding change; top and bottom keep the layout's values.
			if (itemLeftRightPadding != -1)
				itemLayout.setPadding(itemLeftRightPadding, itemLayout.getPaddingTop(),
						itemLeftRightPadding, itemLayout.getPaddingBottom());
			if (textColor != 0) {
				textView.setTextColor(textColor);
			}
			NightImageView image = (NightImageView) itemLayout.findViewById(R.id.item_image);
			// A zero image id hides the icon instead of showing an empty one.
			if (item.mImageId == 0) {
				image.setVisibility(View.GONE);
			} else {
				image.setImageResource(item.mImageId);
				image.setVisibility(View.VISIBLE);
			}
			
			if(nightIconColor != -1)
				image.setColorNight(nightIconColor);
		
			// Counts above 99 show "99+", so 150 shows "99+" and 7 shows "7". Zero or less leaves
			// the badge as the layout defines it.
			if (item.mRedpointNum > 0) {
				TextView redpointNum = (TextView) itemLayout
						.findViewById(R.id.item_redpoint_num);
				redpointNum.setVisibility(View.VISIBLE);
				redpointNum.setText(item.mRedpointNum > 99 ? "99+" : String.valueOf(item.mRedpointNum));
			}

			classBody.addView(itemLayout, params);
		}

		int h = height == 0 ? LayoutParams.WRAP_CONTENT : height;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, h);
        // Example: topMargin 40 and a head height of 50 give a margin of 90 below the parent's
        // top.
        layoutParams.topMargin = topMargin + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = rightMargin;
        
        scrollView.setLayoutParams(layoutParams);
        addRoot(scrollView);
	}

	@Override
	public boolean contains(float x, float y) {
		int left = scrollView.getLeft();
		int top = scrollView.getTop();
        int height = scrollView.getHeight();
		// All bounds are strict, so the edges count as outside. With left 600 and width 400, x of
		// 600 is outside and 601 is inside if y also fits.
		if (x > left && x < left + scrollView.getWidth() && y > top && y < top + height) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCloseAnimation() {
		if (animing)
			return;

		Animation animation = null;
		if (gravity == Gravity.TOP) {
			animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.pop_top_close);
		} else if (gravity == Gravity.BOTTOM) {
			animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.pop_bottom_close);
		}
		if (animation != null) {
			animing = true;
			// The duration is forced to 200 ms whatever the animation resource says. animing is
			// set only when an animation really starts.
			animation.setDuration(200);
			animation.setAnimationListener(mAnimationListener);
			scrollView.startAnimation(animation);
		}
	}

	@Override
	public void onEnterAnimation() {
		if (animing)
			return;

		Animation animation = null;
		if (gravity == Gravity.TOP) {
			animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.pop_top_open);
		} else if (gravity == Gravity.BOTTOM) {
			animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.pop_bottom_open);
		}

		if (animation != null) {
			animing = true;
			// Same 200 ms duration as close. Here the listener clears animing when the animation
			// ends.
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animing = false;
				}
			});
			scrollView.startAnimation(animation);
		}
	}

	public void setBackgroundBody(int backgroundBody) {
		this.backgroundBody = backgroundBody;
	}

	@Override
	public void setGravity(int gravity) {
		// Only stores the value. In this class it picks the animations and has no effect on
		// layout.
		this.gravity = gravity;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setIsTXT(boolean isTXT) {
		this.isTXT = isTXT;
	}

	public void setItemHeight(int height) {
		itemHeight = height;
	}

	/**
	 * 列表项左右内边距
	 */
	public void setItemLeftRightPadding(int px) {
		itemLeftRightPadding = px;
	}

	/**
	 * 设置站点菜单项
	 */
	public void setItems(ArrayList<MenuItem> items) {
		this.items = items;
	}

	public void setListenerSite(ListenerSite listener) {
		this.listener = listener;
	}

	@Deprecated
    @Keep
	public void setMargin(int left, int top) {
		// Subtracts the head height that build adds back, so the final margin equals the given
		// top. Example: top 300 with head 50 stores 250 and build gives 300.
		topMargin = top - getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
	}
	
	public void setNightBgColor(int night_bg) {
		this.nightBgColor = night_bg;
	}
	
	public void setNightIconColor(int night_img) {
		this.nightIconColor = night_img;
	}
	
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	/**
	 * 设置文字颜色
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	/**
	 * 设置文字大小
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setWidth(int width) {
		this.width = width;
	}

}
