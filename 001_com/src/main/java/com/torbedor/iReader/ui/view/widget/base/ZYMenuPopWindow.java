/*
 * Shows a dropdown menu as a ListView inside a popup. initView builds the list with an inner
 * ListAdapter that reads menuItems, which setData fills. The show methods place the window near an
 * anchor view, fade it in and mark the anchor selected. dismiss fades the window out, clears the
 * anchor's selected state, and does the real dismissal 200 ms later on the main handler. That last
 * step is skipped if the current activity is gone or finishing. selectedIndex highlights one row
 * and checkedIndex greys one out.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

public class ZYMenuPopWindow extends PopupWindow
{	
	/**
	 * 30 dp is converted to pixels once, when the class loads, using the application context.
	 */
	public static final int BORDER = Util.dipToPixel2(APP.getAppContext(), 30);
	public View anchorView;
	public Context context;
	public RelativeLayout layout;
	public ListView listView;
	public BaseAdapter adapter;
	public ArrayList<MenuItem> menuItems;
	public int selectedIndex = -1;
	public int checkedIndex = -1;
 
	public ZYMenuPopWindow(Context context) 
	{
		super(context);
		// Every constructor runs initView, which replaces any content view passed in with a new
		// ListView.
		initView();
	}

	public ZYMenuPopWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
		initView();
	}

	public ZYMenuPopWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	public ZYMenuPopWindow(View contentView, int width, int height) {
		super(contentView, width, height, true);
		initView();
	}

	public ZYMenuPopWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		initView();
	}

	public ZYMenuPopWindow(View contentView) {
		super(contentView);
		initView();
	}

	public void setBackgroundColorId(int id)
	{
		if (listView != null)
			listView.setBackgroundColor(APP.getAppContext().getResources().getColor(id));
	}
	
	@Override
	public void dismiss() {
		// Clearing any running animation first stops a fade-in from fighting the fade-out.
		getContentView().clearAnimation();
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);
		getContentView().startAnimation(anim);
		if (anchorView != null) {
			anchorView.setSelected(false);
		}
		// The 200 ms delay matches the fade-out, so the window is removed only after it has faded.
		IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// When there is no current activity, or it is finishing, super.dismiss is never
				// called for this window.
				if (APP.getCurrActivity() == null || APP.getCurrActivity().isFinishing()) {
					return;
				}
				ZYMenuPopWindow.super.dismiss();
			}
		}, 200);
	}
	
	public ListView getView()
	{
		return listView;
	}

	public void initView() 
	{
		// PopupWindow needs a background drawable before outside touches can close it on some
		// platform versions, so an empty one is set.
		setBackgroundDrawable(new BitmapDrawable());
		
		listView = new ListView(APP.getAppContext());
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		// ListView.setDivider resets the divider height to the drawable's own height, so the 0 set
		// here is replaced by the next call.
		listView.setDividerHeight(0);
		listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
		listView.setSelector(R.color.transparent);
		// The shadow background is chosen once, when the window is built, from the night-mode
		// setting at that moment.
		listView.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().isReadNightMode() ? 
                R.drawable.pop_list_shadow_neight : R.drawable.pop_list_shadow);
		
		//隐藏垂直滚动条
		listView.setVerticalScrollBarEnabled(false);
		setContentView(listView);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		
	}
	
	public void setPopWidth(int contentWidth)
	{
		if (listView != null)
		{
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			// Layout params stay null until the view is attached, so a MATCH_PARENT set is made
			// here.
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// contentWidth is in dp and only sets the list's layout width; for example, 120
			// becomes 360 px at 3x density. The popup's own width is not changed.
			layoutParams.width =Util.dipToPixel(APP.getAppContext(),contentWidth);
			listView.setLayoutParams(layoutParams);
		}
	}

	public void setData(ArrayList<MenuItem> items)
	{
		this.menuItems = items;
	}
	
	public void setOnItemClick(final AdapterView.OnItemClickListener listener)
	{
		// The caller's listener runs first, then the menu dismisses itself. listener must be
		// non-null.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});
	}
	
	public void show(View anchor) {
		// The default x offset of 14 is passed straight to showAtLocation as pixels.
		show(anchor, Gravity.TOP | Gravity.LEFT, 14, 0);
	}
	
	public void show(View anchor, int gravity) {
		show(anchor, gravity, 14, 0);
	}
	
	public void show(View anchor, int offsetX, int offsetY) {
		show(anchor, Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
	}
	
	public void show(View anchor, int gravity, int offsetX, int offsetY)  {
		anchorView = anchor;
		Rect rect = new Rect();
		anchor.getGlobalVisibleRect(rect);
		// If the menu would run past the anchor's right border area, it is moved left by its own
		// width. For example, with a 1080 px anchor, BORDER at 90, a 400 px window and offsetX
		// 800, 1200 >= 990, so offsetX becomes 400.
		if (offsetX + getWidth() >= (anchor.getWidth() - BORDER)) {
			offsetX -= getWidth();
		}
		// The code tries to open the menu above offsetY by the height of all its rows plus BORDER.
		// With offsetY 1500, 3 rows of 144 px and BORDER 90, that is 978. With offsetY 300 the
		// result is negative, so the menu drops to 300 + 45 = 345, below the point.
		int highDiff = offsetY - adapter.getCount() * APP.getResources().getDimensionPixelSize(R.dimen.pop_list_item_height) - BORDER;
		if (highDiff <= 0) {
			highDiff = offsetY + BORDER/2;
		}
		try {
			super.showAtLocation(anchor, gravity, offsetX, highDiff);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200);
			getContentView().startAnimation(anim);
			anchorView.setSelected(true);
		} catch(Throwable e) {
			LOG.e(e);
		}
	}

	public class ListAdapter extends BaseAdapter
	{
		private ListAdapter() {
		}

		@Override
		public int getCount() 
		{
			// A null menuItems list shows as an empty menu.
			return menuItems == null ? 0 : menuItems.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			return menuItems != null ? menuItems.get(position) : null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			// The row id is the item's mId when there is an item, otherwise its position.
			return menuItems != null && menuItems.get(position) != null ? menuItems.get(position).mId : position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A fresh row is inflated on every call; convertView is not reused.
			View v = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.pop_menu_list_item, parent, false);
			TextView textView = (TextView) v.findViewById(R.id.tv_content);
			// The row at checkedIndex is greyed out, the row at selectedIndex uses the accent
			// colour, and every other row uses the secondary colour.
			boolean isClick = !(position == checkedIndex);
			textView.setText(menuItems.get(position).mName);
			if (isClick){
				if (selectedIndex == position){
					textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
				}else{
					textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
				}
			}else{
				textView.setTextColor(APP.getResources().getColor(R.color.color_ffcbcbcb));
			}
			// Only the checkedIndex row is made clickable. A clickable row handles its own
			// touches, so ListView item clicks fire only for the other rows.
			v.setClickable(!isClick);
			return v;
		}
	}
}
