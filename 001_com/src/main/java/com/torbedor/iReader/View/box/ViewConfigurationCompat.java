/*
 * Routes paging touch-slop queries through a strategy object; impl is fixed to the variant that
 * delegates to ViewConfiguration.getScaledPagingTouchSlop.
 */
package com.torbedor.iReader.View.box;

import android.view.ViewConfiguration;

public class ViewConfigurationCompat {


    public interface ViewConfigurationVersionImpl {
        int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration);
    }

    public static class BaseViewConfigurationVersionImpl implements ViewConfigurationVersionImpl {

        @Override
        public int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration) {
            // Returns the general touch slop in place of the paging-specific one.
            return viewConfiguration.getScaledTouchSlop();
        }
    }

    public static class FroyoViewConfigurationVersionImpl implements ViewConfigurationVersionImpl {

        @Override
        public int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration) {
            return ViewConfigurationCompatFroyo.getScaledPagingTouchSlop(viewConfiguration);
        }
    }

    public static class ViewConfigurationCompatFroyo {
        public static int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration) {
            return viewConfiguration.getScaledPagingTouchSlop();
        }
    }

    /**
     * Relies on impl. Static initializers run when the class loads, so impl is set before any call
     * even though it is declared below.
     */
    public static int getScaledPagingTouchSlop(ViewConfiguration viewConfiguration) {
        return impl.getScaledPagingTouchSlop(viewConfiguration);
    }

    public static final ViewConfigurationVersionImpl impl = new FroyoViewConfigurationVersionImpl();

}
