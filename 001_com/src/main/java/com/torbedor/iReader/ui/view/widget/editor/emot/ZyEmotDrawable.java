/*
 * Draws an image emoticon. The source string is parsed into a save format, the bounds are set to
 * width/3 × height/3 dp, and a cached bitmap is used if present; otherwise a blank drawable is
 * shown while the image downloads. When a matching download arrives, the bitmap is swapped in and
 * the span callback, held through a soft reference, is told to invalidate. Drawing delegates to
 * the inner drawable, using the color filter stored here.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.lang.ref.SoftReference;

public class ZyEmotDrawable extends BitmapDrawable {

    public ZyEditorHelper.EmotSaveFormat emotFormat;
    public BitmapDrawable imageDrawable;
    public ColorFilter colorFilterValue;
    public SoftReference<ZyEmotImgSpan.Callback> callbackRef;

    public ZyEmotDrawable(String emotSource) {
        super();
        emotFormat = ZyEditorHelper.getEmotSaveFormat(emotSource);
        loadImage();
    }

    /**
     * A null format leaves the bounds empty and imageDrawable null, so draw paints nothing.
     */
    private void loadImage() {
        if (emotFormat == null) {
            return;
        }
        setBounds(0, 0,
                Util.dipToPixel2(APP.getAppContext(), emotFormat.width / 3),
                Util.dipToPixel2(APP.getAppContext(), emotFormat.height / 3));
        Bitmap emotIcon = VolleyLoader.getInstance().get(APP.getAppContext(),
                ZyEditorHelper.getEmotIconPath(emotFormat.emotId));
        if (emotIcon != null && !emotIcon.isRecycled()) {
            imageDrawable = new BitmapDrawable(emotIcon);
        } else {
            imageDrawable = new BitmapDrawable();
            downloadImage();
        }
    }

    private void downloadImage() {
        final String imgUrl = URL.appendURLParam(URL.URL_EDITOR_EMOT_IMG + emotFormat.emotId);
        final String cachePath = ZyEditorHelper.getEmotIconPath(emotFormat.emotId);
        // A response is applied only if the bitmap is present and not recycled and its cache key
        // matches this emoticon's path, ignoring case. Errors leave the blank drawable in place.
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(imgUrl, cachePath,
                        new ImageListener() {
                            @Override
                            public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                                if (imageContainer.mBitmap != null && !imageContainer.mBitmap.isRecycled()
                                                && imageContainer.mCacheKey.equalsIgnoreCase(cachePath)) {
                                    applyBitmap(imageContainer.mBitmap);
                                    if (callbackRef != null && callbackRef.get() != null) {
                                        callbackRef.get().invalidateDrawable(ZyEmotDrawable.this);
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                // do nothing
                            }
                        });
            }
        });
    }

    /**
     * A missing or recycled bitmap clears imageDrawable, so draw skips it.
     */
    private void applyBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            imageDrawable = null;
            return;
        }
        imageDrawable = new BitmapDrawable(bitmap);
        invalidateSelf();
    }

    /**
     * The inner drawable gets this drawable's bounds and filter on every draw, so later calls to
     * setBounds or setColorFilter take effect at the next draw.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (imageDrawable != null && imageDrawable.getBitmap() != null
                        && !imageDrawable.getBitmap().isRecycled()) {
            imageDrawable.setColorFilter(colorFilterValue);
            imageDrawable.setBounds(getBounds());
            imageDrawable.draw(canvas);
        }
    }

    /**
     * Only stores the filter; it is applied to the inner drawable in draw, and nothing is
     * invalidated here.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilterValue = colorFilter;
    }

    /**
     * A null callback is ignored and the previous reference kept; the soft reference lets the
     * callback be collected while the drawable lives.
     */
    public void setEmotImgSpanCallback(ZyEmotImgSpan.Callback callback) {
        if (callback != null) {
            callbackRef = new SoftReference<>(callback);
        }
    }

}
