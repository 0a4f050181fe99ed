package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * ActivityWeb without the title bar.
 */
public class ActivityWebNoTitle extends ActivityWeb {

    @Override
    public Bundle createArguments(Intent intent) {
        Bundle bundle = super.createArguments(intent);
        bundle.putBoolean(WebFragment.IS_SHOWTITLE, false);
        return bundle;
    }
}
