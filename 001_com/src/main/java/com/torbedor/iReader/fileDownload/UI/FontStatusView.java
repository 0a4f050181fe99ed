/*
 * A text view that draws a right-aligned status overlay on top of its normal text. setStatus
 * stores the status code, progress fraction, in-use flag and size string, picks a label from
 * statusTexts and triggers a redraw. draw then shows a check icon when in use, a percentage for
 * statuses other than 0, 4, 6 and 7, or the status label with the size text to its left for 0, 6
 * and 7. Paints, labels, the icon and the night tint are prepared once in initPaints by each
 * constructor.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class FontStatusView extends TextView {

    /**
     * Key for the fallback label, kept apart from the status codes that setStatus handles one by
     * one.
     */
    public static final int STATUS_FREE_DOWNLOAD = 10000;

    /**
     * Maps status codes to label strings; filled in initPaints and changeable through
     * setStatusText.
     */
    public SparseArray<String> statusTexts;
    public String statusText;
    /**
     * Initial value only; every setStatus call replaces it.
     */
    public String sizeText = "7.5M";
    public boolean hasExtra;
    public boolean inUse;

    public TextPaint textPaint;
    public Paint strokePaint;

    /**
     * Set through setTextColorValue, or to the secondary text color by setStatus for status 6, and
     * applied to the view's own text in setStatus.
     */
    public int textColor;
    /**
     * A fraction where 1.0 means complete; draw multiplies it by 100.
     */
    public double progress;
    public Bitmap checkIcon;
    public String percentFormat;
    public int padding;

    /**
     * A changed label is picked up on the next setStatus call; this does not redraw.
     */
    public void setStatusText(int status, String text) {
        statusTexts.put(status, text);
    }

    public int status;

    /**
     * Codes without their own case fall back to the free-download label, and inUse overrides any
     * label with the in-use string. The stored textColor is applied here, and invalidate schedules
     * draw.
     */
    public void setStatus(int status, double progress, boolean inUse, String size) {
        this.sizeText = size;
        this.inUse = inUse;
        Context context = getContext();
        Resources resources = context.getResources();

        switch (status) {
            case 1:
            case 2:
            case 4:
            case 5:
                statusText = statusTexts.get(status);
                break;
            case 6:// 已安装
                textColor = resources.getColor(R.color.color_common_text_secondary);
                statusText = statusTexts.get(status);
                break;
            case 7:// 有更新
                statusText = statusTexts.get(status);
                break;
            default:
                statusText = statusTexts.get(STATUS_FREE_DOWNLOAD);
                break;
        }
        if (this.inUse) {// 使用中
            statusText = context.getString(R.string.skin_list_useing);
        }
        this.status = status;
        this.progress = progress;

        setGravity(Gravity.CENTER);
        setTextColor(textColor);
        invalidate();
    }

    public void setTextColorValue(int color) {
        textColor = color;
    }

    public FontStatusView(Context context) {
        super(context);
        initPaints();
    }

    public FontStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FontStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Called by every constructor, so each field that draw reads is set before the first draw.
     */
    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0F);

        Context context = this.getContext();

        statusTexts = new SparseArray<String>();
        statusTexts.put(4, context.getString(R.string.skin_list_use));// 启用
        statusTexts.put(2, context.getString(R.string.skin_list_resume));// 继续
        statusTexts.put(1, context.getString(R.string.skin_list_pause));// 暂停

        statusTexts.put(6, context.getString(R.string.plugin_installed));// 已安装
        statusTexts.put(7, context.getString(R.string.plugin_Update));// 有更新
        statusTexts.put(5, context.getString(R.string.plugin_install));// 安装
        statusTexts.put(STATUS_FREE_DOWNLOAD,
                context.getString(R.string.skin_list_free_download));// 免费

        // The padding of 16dp sets the distance of the icon and of the overlay text from the right
        // edge.
        checkIcon = VolleyLoader.getInstance().get(this.getContext(), R.drawable.gou_accent);
        percentFormat = this.getResources().getString(R.string.download_percent);
        padding = Util.dipToPixel(16);
        nightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the icon's shape but paints it in the night accent color.
        nightPaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.nightColorAccent), PorterDuff.Mode.SRC_IN));
    }

    /**
     * super.draw renders the normal text first, so the overlay is painted over it.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        TextPaint paint = this.getPaint();
        canvas.getClipBounds();
        // Copies the view's text size so the overlay text matches it.
        textPaint.setTextSize(paint.getTextSize());

        strokePaint.setStyle(Paint.Style.STROKE);
        if (inUse) {
            // The icon sits padding pixels from the right edge and is vertically centred; a height
            // of 120 and an icon height of 40 give y = 40.
            int x = getWidth() - checkIcon.getWidth() - padding;
            int y = (getHeight() - checkIcon.getHeight()) / 2;
            if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                canvas.drawBitmap(checkIcon, x, y, nightPaint);
            } else
                canvas.drawBitmap(checkIcon, x, y, null);
        } else {
            // Any status other than 0, 4, 6 and 7 shows progress when not in use.
            if (status != 4 &&
                    status != 6 &&
                    status != 7 &&
                    status != 0
            ) {// 下载进度
                strokePaint.setStyle(Paint.Style.FILL);
                int baseColor = ContextCompat.getColor(getContext(), R.color.colorTextLightMinorDisable);
                textPaint.setColor(baseColor);
                // Truncates toward zero: 0.456 gives 45, drawn after the percentFormat prefix as
                // 45%.
                int p = (int) (progress * 100);
                String progressStr = percentFormat + p + "%";
                int fontWidth = (int) textPaint.measureText(progressStr);
                int x = getWidth() - fontWidth - padding;
                int textHeight = getTextHeight();
                // Centres the text box vertically and uses its bottom as the baseline; a height of
                // 100 and a text height of 40 give y = 30 + 40 = 70.
                int y = (getHeight() - textHeight) / 2 + textHeight;
                canvas.drawText(progressStr, x, y, textPaint);
            } else if (status != 4 &&
                    status != 1
            ) {// 状态文字和文件大小
                // Reached for statuses 0, 6 and 7 when not in use; colors follow the reader's
                // night-mode setting.
                int accentColor, minorColor;
                if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                    accentColor = ContextCompat.getColor(getContext(), R.color.nightColorTextAccent);
                    minorColor = ContextCompat.getColor(getContext(), R.color.nightColorTextLightMinorDisable);
                }else{
                    accentColor = ContextCompat.getColor(getContext(), R.color.color_common_accent);
                    minorColor = ContextCompat.getColor(getContext(), R.color.colorTextLightMinorDisable);
                }
                textPaint.setColor(accentColor);
                int fontWidth = (int) textPaint.measureText(statusText);
                // The status label ends padding pixels from the right edge.
                int textX = getWidth() - fontWidth - padding;
                int textHeight = getTextHeight();
                canvas.drawText(statusText, textX, (getHeight() - textHeight) / 2 + textHeight, textPaint);

                textPaint.setColor(minorColor);
                // The size text ends 12dp left of where the label starts; with 12dp equal to 36
                // px, a label start of 200 and a size width of 50 give x = 114.
                int size = textX - (int) textPaint.measureText(sizeText) - Util.dipToPixel(12);
                canvas.drawText(sizeText, size, (getHeight() - textHeight) / 2 + textHeight, textPaint);
            }
        }
    }

    /**
     * Full font height from the negative ascent to the descent; an ascent of -30 and a descent of
     * 8 give 38.
     */
    private int getTextHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) (fm.descent - fm.ascent);
    }

    /**
     * Set in initPaints and used only to draw the check icon in night mode.
     */
    public Paint nightPaint;
}
