/*
 * ImageView that paints extra layers: after the ImageView draws its image, onDraw stretches
 * normalDrawable and then selectedDrawable over the clip bounds, on top of that image.
 * normalDrawable is fixed at construction from either a colour value or a loaded bitmap.
 * selectedDrawable is resolved when setSelectedState(true) is called and dropped on false.
 */
package gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

/**
 * Responsible for a view of gallery item
 *
 * */
@SuppressLint("ViewConstructor")
public class GalleryItemView extends ImageView {
	public Drawable selectedDrawable;
	public Drawable normalDrawable;
	public int colorRes = -1;
	public Paint borderPaint;

	public int borderColor;

	/**
	 * Takes colorId as a raw colour value; 0 leaves normalDrawable null.
	 */
	public GalleryItemView(Context context, int colorId, int colorRes, boolean b) {
		super(context);
		this.colorRes = colorRes;
		borderPaint = new Paint();
		borderPaint.setColor(getResources().getColor(R.color.transparent));
		borderPaint.setStyle(Paint.Style.STROKE);
		setColorDrawable(colorId);

		borderColor = 0;
	}

	public GalleryItemView(Context context, int colorId, int colorRes) {
		super(context);
		this.colorRes = colorRes;
		borderPaint = new Paint();
		borderPaint.setColor(getResources().getColor(R.color.transparent));
		borderPaint.setStyle(Paint.Style.STROKE);
		setNormalImage(colorId);
		borderColor = 0;
	}

	public void setColorDrawable(int colorId) {
		if (colorId == 0) {
			return;
		}
		normalDrawable = new ColorDrawable(colorId);

	}

	/**
	 * A resId of -1 means no image. Otherwise the bitmap comes through VolleyLoader and becomes a
	 * NinePatchDrawable when it carries nine-patch chunk data, or a plain BitmapDrawable when it
	 * doesn't.
	 */
	public void setNormalImage(int resId) {
		if (resId == -1) {
			return;
		}
		Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), resId);

		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null) {
			normalDrawable = new NinePatchDrawable(bitmap, chunk, new Rect(), "XML 9-patch");
		} else {
			normalDrawable = new BitmapDrawable(bitmap);
		}
	}

	public void setSelectedState(boolean selected) {
		if (selected) {
			// Tries the theme first and falls back to the plain resource when the theme returns
			// null. The result is kept until deselection, so repeated selects reuse it.
			if (colorRes != -1 && selectedDrawable == null) {
				selectedDrawable = APP.mITheme.theme(colorRes);
				if (selectedDrawable == null) {
					selectedDrawable = getResources().getDrawable(colorRes);
				}
			}
		} else {
			selectedDrawable = null;
		}
		// Forces onDraw to repaint with or without the selected layer.
		invalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		borderPaint.setColor(borderColor);
		// Alpha is set after the colour because setColor replaces the alpha too; 100 of 255 makes
		// the border partly transparent.
		borderPaint.setAlpha(100);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = canvas.getClipBounds();

		if (normalDrawable != null) {
			normalDrawable.setBounds(rect);
			normalDrawable.draw(canvas);
		}

		if (selectedDrawable != null) {
			selectedDrawable.setBounds(rect);
			selectedDrawable.draw(canvas);
		}
	}


}
