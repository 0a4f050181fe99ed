package camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbedor.iReader.app.APP;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The scan screen's decode thread. Its handler takes the camera's preview frames
 * (MSG_DECODE: obj the YUV data, arg1 its width, arg2 its height) and answers the current
 * activity's handler with MSG_SUCCEEDED and the zxing Result, or MSG_FAILED so that the next
 * frame is requested. MSG_QUIT ends the thread.
 */
public class ReaderState extends Thread {

    public static final int MSG_SUCCEEDED = 7003;
    public static final int MSG_FAILED = 7004;
    public static final int MSG_DECODE = 7005;
    public static final int MSG_QUIT = 7006;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * @param decodeFormats the formats to look for; null or empty for all
     * @param characterSet the text encoding to assume; null to let zxing guess
     */
    public ReaderState(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** The decode thread's handler; waits until the thread has started its loop. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    /**
     * Tries the frame as the camera gives it (landscape), then turned upright, which 1D codes
     * held along the portrait screen need.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        if (data != null && width > 0 && height > 0) {
            result = decodeFrame(data, width, height);
            if (result == null) {
                result = decodeFrame(rotate(data, width, height), height, width);
            }
        }
        Handler target = APP.getCurrHandler();
        if (target == null) {
            return;
        }
        if (result != null) {
            Message.obtain(target, MSG_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(target, MSG_FAILED).sendToTarget();
        }
    }

    private Result decodeFrame(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** The luminance plane turned 90 degrees clockwise. */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }
}
