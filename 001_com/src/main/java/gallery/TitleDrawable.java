/*
 * Draws text centred in a given width, like TextDrawable, but without truncation and with the
 * paint's default typeface. The colour is chosen at each draw from the selected flag.
 */
package gallery;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 绘制居中标题文字的Drawable
 *
 * */
public class TitleDrawable extends ThemeDrawable {
    public Paint mPaint;
    public String text;
    public float baseline;
    public float width;
    public TitleDrawable(String text, int colorId, int width){
        super();
        this.text = text;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        // Shift binds looser than subtraction, so this is (bottom - top) >> 1, half the font
        // height.
        baseline = (fm.bottom - fm.top >>1) - fm.bottom;
        this.colorId = colorId;
        this.width = width;
    }
    @Override
    public void draw(Canvas canvas) {
        if (selected) {
            mPaint.setColor(APP.mITheme.loadColor(colorId));
        } else {
            mPaint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }
        // The parentheses are needed, since without them + would bind before >>.
        canvas.drawText(text, width/2, (canvas.getClipBounds().bottom >>1) + baseline, mPaint);
    }
}
