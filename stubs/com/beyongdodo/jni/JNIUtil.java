// Stand-in for a small native helper library, which no registry serves. It tells whether the
// device's primary ABI is arm64-v8a, from what Android reports in Build.SUPPORTED_ABIS.
package com.beyongdodo.jni;

import android.os.Build;

public class JNIUtil {

    public static boolean isArm64V8a() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 && "arm64-v8a".equals(abis[0]);
    }
}
