/*
 * Shows an image inside a shadow frame. Construction loads four shadow bitmaps and sets padding:
 * shadowWidth on the left, top and right, and bottomPadding below. FIT_XY makes the image fill the
 * area inside that padding. After the image is drawn, drawShadows stretches each bitmap over its
 * padding band. On detach, a DrawableCover image is notified before the view itself detaches.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class ShadowImageView extends ImageView {
	public Bitmap rightShadow;
	public Bitmap leftShadow;
	public Bitmap topShadow;
	public Bitmap bottomShadow;
	public Rect tempRect;

	public int shadowWidth;
	public int bottomPadding;

	private void loadShadows(Context context) {
		leftShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
		rightShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
		topShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
		bottomShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);

		shadowWidth = Util.dipToPixel(APP.getAppContext(), 3);
		bottomPadding = Util.dipToPixel(APP.getAppContext(), 6);
		// Runs after the superclass constructor, so any padding from XML attributes is replaced by
		// these values.
		setPadding(shadowWidth, shadowWidth, shadowWidth, bottomPadding);
		setScaleType(ScaleType.FIT_XY);
		// One rectangle is reused for all four bands on every draw.
		tempRect = new Rect();
	}

	public void drawShadows(Canvas canvas) {
		// The side bands span only between the top and bottom bands, which run the full width. For
		// a 100 x 150 view with shadowWidth 9 and bottomPadding 18, the left band is (0, 9)-(9,
		// 132) and the bottom band is (0, 132)-(100, 150).
		tempRect.set(0, shadowWidth, shadowWidth, getHeight() - bottomPadding);
		canvas.drawBitmap(leftShadow, null, tempRect, null);
		tempRect.set(0, 0, getWidth(), shadowWidth);
		canvas.drawBitmap(topShadow, null, tempRect, null);
		tempRect.set(getWidth() - shadowWidth, shadowWidth, getWidth(), getHeight() - bottomPadding);
		canvas.drawBitmap(rightShadow, null, tempRect, null);
		tempRect.set(0, getHeight() - bottomPadding, getWidth(), getHeight());
		canvas.drawBitmap(bottomShadow, null, tempRect, null);
	}

	@Override
	public void onDetachedFromWindow() {
		// Errors from detaching the cover are printed and swallowed, so the superclass detach
		// below still runs.
		try {
			Drawable drawable = getDrawable();
			if (drawable instanceof DrawableCover) {
				DrawableCover cover = ((DrawableCover) drawable);
				if (cover != null) {
					cover.detachFromWindow();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawShadows(canvas);
	}

	public ShadowImageView(Context context) {
		super(context);
		loadShadows(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadShadows(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadShadows(context);
	}

}
