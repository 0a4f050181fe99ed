package common;

import android.content.Context;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * The application context for helpers that run without one of their own (receivers, monitors).
 */
public class AppHolder {
    public static Context context = IreaderApplication.getInstance();
}
