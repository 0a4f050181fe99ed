// Stand-in for the MSA OAID SDK's instance entry point, which no registry serves: it answers
// the same way as MdidSdkHelper.InitSdk.
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {

    public int InitSdk(Context context, IIdentifierListener listener) {
        return MdidSdkHelper.InitSdk(context, true, listener);
    }
}
