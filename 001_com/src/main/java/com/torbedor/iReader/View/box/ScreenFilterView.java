/*
 * Tints the whole screen by adding itself as a separate overlay window through the application's
 * WindowManager. Window parameters are built lazily on the first show call and then reused. show
 * adds the view once and later calls update the existing window, while destroy removes it. The
 * added and visible flags track attachment and visibility separately, so updateHide and updateShow
 * toggle visibility without detaching, and isShow needs both flags. onDraw turns colorTemperature,
 * intensity and blackLevel into a tint layer plus an optional black layer.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class ScreenFilterView extends View {

    /**
     * 颜色膜最大颜色值
     */
    private static final int MAX_COLOR_TEMPERATURE = 255;

    /**
     * 刘海屏全屏显示FLAG
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * Both fields stay null until ensureLayoutParams runs, which both show overloads call first;
     * destroy and refresh check the added or visible flags, so they do not touch these fields
     * before a show call.
     */
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    /**
     * 颜色色温，最暗是1000，最亮是4500
     */
    public int colorTemperature = 2636;

    /**
     * 屏幕上部分的透明量，最透明是0，值越大屏幕越暗
     */
    public float intensity = 100.0f;

    /**
     * Percentage of black laid over the tint; 0 skips the black layer.
     */
    public int blackLevel = 15;
    public boolean added = false;
    public boolean visible = false;
    public Paint maskPaint = new Paint();

    /**
     * The constructor only stores the values; nothing appears until show is called.
     */
    public ScreenFilterView(Context context, int colorTemperature, int intensity, int blackLevel) {
        super(context);
        this.colorTemperature = colorTemperature;
        this.intensity = intensity;
        this.blackLevel = blackLevel;
    }

    private void ensureLayoutParams() {
        if (windowManager == null) {
            // Fetched through the application context, not directly from the view's context.
            windowManager = (WindowManager) super.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (layoutParams == null) {
            // The window type depends only on SDK level: one value from API 26 up, another below
            // it.
            int type;
            String mBrand = Build.BRAND;
            boolean isAboveAndroidO = Build.VERSION.SDK_INT >= 26;
            if (isAboveAndroidO) { // 8.0以上
                type = 2038;
            } else {
                type = 2006;
            }

            // For the listed brands, and for one more brand from API 23 up except one model, the
            // window gets FLAG_FULLSCREEN. All other devices get FLAG_LAYOUT_INSET_DECOR and, from
            // API 19, the extra flag set by setFullScreenWindowLayoutInDisplayCutout.
            if (!TextUtils.isEmpty(mBrand) &&
                ("Meizu".equalsIgnoreCase(mBrand) ||
                 "HUAWEI".equalsIgnoreCase(mBrand) ||
                 ("HONOR".equalsIgnoreCase(mBrand) && Build.VERSION.SDK_INT >= 23 && !"PCT-AL10".equals(Build.MODEL)))) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |//通过Window不可获得焦点
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |//通过Window不可触摸
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |//不随输入法改变布局
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                        , PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |//通过Window不可获得焦点
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |//通过Window不可触摸
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |//不随输入法改变布局
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        , PixelFormat.TRANSLUCENT);

                if (Build.VERSION.SDK_INT >= 19) {
                    setFullScreenWindowLayoutInDisplayCutout(layoutParams);
                }
            }

            // This is set from API 28 on, after either branch.
            if (Build.VERSION.SDK_INT >= 28) {
                //异形屏支持,安卓9.0以上生效
                layoutParams.layoutInDisplayCutoutMode = 1;
            }

            // The window alpha scales the whole overlay on top of the alphas drawn in onDraw.
            layoutParams.alpha = 0.75f;

        }
    }


    /**
     * The method can run more than once: removeView only runs while added is true, and both flags
     * are cleared either way.
     */
    public void destroy() {
        if (added) {
            windowManager.removeView(this);
        }
        added = false;
        visible = false;
    }

    public boolean isShow() {
        return added && visible;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The tint has red 255 and blue 0; green rises linearly from 0 at 1000 to 255 at 4500, and
        // alpha is 80% of intensity. For example, colorTemperature 2636 gives green round(255 ×
        // 1636 / 3500) = 119, and intensity 100 gives alpha 80.
        canvas.drawColor(Color.argb(Math.round(intensity * 0.8f), 255, Math.round(MAX_COLOR_TEMPERATURE * ((colorTemperature - 1000) / 3500.0f)), 0));
        if (blackLevel > 0) {
            // blackLevel is a percentage mapped to alpha; for example, 15 gives round(0.15 × 255)
            // = 38.
            maskPaint.setColor(Color.argb(Math.round(blackLevel / 100.0f * MAX_COLOR_TEMPERATURE), 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        }
    }


    /**
     * Does nothing unless the view is both attached and visible; otherwise it pushes the cached
     * layoutParams back to the window and redraws.
     */
    public void refresh() {
        if (isShow()) {
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
            invalidate();
        }
    }

    /**
     * 设置全屏显示，到刘海区域
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void setFullScreenWindowLayoutInDisplayCutout(WindowManager.LayoutParams arg) {
        // Loads a LayoutParamsEx class by name, wraps the given params in it and calls addHwFlags
        // with FLAG_NOTCH_SUPPORT. Any failure, including the class being absent, is only logged,
        // and the method returns normally.
        try {
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(arg);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (InstantiationException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (InvocationTargetException e) {
            LOG.e("刘海屏全屏显示 hw notch screen flag api error " + e.getMessage());
        } catch (Exception e) {
            LOG.e("刘海屏全屏显示 other Exception " + e.getMessage());
        }
    }


    public void show() {
        ensureLayoutParams();
        // The window is added only when it is not yet added and the view has no parent; otherwise
        // the existing window gets the current params.
        if (!added && getParent() == null) {
            windowManager.addView(this, layoutParams);
            added = true;
        } else {
            windowManager.updateViewLayout(this, layoutParams);
        }
        setVisibility(View.VISIBLE);
        visible = true;
        invalidate();
    }

    /**
     * Only redraws with the new values; it neither adds nor shows the window.
     */
    public void update(int colorTemperature, int intensity, int blackLevel) {
        this.colorTemperature = colorTemperature;
        this.intensity = intensity;
        this.blackLevel = blackLevel;
        invalidate();
    }

    /**
     * Hides the view but keeps the window attached, so updateShow or show can bring it back
     * without adding it again.
     */
    public void updateHide() {
        if (added) {
            setVisibility(View.INVISIBLE);
            visible = false;
        }
    }

    /**
     * Acts only when the window is attached and the view is currently hidden; it never adds the
     * window.
     */
    public void updateShow() {
        if (added && !visible) {
            setVisibility(View.VISIBLE);
            visible = true;
        }
    }


    /**
     * Like show(), this forces VISIBLE, so a view hidden by updateHide becomes visible again.
     */
    public void show(int colorTemperature, int intensity, int blackLevel) {
        ensureLayoutParams();
        this.colorTemperature = colorTemperature;
        this.intensity = intensity;
        this.blackLevel = blackLevel;

        if (!added && getParent() == null) {
            windowManager.addView(this, layoutParams);
            added = true;
        } else {
            // Unlike show(), this branch also sets the view's own layout params before updating
            // the window.
            setLayoutParams(layoutParams);
            windowManager.updateViewLayout(this, layoutParams);
        }
        setVisibility(View.VISIBLE);
        visible = true;
        invalidate();
    }
}
