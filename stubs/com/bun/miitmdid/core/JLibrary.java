// Stand-in for the MSA OAID SDK's native-library loader, which no registry serves. The stand-in
// SDK reads its id from Android (see MdidSdkHelper), so there is no native library to load.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
