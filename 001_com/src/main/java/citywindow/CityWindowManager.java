package citywindow;

import android.util.SparseArray;

import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;

import charge.ChargeManager;

/**
 * Keeps the modal web windows that pages open over themselves, one per owner (TYPE_*), and
 * passes the pages' window and re-order requests to the screen that listens for them.
 */
public class CityWindowManager {
    /** The window over the bookshelf. */
    public static final int TYPE_BOOKSHELF = 1;
    /** The window over a store page (OnlineHelper). */
    public static final int TYPE_CITY = 2;
    /** The window over the reader (the magazine window). */
    public static final int TYPE_READER = 4;

    public static CityWindowManager instance;

    public PayStatusListener payStatusListener;
    public ReOrderUrlListener reOrderUrlListener;
    public SparseArray<CommonWindow> windows = new SparseArray<CommonWindow>();

    public static synchronized CityWindowManager getInstance() {
        if (instance == null) {
            instance = new CityWindowManager();
        }
        return instance;
    }

    public void setPayStatusListener(PayStatusListener listener) {
        payStatusListener = listener;
    }

    public void setReOrderUrlListener(ReOrderUrlListener listener) {
        reOrderUrlListener = listener;
    }

    /**
     * A new window may open only while no other one is shown.
     */
    public boolean isAvailable() {
        return windows.size() == 0;
    }

    public void show(int type, CommonWindow window) {
        if (window == null) {
            return;
        }
        windows.put(type, window);
        window.show();
    }

    public void dismiss(int type, CommonWindow window) {
        if (window == null) {
            return;
        }
        if (windows.get(type) == window) {
            windows.remove(type);
        }
        window.dismiss();
    }

    /**
     * status 1: the page asks to open a window, 2: to close it (with its callbacks).
     */
    public void handleDialog(int status, String json) {
        if (payStatusListener != null) {
            payStatusListener.onPayStatus(json, status);
        }
    }

    /**
     * The fee page hands over its re-order data: the listening page and the reader that opened
     * the fee page both get it.
     */
    public void handleReOrder(String json) {
        if (reOrderUrlListener != null) {
            reOrderUrlListener.onReOrderUrl(json);
        }
        ChargeManager.getInstance().onReOrder(json);
    }

    public void closeBookshelfWindow(String json) {
        dismiss(TYPE_BOOKSHELF, windows.get(TYPE_BOOKSHELF));
    }

    public void closeMagazineWindow(String json) {
        dismiss(TYPE_READER, windows.get(TYPE_READER));
    }
}
