/*
 * Delivers a camera preview frame to a handler as a message whose arg1 and arg2 are the camera
 * resolution from VoiceManager and whose obj is the raw frame bytes. Each delivery is one-shot
 * because the handler is dropped after sending, so setHandler must be called again before the next
 * frame is wanted.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import camera.VoiceManager;

/**
 * CameraPreviewHandler 预览帧回调，把帧数据连同预览尺寸发给handler
 */

@SuppressWarnings("deprecation")
public class CameraPreviewHandler implements Camera.PreviewCallback {
    public Handler handler;
    public int messageWhat;
    public boolean keepPreviewCallback;

    public CameraPreviewHandler(boolean keepPreviewCallback) {
        this.keepPreviewCallback = keepPreviewCallback;
    }

    public void setHandler(Handler handler, int message) {
        this.handler = handler;
        messageWhat = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point point = VoiceManager.getInstance().getCameraResolution();
        // Unless keepPreviewCallback is set, the callback unregisters itself so the camera stops
        // sending frames.
        if(!keepPreviewCallback && camera != null) {
            camera.setPreviewCallback(null);
        }
        if (handler != null) {
            Message message = handler.obtainMessage(messageWhat, point.x, point.y, data);
            message.sendToTarget();
            handler = null;
        } else {
            Log.e("dalongTest", "Got preview callback, but no handler for it");
        }
    }

}
