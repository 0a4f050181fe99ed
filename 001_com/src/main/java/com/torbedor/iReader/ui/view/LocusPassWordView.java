package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;

/**
 * The unlock-pattern pad: nine dots in a 3x3 grid that the user connects with one stroke. When
 * the finger lifts, the listener gets the pattern as the dots' numbers in order ("0".."8", for
 * example "03678"), or "-1" when fewer than MIN_POINTS dots were connected. The pattern stays
 * drawn until it is cleared or a new stroke starts. The app's pattern itself is kept in the
 * general config (AppLockPassword).
 */
public class LocusPassWordView extends View {
    public static final int MIN_POINTS = 4;

    public interface OnPasswordListener {
        void onPasswordInput(String password);
    }

    private static final int COLOR_NORMAL = 0x99FFFFFF;
    private static final int COLOR_SELECTED = 0xFF2FB0F0;

    public OnPasswordListener passwordListener;

    /** Centres of the nine dots, row by row. */
    public float[] pointX = new float[9];
    public float[] pointY = new float[9];
    public float pointRadius;
    public boolean[] selected = new boolean[9];
    /** The dots of the current (or last) stroke, in order. */
    public ArrayList<Integer> selectedPoints = new ArrayList<Integer>();
    public boolean drawing;
    public float touchX;
    public float touchY;

    public Paint circlePaint;
    public Paint dotPaint;
    public Paint linePaint;

    public LocusPassWordView(Context context) {
        this(context, null);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocusPassWordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(COLOR_SELECTED);
    }

    public void setOnPasswordListener(OnPasswordListener listener) {
        passwordListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square pad as wide as the view may be, unless the height is fixed.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(width, heightSize);
        } else {
            height = width;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w, h);
        float cell = side / 3f;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        for (int i = 0; i < 9; i++) {
            pointX[i] = left + cell * (i % 3) + cell / 2f;
            pointY[i] = top + cell * (i / 3) + cell / 2f;
        }
        pointRadius = cell / 4f;
        circlePaint.setStrokeWidth(Math.max(2f, pointRadius / 12f));
        linePaint.setStrokeWidth(Math.max(4f, pointRadius / 5f));
    }

    /**
     * The dot under (x, y), or -1.
     */
    private int findPoint(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX[i];
            float dy = y - pointY[i];
            if (dx * dx + dy * dy <= pointRadius * pointRadius) {
                return i;
            }
        }
        return -1;
    }

    private void selectPoint(int index) {
        if (index < 0 || selected[index]) {
            return;
        }
        // A dot lying straight between the last one and this one is passed through, so it joins
        // the pattern first (as on the usual pattern pads).
        if (!selectedPoints.isEmpty()) {
            int last = selectedPoints.get(selectedPoints.size() - 1);
            int lastRow = last / 3, lastCol = last % 3, row = index / 3, col = index % 3;
            if ((lastRow + row) % 2 == 0 && (lastCol + col) % 2 == 0) {
                int middle = (lastRow + row) / 2 * 3 + (lastCol + col) / 2;
                if (!selected[middle]) {
                    selected[middle] = true;
                    selectedPoints.add(middle);
                }
            }
        }
        selected[index] = true;
        selectedPoints.add(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPassword();
                drawing = true;
                selectPoint(findPoint(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    selectPoint(findPoint(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    finishInput();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPassword();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void finishInput() {
        if (selectedPoints.isEmpty()) {
            return;
        }
        String password;
        if (selectedPoints.size() < MIN_POINTS) {
            password = "-1";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Integer point : selectedPoints) {
                builder.append(point);
            }
            password = builder.toString();
        }
        if (passwordListener != null) {
            passwordListener.onPasswordInput(password);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < selectedPoints.size(); i++) {
            int from = selectedPoints.get(i - 1);
            int to = selectedPoints.get(i);
            canvas.drawLine(pointX[from], pointY[from], pointX[to], pointY[to], linePaint);
        }
        if (drawing && !selectedPoints.isEmpty()) {
            int last = selectedPoints.get(selectedPoints.size() - 1);
            canvas.drawLine(pointX[last], pointY[last], touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            int color = selected[i] ? COLOR_SELECTED : COLOR_NORMAL;
            circlePaint.setColor(color);
            dotPaint.setColor(color);
            canvas.drawCircle(pointX[i], pointY[i], pointRadius, circlePaint);
            canvas.drawCircle(pointX[i], pointY[i], pointRadius / 4f, dotPaint);
        }
    }

    /**
     * Whether the app has no pattern yet.
     */
    public boolean isPasswordEmpty() {
        return TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public boolean verifyPassword(String password) {
        String saved = ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword;
        return !TextUtils.isEmpty(saved) && saved.equals(password);
    }

    public void savePassword(String password) {
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(password);
    }

    /**
     * Takes the drawn pattern off the pad.
     */
    public void clearSelection() {
        for (int i = 0; i < 9; i++) {
            selected[i] = false;
        }
        invalidate();
    }

    /**
     * Forgets the dots of the last stroke.
     */
    public void clearLastPoints() {
        selectedPoints.clear();
        invalidate();
    }

    /**
     * Clears the pad for a new stroke.
     */
    public void clearPassword() {
        clearSelection();
        clearLastPoints();
    }
}
