/*
 * A checked text view that, while the reading configuration is in night mode, tints its text and
 * its check mark with colors taken from XML attributes. Attributes are read once at construction,
 * and each color that was set becomes an SRC_IN color filter. On each draw the framework's private
 * check mark drawable is fetched by reflection, replaced by a tinted copy for the length of
 * super.onDraw, and then put back. The view can register with the theme manager, and a
 * notification only invalidates it, so the next draw reads the mode again.
 */
package com.torbedor.iReader.View.box.listener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import theme.ThemeManager2;

import app.util.BitmapUtil;
import app.util.ReflectFieldUtil;

public class NightCheckedTextView extends AppCompatCheckedTextView
        implements OnThemeChangedListener {
    public int uncheckedColor = -1;
    public int checkedColor = -1;
    public int checkMarkColor = -1;
    /**
     * The two registration flags are exclusive in effect: when both are true, only the night
     * listener is added.
     */
    public boolean registerNightTheme = false;
    public boolean registerThemeChanges = false;

    /**
     * Each filter stays null when its color attribute was not set, and onDraw treats a null filter
     * as "leave untinted".
     */
    public ColorFilter unCheckedColorFilter;
    public ColorFilter CheckedColorFilter;

    public NightCheckedTextView(Context context) {
        this(context, null);
    }

    public NightCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private final void initAttributes(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Attributes are read with no default style attribute or resource, so only values from the
        // layout or its style apply; the array is recycled once all values are copied out.
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.NightCheckedTextView, 0, 0);
        // -1 (0xFFFFFFFF, opaque white) doubles as the "not set" value, so an attribute explicitly
        // set to white counts as unset and builds no filter.
        uncheckedColor =
                a.getColor(
                        R.styleable.NightCheckedTextView_nctUncheckedColor,
                        -1);
        checkedColor =
                a.getColor(
                        R.styleable.NightCheckedTextView_nctCheckedColor,
                        -1);
        checkMarkColor =
                a.getColor(
                        R.styleable.NightCheckedTextView_nctCheckMarkColor,
                        -1);
        registerNightTheme =
                a.getBoolean(
                        R.styleable.NightCheckedTextView_nctRegisterNight,
                        false);
        registerThemeChanges =
                a.getBoolean(
                        R.styleable.NightCheckedTextView_nctRegisterTheme,
                        false);
        a.recycle();

        // Night registration takes precedence, so a view with both flags set gets no general
        // theme-change callbacks.
        if (registerNightTheme) {
            ThemeManager2.getInstance().addNightThemeListener(this);
        } else if (registerThemeChanges) {
            ThemeManager2.getInstance().addThemeChangeListener(this);
        }
        if (uncheckedColor != -1) {
            unCheckedColorFilter =
                    new PorterDuffColorFilter(uncheckedColor, PorterDuff.Mode.SRC_IN);
        }
        if (checkedColor != -1) {
            CheckedColorFilter = new PorterDuffColorFilter(checkedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads CheckedTextView's private check mark field by reflection and returns null unless the
     * value found is a Drawable.
     */
    public Drawable getCheckDrawable() {
        Drawable drawable = null;
        Object obj = ReflectFieldUtil.getFieldValue(this, "mCheckMarkDrawable");
        if (obj instanceof Drawable) {
            drawable = (Drawable) obj;
        }
        return drawable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // This is the view's own text paint, so a filter set here persists past this draw; the day
        // branch clears it so night colors don't stay on.
        final Paint paint = getPaint();
        Drawable check = getCheckDrawable();
        final Drawable originalCheck = check;
        boolean nightMode = ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
        if (nightMode) {
            // The tint goes on a copy, so the check mark itself keeps its day look.
            if (check != null && check.getConstantState() != null) {
                // The copy takes the original's state so it shows the same checked or pressed
                // look; without a constant state the original drawable is passed on unchanged.
                check = check.getConstantState().newDrawable(getResources());
                check.setState(originalCheck.getState());
            }
            // The checked colors apply only when a checked color was set; a checked view without
            // one falls to the else branch and takes the unchecked filter instead, or a null
            // filter if that color is also unset.
            if (isChecked() && CheckedColorFilter != null) {
                paint.setColorFilter(CheckedColorFilter);
                if (check != null) {
                    check = BitmapUtil.tintDrawable(check, checkedColor);
                }
            } else {
                // A null unchecked filter clears any filter left on the paint, and the check mark
                // is tinted only when an unchecked color exists.
                paint.setColorFilter(unCheckedColorFilter);
                if (check != null && unCheckedColorFilter != null) {
                    check = BitmapUtil.tintDrawable(check, uncheckedColor);
                }
            }
        } else {
            paint.setColorFilter(null);
        }
        // The tinted drawable is swapped in only around super.onDraw and the original is restored
        // at once, so the field never keeps a tinted copy between frames.
        ReflectFieldUtil.setFieldValue(this, "mCheckMarkDrawable", check);
        super.onDraw(canvas);
        ReflectFieldUtil.setFieldValue(this, "mCheckMarkDrawable", originalCheck);
    }

    @Override
    public void onThemeChanged(boolean dayMode) {
        // The dayMode argument is not needed, because onDraw reads the night flag from ConfigMgr
        // on each redraw.
        invalidate();
    }
}
