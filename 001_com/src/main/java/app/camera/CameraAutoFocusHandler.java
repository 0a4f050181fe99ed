/*
 * Receives camera auto-focus results and, once setHandler has supplied a handler, posts the
 * success flag to it after a fixed 1.5-second delay. Without a handler the result is only logged.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 自动对焦回调，延迟把对焦结果发给handler
 */
@SuppressWarnings("deprecation")
public final class CameraAutoFocusHandler implements Camera.AutoFocusCallback {

    public static final long AUTO_FOCUS_DELAY_MS = 1500L;
    public Handler handler;
    public int messageWhat;

    public void setHandler(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    /**
     * @param success if true, focus worked.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, success);
            // The delay happens on the handler's queue, so the camera callback returns at once,
            // and the Boolean result travels in message.obj.
            handler.sendMessageDelayed(message, AUTO_FOCUS_DELAY_MS);
        } else {
            Log.e("dalongTest", "Got auto-focus callback, but no handler for it");
        }
    }
}
