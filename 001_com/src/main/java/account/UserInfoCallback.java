/*
 * Callback for the user info request: a start signal, then a result bundle.
 */
package account;

import android.os.Bundle;

/**
 * 用户信息回调。
 */
public interface UserInfoCallback {
    void onStart();

    void onResult(boolean success, Bundle bundle);
}
