// Stand-in for the MSA OAID SDK, which no registry serves. No vendor identifier service is
// reachable here, so the id it hands out is the one Android gives every app: Settings.Secure
// ANDROID_ID. The listener is answered at once, before InitSdk returns.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.supplier.IdSupplier;

public class MdidSdkHelper {

    /** The id was read and handed to the listener. */
    public static final int INIT_OK = 0;
    /** Android gave no id; the listener was told it is unsupported. */
    public static final int INIT_NO_ID = 1;

    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AndroidIdSupplier supplier = new AndroidIdSupplier(androidId);
        if (listener != null) {
            listener.OnSupport(supplier.isSupported(), supplier);
        }
        return supplier.isSupported() ? INIT_OK : INIT_NO_ID;
    }

    private static class AndroidIdSupplier implements IdSupplier {

        private String mId;

        AndroidIdSupplier(String id) {
            mId = id;
        }

        @Override
        public boolean isSupported() {
            return !TextUtils.isEmpty(mId);
        }

        @Override
        public String getOAID() {
            return mId;
        }

        @Override
        public void shutDown() {
            mId = null;
        }
    }
}
