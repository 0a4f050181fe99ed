/*
 * Reports an export's outcome: success with a bundle, or failure flagging reauthorization.
 */
package app.youdao;

import android.os.Bundle;

public interface ExportListener {
    void onSuccess(Bundle bundle);

    void onFail(boolean isNeedAuth);
}
