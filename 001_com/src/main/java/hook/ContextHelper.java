package hook;

import android.content.res.Resources;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * Installs the application's resource hook: the base context's Resources become the ones that
 * IreaderApplication serves (sNowResources), until something swaps them.
 */
public class ContextHelper {

    public static void attach(IreaderApplication application) {
        Resources resources = application.getBaseContext().getResources();
        application.mNowResources = resources;
        IreaderApplication.setNowResources(resources);
    }
}
