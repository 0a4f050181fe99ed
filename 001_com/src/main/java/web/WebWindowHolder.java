package web;

import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;

import java.lang.ref.WeakReference;

/**
 * Holds the web window the reader shows over the book, so it is known app-wide while it is open;
 * the reader sets it to null when it lets the window go.
 */
public class WebWindowHolder {

    public static WebWindowHolder instance;

    public WeakReference<CommonWindow> window;

    public static synchronized WebWindowHolder getInstance() {
        if (instance == null) {
            instance = new WebWindowHolder();
        }
        return instance;
    }

    public void setWindow(CommonWindow window) {
        this.window = window == null ? null : new WeakReference<CommonWindow>(window);
    }
}
