/*
 * Handles the response to one book's asset-status request on behalf of ReadOrderPresenter. A
 * successful JSON body writes its status into the presenter's assetStatus field and records owned
 * books with RefundManager. It then posts SuccessRunnable to the UI thread, so the callback
 * receives that status. A failed body and event type 0 go to the callback's onFailed instead.
 */
package app.presenter;

import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.window.IRequestCallback;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import app.dorsalor.JsonResponse;

public class AssetStatusCallback implements HttpEventListener {

    public final ReadOrderPresenter presenter;
    public final IRequestCallback callback;
    public final int bookId;

    public AssetStatusCallback(ReadOrderPresenter presenter, IRequestCallback callback, int mBookId) {
        this.presenter = presenter;
        this.callback = callback;
        this.bookId = mBookId;
    }
    @Override
    public void onHttpEvent(HttpRequest arg0, int eventType, Object data) {
        switch (eventType) {
            case 5:
                // Under event 5, a payload that is not a String reaches neither callback method.
                if (data instanceof String) {
                    JsonResponse resp = JsonResponse.fromObjectBody(data.toString());
                    if (resp.isSuccess() && resp.objectBody != null) {
                        // optInt returns 0 when "status" is missing, and 0 equals STATUS_FREE.
                        presenter.assetStatus = resp.objectBody.optInt("status");
                        if (ReadOrderPresenter.STATUS_OWNED == presenter.assetStatus) {
                            RefundManager.saveAsset(bookId);
                        }

                        // The runnable reads presenter.assetStatus when it runs rather than a copy
                        // taken here.
                        PluginRely.runOnUiThread(new SuccessRunnable(this));

                        return;
                    }

                    if (callback != null) {
                        callback.onFailed(resp.code, resp.msg);
                    }
                }
                break;
            case 0:
                if (callback != null) {
                    // A network-level failure uses RESULT_FAILED with the general network error
                    // text, not a server code.
                    callback.onFailed(ReadOrderPresenter.RESULT_FAILED, APP.getString(R.string.network_general_error));
                }
                break;
        }
    }
}
