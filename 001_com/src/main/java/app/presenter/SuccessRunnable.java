/*
 * After a successful asset-status response, this is posted to the UI thread and passes the
 * presenter's current assetStatus to the callback, if one is set.
 */
package app.presenter;

public class SuccessRunnable implements Runnable {


    public final AssetStatusCallback assetStatusCallback;

    public SuccessRunnable(AssetStatusCallback assetStatusCallback) {
        this.assetStatusCallback = assetStatusCallback;
    }

    @Override
    public void run() {
        if (assetStatusCallback.callback != null) {
            assetStatusCallback.callback.onSuccess(assetStatusCallback.presenter.assetStatus);
        }
    }
}
