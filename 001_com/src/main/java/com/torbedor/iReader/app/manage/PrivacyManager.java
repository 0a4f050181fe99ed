/*
 * Stops the screen filter service when the app goes to the background.
 */
package com.torbedor.iReader.app.manage;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.service.ScreenFilterService;

public class PrivacyManager {
    public static void onApplicationBackground() {
        ScreenFilterService.stop(APP.getAppContext());
    }
}
