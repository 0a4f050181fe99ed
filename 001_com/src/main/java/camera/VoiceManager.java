package camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.torbedor.iReader.app.APP;

import java.io.IOException;
import java.util.List;

import app.camera.CameraAutoFocusHandler;
import app.camera.CameraPreviewHandler;

/**
 * The barcode scanner's camera: opens the back camera on the preview surface, starts and stops
 * the preview, hands single preview frames and auto-focus results to handlers, switches the torch
 * and knows the framing rectangle the scanner draws and decodes.
 */
@SuppressWarnings("deprecation")
public final class VoiceManager {

    /** Share of the screen's shorter side that the square framing rectangle takes. */
    public static final float FRAME_FRACTION = 5f / 8;

    public static volatile VoiceManager instance;

    public final Context context;
    public final CameraPreviewHandler previewHandler = new CameraPreviewHandler(false);
    public final CameraAutoFocusHandler autoFocusHandler = new CameraAutoFocusHandler();
    public Camera camera;
    public Point screenResolution;
    public Point cameraResolution;
    public Rect framingRect;
    public boolean previewing;

    public VoiceManager(Context context) {
        this.context = context;
    }

    public static VoiceManager getInstance() {
        if (instance == null) {
            synchronized (VoiceManager.class) {
                if (instance == null) {
                    instance = new VoiceManager(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    public static VoiceManager get() {
        return getInstance();
    }

    /**
     * Opens the camera once and shows its preview on holder, portrait, at the supported preview
     * size closest to the screen's shape.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        Point screen = getScreenResolution();
        Camera.Size size = findPreviewSize(parameters.getSupportedPreviewSizes(), screen);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewHandler.setHandler(null, 0);
            autoFocusHandler.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what (arg1/arg2 = preview size,
     * obj = the frame's bytes).
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler.setHandler(handler, what);
            camera.setPreviewCallback(previewHandler);
        }
    }

    public synchronized void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler.setHandler(handler, what);
            try {
                camera.autoFocus(autoFocusHandler);
            } catch (RuntimeException e) {
                // Focus is refused while the camera is busy; the scan goes on unfocused.
            }
        }
    }

    public synchronized void openLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void offLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * A square centred on the screen, FRAME_FRACTION of its shorter side; known before the camera
     * opens, so the scan screen can lay out around it.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = getScreenResolution();
            int side = (int) (Math.min(screen.x, screen.y) * FRAME_FRACTION);
            int left = (screen.x - side) / 2;
            int top = (screen.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    public Rect getFrameRect() {
        return getFramingRect();
    }

    public Rect getScanRect() {
        return getFramingRect();
    }

    private Point getScreenResolution() {
        if (screenResolution == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        }
        return screenResolution;
    }

    /**
     * Camera sizes are landscape, so the screen is compared turned sideways. Among the sizes with
     * the closest aspect ratio the largest wins.
     */
    private static Camera.Size findPreviewSize(List<Camera.Size> sizes, Point screen) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        float screenRatio = (float) Math.max(screen.x, screen.y) / Math.min(screen.x, screen.y);
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - screenRatio);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }
}
