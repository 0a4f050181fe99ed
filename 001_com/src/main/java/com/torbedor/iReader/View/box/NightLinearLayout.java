/*
 * Swaps a linear layout's background between a saved day drawable and an optional night drawable
 * according to ConfigMgr's night mode, applying it once at construction and again on each
 * ThemeManager2 callback. The background overrides keep defaultBackground equal to the last
 * background set from outside.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

import theme.ThemeManager2;

public class NightLinearLayout extends ThemeLinearLayout implements
		OnThemeChangedListener {

	public Drawable defaultBackground = null;
	public Drawable nightBackground = null;
	public boolean registerOnTheme = false;

	public boolean storeEnabled = false;

	public NightLinearLayout(Context context) {
		this(context, null);
	}

	public NightLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		readAttrs(context, attrs);
		// needStore() returns storeEnabled, so nothing is registered unless nvNeedStore is true;
		// nvRegisterOnTheme then only picks the theme listener over the store listener.
		if (storeEnabled || needStore()) {
			if (registerOnTheme) {
				ThemeManager2.getInstance().addThemeListener(this);
			} else {
				ThemeManager2.getInstance().addStoreListener(this);
			}
		}
		applyTheme();
	}

	private void readAttrs(Context context, AttributeSet attrs) {

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NightView, 0, 0);
		nightBackground = typedArray.getDrawable(R.styleable.NightView_nvNightBackground);
		registerOnTheme = typedArray.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
		storeEnabled = typedArray.getBoolean(R.styleable.NightView_nvNeedStore, false);
		typedArray.recycle();

		// Read here because field initializers reset the field after the superclass constructor
		// applied the XML background.
		defaultBackground = getBackground();

	}

	/**
	 * Both branches use setBackgroundDrawable, which the overrides below do not intercept, so
	 * showing the night background leaves defaultBackground untouched; a null drawable for the
	 * current mode leaves the background as it is.
	 */
	private void applyTheme() {

		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {

			if (nightBackground != null) {
				setBackgroundDrawable(nightBackground);
			}

		} else {

			if (defaultBackground != null) {
				setBackgroundDrawable(defaultBackground);
			}
		}
	}

	@Override
	public void onThemeChanged(boolean night) {
		applyTheme();
	}

	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		defaultBackground = getBackground();
	}

	/**
	 * Replaces rather than recolors, so a night ColorDrawable on screen is not changed.
	 */
	@Override
	public void setBackgroundColor(int color) {
		setBackground(new ColorDrawable(color));
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		defaultBackground = getBackground();
	}

	public void setNightBackground(Drawable mNightBackground) {
		this.nightBackground = mNightBackground;
		applyTheme();
	}

	/**
	 * Unlike NightImageView, the int here is a color, wrapped in a ColorDrawable.
	 */
	public void setNightBackground(int color) {
		Drawable newBkg = new ColorDrawable(color);
		setNightBackground(newBkg);
	}

	public boolean needStore() {
		return storeEnabled;
	}

	public void setNeedStore(boolean storeEnabled) {
		this.storeEnabled = storeEnabled;
		// Clearing the flag removes no listener already added.
		if (storeEnabled)
			ThemeManager2.getInstance().addStoreListener(this);
	}
}
