/*
 * Receives TTS content results: onContent and onError must be implemented, while onProgress and
 * onFinish do nothing by default.
 */
package tts2;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;

public abstract class TtsCallback {
    public static int instanceCount = 0;
    public static int defaultRate = 1;
    public void onProgress(int bookId, int chapter) {}

    public abstract void onContent(JNIPositionContent[] contents);
    public abstract void onError(int errCode, String errMsg, Object data);

    public void onFinish() {
    }

}
