/*
 * Constructor fixes the paint once from the theme's text colour and font, a 0.07 inch text size
 * and a centring baseline offset. draw repaints background and label on every call. setThemeItem
 * changes the background source and text colour but keeps the font and the label text, and setText
 * replaces only the label.
 */
package gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.reader.util.FontManager;
import theme.ReadTheme;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 显示主题缩略图：图片主题绘制背景图，否则绘制背景色，再绘制主题名称
 */
public class ItemDrawable extends ThemeDrawable {
    public ReadTheme themeItem;
    public Paint mPaint;
    public float baseline;
    public float width;
    public String text;

    public ItemDrawable(ReadTheme themeItem, int width) {
        super();
        this.themeItem = themeItem;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(this.themeItem.textColor);
        mPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07f));
        mPaint.setTypeface(FontManager.getInstance().loadTypeface(this.themeItem.fontName));
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        // Half the font's full height minus its descent, added to the vertical middle to centre
        // glyphs; top -30 and bottom 8 give 19 - 8 = 11.
        baseline = (fm.bottom - fm.top)/2 - fm.bottom;

        this.width = width;
        text = this.themeItem.name;
    }

    public void setThemeItem(ReadTheme themeItem) {
        this.themeItem=themeItem;
        mPaint.setColor(this.themeItem.textColor);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        if (themeItem.useBgImage) {
            Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), themeItem.bgImage);
            if (bitmap != null) {
                Rect rect = canvas.getClipBounds();
                // The whole bitmap is stretched to the clip bounds, without keeping its aspect
                // ratio.
                canvas.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        rect, null);
            } else {
                canvas.drawColor(themeItem.bgColor);
            }
        } else {
            canvas.drawColor(themeItem.bgColor);
        }
        // x is half the constructor width, which CENTER alignment centres on; y is half the clip
        // bottom, in integer division, plus the baseline offset.
        canvas.drawText(text, width/2, canvas.getClipBounds().bottom/2 + baseline, mPaint);
    }
}
