package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * A page opened from a dictionary or ad link ("url"): shown with its title bar, without
 * pull-to-refresh.
 */
public class ActivityDictOnline extends ActivityOnline {

    @Override
    public Bundle createArguments(Intent intent) {
        Bundle bundle = super.createArguments(intent);
        bundle.putBoolean(WebFragment.IS_ENABLPULL, false);
        return bundle;
    }
}
