/*
 * Fixed-size ImageView that plays an animated loading GIF through Glide in one of two styles.
 * setStyle picks the GIF resource and pixel size for a style and starts the load. onMeasure
 * reports that size whatever the parent's constraints, and applies the white style first if
 * setStyle was never called.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbedor.iReader.tools.Util;

public class LoadingView extends ImageView {
    public static final int STYLE_WHITE_BIG = 1;
    public static final int STYLE_BLACK = 2;
    /**
     * Pixel size reported by onMeasure; both stay 0 until setStyle runs.
     */
    public int width;
    public int height;
    public int style;
    public int drawableResId;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // -1 means no style chosen yet; onMeasure falls back to the white style
        style = -1;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fallback runs only on the first measure, because setStyle replaces -1 with a real
        // style value.
        if (style == -1) {
            setStyle(STYLE_WHITE_BIG);
        }

        // super.onMeasure is not called and the measure specs are ignored, so layout_width and
        // layout_height from XML have no effect on the size.
        setMeasuredDimension(width, height);
    }

    public void setStyle(int style) {
        this.style = style;
        switch (style) {
            case STYLE_BLACK:
                drawableResId = R.drawable.loading_anim_black;
                width = Util.dipToPixel(51.33f);
                height = Util.dipToPixel(30.33f);
                break;
            case STYLE_WHITE_BIG:
            // Any value other than STYLE_BLACK, including unknown ones, gets the big white GIF and
            // its size, while the style field still keeps the value passed in.
            default:
                drawableResId = R.drawable.loading_anim_white_big;
                width = Util.dipToPixel(84.33f);
                height = Util.dipToPixel(62);
                break;
        }

        // Each call starts a new Glide load. DATA caches the original resource on disk.
        Glide.with(getContext()).asGif().load(drawableResId).diskCacheStrategy(DiskCacheStrategy.DATA).into(this);
    }
}
