/*
 * Turns touches on a TextView's text into press-and-click behaviour for ClickableSpanWithPress
 * spans. onTouchEvent drives a small state machine over the pressedSpan field. ACTION_DOWN
 * hit-tests the text with findPressedSpan and marks that span pressed. ACTION_MOVE drops the press
 * once the finger leaves the view or moves onto different text, and any other action releases it,
 * firing onClick only on ACTION_UP. Each change redraws the widget, and an optional
 * IPressedListener learns on each down whether a span was hit.
 */
package com.torbedor.iReader.ui.view.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkMovementMethodWithPress extends LinkMovementMethod {
    /**
     * Span currently held pressed. It is null between gestures and after a press has been dropped,
     * so later MOVE and UP events leave everything alone.
     */
    public ClickableSpanWithPress pressedSpan;
    public IPressedListener pressedListener;

    private ClickableSpanWithPress findPressedSpan(TextView widget, Spannable buffer, MotionEvent event) {

        // Maps the touch point into layout coordinates: subtracting the padding makes x=0 the
        // text's left edge, and adding the scroll offset lets scrolled text still resolve. For
        // example, x=120 with 20px padding and scrollX 0 gives 100.
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the spans covering that character offset. Only the first is
        // used, and null comes back when there is none.
        ClickableSpanWithPress[] spans = buffer.getSpans(off, off, ClickableSpanWithPress.class);
        ClickableSpanWithPress pressedSpan = null;
        if (spans != null && spans.length > 0) {
            pressedSpan = spans[0];
        }

        return pressedSpan;
    }

    private boolean isEventInView(TextView widget, MotionEvent event) {
        if (widget == null || event == null) {
            return false;
        }

        int rawx = (int) event.getRawX();
        int rawy = (int) event.getRawY();

        int[] outLocation = new int[2];
        widget.getLocationOnScreen(outLocation);
        // Compares raw screen coordinates with the view's on-screen rectangle; the strict
        // comparisons count a point exactly on an edge as outside.
        if (rawx > outLocation[0] && rawx < outLocation[0] + widget.getWidth() && rawy > outLocation[1]
                && rawy < outLocation[1] + widget.getHeight()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = findPressedSpan(widget, buffer, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                widget.postInvalidate();
            }

            if (pressedListener != null) {
                pressedListener.touchDown(pressedSpan != null);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (pressedSpan != null) {
                if (!isEventInView(widget, event)) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    widget.postInvalidate();
                } else if (findPressedSpan(widget, buffer, event) != pressedSpan) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    widget.postInvalidate();
                }
            }
        } else {
            // Reached for ACTION_UP, ACTION_CANCEL and any other action. The press is always
            // cleared here, but the click only happens on UP.
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                if (action == MotionEvent.ACTION_UP) {
                    pressedSpan.onClick(widget);
                }
                pressedSpan = null;
                widget.postInvalidate();
            }
        }

        // Every event is consumed and the superclass handler is never called, so links react only
        // through ClickableSpanWithPress.
        return true;
    }

    public void setPressedListener(IPressedListener listener) {
        pressedListener = listener;
    }

    public interface IPressedListener {
        void touchDown(boolean isPressed);
    }
}
