/*
 * Extends CompoundButton with theme-aware resources. setTheme and setGravityDrawable load a
 * drawable through APP.mITheme when the reader skin in the general config is not the default one,
 * and fall back to the plain resource when the theme returns null. setTheme reads the background
 * from mBackgroundResId, so calling it again reapplies the same resource. Several overrides only
 * delegate to the base class.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class CompoundButton_EX extends CompoundButton {

    public int mBackgroundResId;

    public CompoundButton_EX(Context context) {
        super(context);
    }

    public interface OnSwitchListener {

        /**
         * Receives the new checked state and the button whose state changed.
         */
        void onSwitchedListener(boolean bChecked, View switcBtn);
    }

    public CompoundButton_EX(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton_EX, 0, 0);

        // The background is applied only when cbBackground is present; otherwise the view keeps
        // whatever the base class set.
        if (a.hasValue(R.styleable.CompoundButton_EX_cbBackground)) {
            mBackgroundResId = a.getResourceId(R.styleable.CompoundButton_EX_cbBackground, 0);

            setTheme();
        }

        a.recycle();
    }

    public CompoundButton_EX(Context context, CharSequence labelStr) {
        super(context, null);
        // A null or empty label leaves the text unset; the button is then centred and kept to one
        // line.
        if (labelStr != null && !labelStr.equals("")) {
            this.setText(labelStr);
        }
        setGravity(Gravity.CENTER);
        setSingleLine();
    }


    public CompoundButton_EX(Context context, CharSequence labelStr, int resid) {
        super(context, null);
        if (labelStr != null && !labelStr.equals("")) {
            this.setText(labelStr);
        }
        // Differs from the label constructor in two ways: the text colour comes from the theme
        // through resid, and no single-line limit is set.
        this.setTextColor(APP.mITheme.loadColor(resid));
        setGravity(Gravity.CENTER);
    }

    /**
     * 设置按钮背景的资源
     *
     * @param resId 资源id
     */
    public void setBackgroundResourceId(int resId) {
        mBackgroundResId = resId;
        setTheme();
    }

    public void setTheme() {

        // Zero means no background was configured, so the current background is left alone.
        if (mBackgroundResId == 0)
            return;

        try {
            if (APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                setBackgroundResource(mBackgroundResId);
            } else {
                Drawable drawable = APP.mITheme.theme(mBackgroundResId);
                if (drawable == null) {
                    setBackgroundResource(mBackgroundResId);
                } else {
                    setBackgroundDrawable(drawable);
                }
            }
        } catch (Exception e) {
            // On failure the previous background stays, and only the resource id is logged.
            LOG.E("LOG", "theme compoundButton theme error:" + mBackgroundResId);
        }
    }

    /**
     * 设置文字颜色的资源
     */
    public void setColorStateList(int id) {
        Resources resource = this.getContext().getResources();
        setTextColor(resource.getColorStateList(id));
    }

    public void setColorStateList() {
        Resources resource = this.getContext().getResources();
        // GroupButtonCompound applies this shared selector to every button it creates, so text
        // colour follows the button states.
        setTextColor(resource.getColorStateList(R.color.compound_text_color_selector));
    }


    /**
     * 按Gravity方向(LEFT、TOP、RIGHT、BOTTOM)设置图片
     *
     * @param resId 资源id
     */
    @SuppressLint("RtlHardcoded")
    public void setGravityDrawable(int direction, int resId) {
        Drawable drawable = null;
        if (APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
            drawable = this.getResources().getDrawable(resId);
        } else {
            drawable = APP.mITheme.theme(resId);
            if (drawable == null)
                drawable = this.getResources().getDrawable(resId);
        }

        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // first. Each call also clears the other three sides, and a direction other than the four
        // listed leaves the existing drawables unchanged.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        switch (direction) {
            case Gravity.LEFT:
                setCompoundDrawables(drawable, null, null, null);
                break;
            case Gravity.TOP:
                setCompoundDrawables(null, drawable, null, null);
                break;
            case Gravity.RIGHT:
                setCompoundDrawables(null, null, drawable, null);
                break;
            case Gravity.BOTTOM:
                setCompoundDrawables(null, null, null, drawable);
                break;
        }
    }

    /**
     * 设置文字颜色与大小
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    public void setTextSize(int Size) {
        // The base setTextSize(float) treats the value as scaled pixels.
        super.setTextSize(Size);
    }

    /**
     * 设置按钮图片
     */
    @Override
    public void setButtonDrawable(Drawable Buttlondrawable) {
        super.setButtonDrawable(Buttlondrawable);
    }

    /**
     * 设置按钮图片的资源id
     *
     * @param resId 资源id
     */
    @Override
    public void setButtonDrawable(int resId) {
        super.setButtonDrawable(resId);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
