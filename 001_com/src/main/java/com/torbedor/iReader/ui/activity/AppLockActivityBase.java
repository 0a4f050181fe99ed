package com.torbedor.iReader.ui.activity;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Base of the app-lock screens (unlock, set pattern, forgotten pattern). They are lock pages, so
 * opening them never starts the lock screen again, and they keep their own colours in night
 * mode (SystemBarUtil leaves their navigation bar alone too).
 */
public abstract class AppLockActivityBase extends ActivityBase {

    @Override
    public boolean isAppLockPage() {
        return true;
    }

    @Override
    public boolean isSupportNight() {
        return false;
    }
}
