package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * Rounded download button of the theme page. Its outline is filled from the left as far as the
 * download has come, and its text names the next action: use, resume, the sizes while
 * downloading, or "in use".
 */
public class UIDownloadRoundTextView extends TextView {

    public int status;
    public double ratio;
    public boolean inUse;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;

    public UIDownloadRoundTextView(Context context) {
        super(context);
        init();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int accent = ContextCompat.getColor(getContext(), R.color.color_common_accent);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Util.dipToPixel(1));
        strokePaint.setColor(accent);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(accent);
        fillPaint.setAlpha(0x40);
        radius = Util.dipToPixel(20);
        setGravity(Gravity.CENTER);
        setTextColor(accent);
    }

    /**
     * @param percent the downloaded and total sizes, shown while downloading or paused
     */
    public void setDownloadStatus(int status, double ratio, String percent, boolean inUse) {
        this.status = status;
        this.ratio = ratio;
        this.inUse = inUse;
        Context context = getContext();
        String text;
        if (inUse) {
            text = context.getString(R.string.skin_list_useing);
        } else if (status == 4) {
            text = context.getString(R.string.skin_list_use);
        } else if (status == 1) {
            text = TextUtils.isEmpty(percent) ? (int) (ratio * 100) + "%" : percent;
        } else if (status == 2) {
            text = context.getString(R.string.skin_list_resume);
            if (!TextUtils.isEmpty(percent)) {
                text = text + " " + percent;
            }
        } else {
            text = context.getString(R.string.skin_list_free_download);
        }
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokePaint.getStrokeWidth() / 2;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        if (!inUse && (status == 1 || status == 2) && ratio > 0) {
            canvas.save();
            canvas.clipRect(0, 0, (float) (getWidth() * Math.min(ratio, 1.0)), getHeight());
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            canvas.restore();
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
        super.onDraw(canvas);
    }
}
