/*
 * Draws one line of text centred in a fixed width, shortened at construction so it fits. draw
 * colours it with colorId while selected and with the secondary text colour otherwise.
 */
package gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.reader.util.FontManager;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

public class TextDrawable extends ThemeDrawable {
    public Paint mPaint;
    public String text;
    public float baseline;
    public float scale;
    public float width;
    public Bitmap bmCache = null;
    public Bitmap bmBack = null;


    public TextDrawable(String text, int colorId, int width){
        super();
        this.text = text;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Typeface font = FontManager.getInstance()
                .loadTypeface("");

        mPaint.setTypeface(font);

        mPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));

        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        baseline = (fm.bottom - fm.top)/2 - fm.bottom;

        this.colorId = colorId;
        this.width = width;

        int len = text.length();
        float[] widths = new float[len];
        mPaint.getTextWidths(text, widths);
        float txtWidth = mPaint.measureText(text);
        // 文字超出宽度时截断并以".."结尾
        if((int)txtWidth >width){
            int widthNeeded = width - (int)mPaint.measureText("..");
            int index;
            int sum = 0;
            for (index = 0; index < len; index++) {
                sum += widths[index];
                if(sum >= widthNeeded){
                    break;
                }
            }
            int finallength = index - 1;
            this.text = (finallength >= 0 ? text.substring(0, finallength) + ".." : "..");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (selected) {
            mPaint.setColor(APP.mITheme.loadColor(colorId));
        } else {
            mPaint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }
        // Horizontal centre comes from the constructor width with CENTER alignment, vertical from
        // half the clip bottom plus baseline.
        canvas.drawText(text, width/2, canvas.getClipBounds().bottom/2+ baseline, mPaint);
    }
}
