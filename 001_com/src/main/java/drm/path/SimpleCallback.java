/*
 * Callback that receives either a string result or only an error message.
 */
package drm.path;

public interface SimpleCallback {

    void onSuccess(String result);

    void onError(String message);
}
