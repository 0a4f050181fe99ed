// Stand-in for the UTDID device-id SDK, which no registry serves. It answers with the id Android
// gives every app on the device, Settings.Secure.ANDROID_ID.
package com.ta.utdid2.device;

import android.content.Context;
import android.provider.Settings;

public class UTDevice {

    public static String getUtdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
