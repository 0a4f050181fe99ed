/*
 * Builds and draws bitmaps for book covers. It allocates blank bitmaps, hands cover composition to
 * BitmapUtil, and stretches left and right side images as nine-patches into given rectangles on a
 * canvas.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

import app.util.BitmapUtil;

public class BitmapMgr
{
	
	public static final String suff = "/res/raw/";
	
	/**
	 * Returns null instead of throwing when the bitmap cannot be allocated for lack of memory, so
	 * callers must check for null.
	 */
	public static Bitmap getBitmapWH(int w, int h, Bitmap.Config config)
	{
		Bitmap b = null;
		try
		{
			b = Bitmap.createBitmap(w, h, config);
		}
		catch (OutOfMemoryError e)
		{
			b = null;
		}
		return b;
	}
	
	/**
	 * 绘制的bitmap大小为w*h，文件路径为bgPicPath的绘制结果
	 */
	public static Bitmap getBitmapWH_BgGL(int w, int h, String bgPicPath, int ix, RectF rect, RectF r0, RectF r1)
    {
	
		return BitmapUtil.createCoverFromFile(w, h, bgPicPath, ix, rect, r0, r1);
		
    }
	
	/**
	 * 绘制的bitmap大小为w*h，内存图的绘制结果
	 */
	public static Bitmap getBitmapWH_BgGL(int w, int h, int bgImgWidth, int bgImgHeight, RectF rect, RectF r0, RectF r1)
	{
		return BitmapUtil.createCoverBitmap(w, h, bgImgWidth, bgImgHeight, rect, r0, r1);
	}

    public static void drawBookSideToBitmap(Canvas canvas, RectF r0, RectF r1)
    {
    	Bitmap b0 = VolleyLoader.getInstance().get(APP.getAppContext(),  R.drawable.left_side);
        // Building a NinePatch from the image's chunk lets draw stretch it to fill r0 by the
        // patch's own stretch regions.
        NinePatch np0 = new NinePatch(b0, b0.getNinePatchChunk(), null);
        np0.draw(canvas, r0);
        
        Bitmap b1 = VolleyLoader.getInstance().get(APP.getAppContext(),  R.drawable.right_side);
        NinePatch np1 = new NinePatch(b1, b1.getNinePatchChunk(), null);
        np1.draw(canvas, r1);

    }
}
