/*
 * Tints an image view and swaps its background to follow the reading night mode held by ConfigMgr.
 * Attributes read at construction give night, selected-night and day tints and a night background,
 * and can register the view with ThemeManager2. Theme callbacks, selection changes and the night
 * setters all end in applyTheme(), while the background overrides keep defaultBackground equal to
 * the last day background set from outside.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.ui.view.widget.StateImageView;

import theme.ThemeManager2;

/**
 * ImageView that switches its color filter and background between day and night mode.
 */
public class NightImageView extends StateImageView implements
		OnThemeChangedListener {

	// This attribute values
	public Drawable defaultBackground = null;
	public Drawable nightBackground = null;

	/**
	 * -1 marks a color as unset; as ARGB it is also opaque white, so a white attribute value
	 * counts as unset.
	 */
	public int colorNight = -1;
	public int colorNightSelected = -1;
	public int colorDay = -1;

	public boolean autoRegister = false;
	public boolean mNeedStore = false;

	public NightImageView(Context context) {
		this(context, null);
	}

	/**
	 * @param context          activity context
	 */
	public NightImageView(Context context, boolean autoUnregister) {
		super(context, null);
		// Set before readAttrs so it serves as the default for nvNeedStore when the attribute is
		// absent.
		mNeedStore = autoUnregister;
		initAttrs(context, null);
	}

	public NightImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NightImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private final void initAttrs(Context context, AttributeSet attrs) {
		readAttrs(context, attrs);
	}

	/***
	 * Get this attribute values
	 *
	 * @param context  This android Context
	 * @param attrs    This attrs in XML
	 */
	private void readAttrs(Context context, AttributeSet attrs) {
		// The day background is captured at the end of this method, not in a field initializer,
		// because initializers run only after the superclass constructor has already applied the
		// XML background.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NightView, 0, 0);
		colorNight = typedArray.getColor(R.styleable.NightView_nvNightColor, -1);
		colorNightSelected = typedArray.getColor(R.styleable.NightView_nvNightSelectedColor, -1);
		colorDay = typedArray.getColor(R.styleable.NightView_nvDayColor, -1);
		nightBackground = typedArray.getDrawable(R.styleable.NightView_nvNightBackground);
		autoRegister = typedArray.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
		mNeedStore = typedArray.getBoolean(R.styleable.NightView_nvNeedStore, mNeedStore);
		typedArray.recycle();

		// register with the theme manager
		if (autoRegister) {
			ThemeManager2.getInstance().addThemeListener(this);
		} else if (mNeedStore) {
			ThemeManager2.getInstance().addStoreListener(this);
		}

		// Save the day background
		defaultBackground = getBackground();

		// For night mode to do some processing
		applyTheme();
	}

	/**
	 * In night mode the selected tint applies only if it is set, otherwise the plain night tint;
	 * with neither set the filter is left as it is. setBackgroundDrawable bypasses the overrides
	 * below, so showing the night background never replaces defaultBackground.
	 */
	private void applyTheme() {
		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {

			// Set the night color
			if (isSelected() && colorNightSelected != -1) {
				setColorFilter(colorNightSelected);
			} else if (colorNight != -1) {
				setColorFilter(colorNight);
			}

			if (nightBackground != null) {
				setBackgroundDrawable(nightBackground);
			}

		} else {

			// Set the day color
			int colorValue = colorDay;
			if (colorDay == -1) {
				// Color 0 is transparent, so the SRC_ATOP tint that setColorFilter(int) applies
				// leaves the image unchanged.
				colorValue = 0;
			}
			setColorFilter(colorValue);

			// Set the background image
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
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Re render the color
		applyTheme();
	}

	/**
	 * A background set from outside becomes the day background and shows at once, even in night
	 * mode, until applyTheme runs again.
	 */
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		defaultBackground = getBackground();
	}

	/**
	 * Installs a new ColorDrawable instead of recoloring the current one, so a night ColorDrawable
	 * on screen is left unchanged.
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

	/**
	 * onThemeChanged ignores its argument and applies the configured mode, so in day mode the new
	 * color is only stored.
	 */
	public void setColorNightSelected(int colorNightSelected) {
		this.colorNightSelected = colorNightSelected;
		onThemeChanged(true);
	}

	public void setColorNight(int mColorNight) {
		this.colorNight = mColorNight;
		onThemeChanged(true);
	}

	public void setNightBackground(Drawable mNightBackground) {
		this.nightBackground = mNightBackground;
		onThemeChanged(true);
	}

	/**
	 * Here the int is a drawable resource id.
	 */
	public void setNightBackground(int mNightBackgroundRes) {
		Context context = getContext();
		Drawable nightBackground = ContextCompat.getDrawable(context, mNightBackgroundRes);
		setNightBackground(nightBackground);
	}
}
