package app.ad;

import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;

/**
 * JNIEventCallback 中页面插页广告回调的默认实现：不提供广告，直接返回 null。
 */
public final class PatchAdHelper {

    public static JNIAdItem[] onLoadPagePatchAdItem(JNIEventCallback callback, int xmlId, int moduleId, int slotType, int adType, boolean force, boolean useTtr) {
        return null;
    }

    public static JNIAdItem[] onLoadPagePatchAdItem(JNIEventCallback callback, int xmlId, int moduleId, int slotType, int adType, boolean useTtr, boolean makeNigtDecorAd, boolean fallback) {
        return null;
    }
}
