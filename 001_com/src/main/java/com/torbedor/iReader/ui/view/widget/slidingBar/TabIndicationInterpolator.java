package com.torbedor.iReader.ui.view.widget.slidingBar;

/**
 * How a tab strip's indicator moves while the pager scrolls from one tab to the next: for a
 * scroll offset from 0 to 1 it gives how far the indicator's left and right edges have moved.
 */
public abstract class TabIndicationInterpolator {

    public static final int ID_SMART = 0;
    public static final int ID_LINEAR = 1;
    public static final int ID_ACCELERATE = 2;

    public static final TabIndicationInterpolator SMART = new SmartIndicationInterpolator();
    public static final TabIndicationInterpolator LINEAR = new LinearIndicationInterpolator();
    public static final TabIndicationInterpolator ACCELERATE = new AccelerateIndicationInterpolator();

    /**
     * The interpolator for a style id; unknown ids give the smart one.
     */
    public static TabIndicationInterpolator of(int id) {
        switch (id) {
            case ID_LINEAR:
                return LINEAR;
            case ID_ACCELERATE:
                return ACCELERATE;
            default:
                return SMART;
        }
    }

    public abstract float getLeftEdge(float offset);

    public abstract float getRightEdge(float offset);

    /**
     * The right edge leads and the left edge trails, so the indicator stretches towards the next
     * tab and then shrinks onto it.
     */
    public static class SmartIndicationInterpolator extends TabIndicationInterpolator {

        @Override
        public float getLeftEdge(float offset) {
            return (float) (1.0 - Math.cos(offset * Math.PI / 2.0));
        }

        @Override
        public float getRightEdge(float offset) {
            return (float) Math.sin(offset * Math.PI / 2.0);
        }
    }

    /**
     * Both edges move with the scroll.
     */
    public static class LinearIndicationInterpolator extends TabIndicationInterpolator {

        @Override
        public float getLeftEdge(float offset) {
            return offset;
        }

        @Override
        public float getRightEdge(float offset) {
            return offset;
        }
    }

    /**
     * Both edges start slowly and speed up.
     */
    public static class AccelerateIndicationInterpolator extends TabIndicationInterpolator {

        @Override
        public float getLeftEdge(float offset) {
            return offset * offset;
        }

        @Override
        public float getRightEdge(float offset) {
            return offset * offset;
        }
    }
}
