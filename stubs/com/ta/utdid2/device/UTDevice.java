// Stand-in for the UTDID device-id SDK, which no registry serves. It answers with the id Android
// gives every app on the device, Settings.Secure.ANDROID_ID; where Android gives none (an empty
// settings store), it makes a random id once and keeps it in the app's preferences, so the answer
// is never null and stays the same across starts.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class UTDevice {

    public static String getUtdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("utdid_standin", Context.MODE_PRIVATE);
        id = prefs.getString("utdid", null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("utdid", id).apply();
        }
        return id;
    }
}
