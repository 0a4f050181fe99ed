package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

/**
 * RelativeLayout that switches between its day background and a night background set by setNightBackground().
 *
 */
public class NightRelativeLayout extends RelativeLayout implements OnThemeChangedListener {

	public Drawable defaultBackground = null;   // default background use for day mode
	public Drawable nightBackground = null;     // night  background use for set night mode background
	public boolean registerOnTheme = false;     // register for theme changes
	public boolean needStore = false;               // need or don't need store

	public NightRelativeLayout(Context context) {
		this(context, null);
	}

	public NightRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NightRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}


	private void init(Context context, AttributeSet attrs) {

		readAttrs(context, attrs);
		// Theme registration wins; the store listener is added only when registerOnTheme is false.
		if (registerOnTheme) {  // if need then register theme mode
			ThemeManager2.getInstance().addThemeListener(this);
		} else if (needStore) { // if need store then add as store listener
			ThemeManager2.getInstance().addStoreListener(this);
		}
		applyTheme();  // apply the current day/night background

	}


	private void readAttrs(Context context, AttributeSet attrs) {

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NightView, 0, 0);
		nightBackground = typedArray.getDrawable(R.styleable.NightView_nvNightBackground); // get night background
		registerOnTheme = typedArray.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false); // get  register theme mode
		needStore = typedArray.getBoolean(R.styleable.NightView_nvNeedStore, false); // need store
		typedArray.recycle();
		// Read before applyTheme so the XML day background is saved, not the night one.
		defaultBackground = getBackground(); // get background
	}


	private void applyTheme() {

		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {  // night mode
			if (nightBackground != null) { // set night background
				// setBackgroundDrawable skips the overrides below, so the night drawable is never
				// saved as the day background.
				setBackgroundDrawable(nightBackground);
			}

		} else {            // day mode
			if (defaultBackground != null) { // restore day background
				setBackgroundDrawable(defaultBackground);
			}
		}
	}


	@Override
	public void onThemeChanged(boolean skin) {

		// The argument is ignored; applyTheme reads the current mode from the config.
		applyTheme();

	}


	/**
	 * This method for set background
	 * @param background
	 */
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		// In night mode the new drawable shows until the next applyTheme.
		defaultBackground = getBackground();  // this place add for save day the background
	}


	/**
	 * This method for set background
	 * @param color
	 */
	@Override
	public void setBackgroundColor(int color) {
		setBackground(new ColorDrawable(color));  // this place for  saveing day background
	}


	/**
	 * This method for set background
	 * @param resid
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		defaultBackground = getBackground();  // this place for  saveing day background
	}


	/**
	 * This method usually use for set night background
	 * @param mNightBackground
	 */
	public void setNightBackground(Drawable mNightBackground) {
		// No re-apply here; the new drawable shows only after the next theme change.
		this.nightBackground = mNightBackground;
	}


	/**
	 * @param needStore
	 */
	public void setNeedStore(boolean needStore) {
		// Passing false leaves an already added store listener in place.
		this.needStore = needStore;
		if (needStore) { // if need then add as store listener
			ThemeManager2.getInstance().addStoreListener(this);
		}
	}

}
