/*
 * Callback that receives either a string result or an integer error code with a message.
 */
package drm.path;

public interface CodedCallback {
    void onSuccess(String result);

    void onError(int errorCode, String message);
}
