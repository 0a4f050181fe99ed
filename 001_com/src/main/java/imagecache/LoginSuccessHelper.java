package imagecache;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sizes of the image cache, worked out by the Builder from the memory Android grants the app.
 */
public class LoginSuccessHelper {

    /** Share of the app's heap the memory cache may take. */
    public static final float MEMORY_CACHE_FRACTION = 1f / 8;

    private final int mMemoryCacheSize;

    private LoginSuccessHelper(Builder builder) {
        mMemoryCacheSize = builder.mMemoryCacheSize;
    }

    /**
     * Bytes the memory cache may hold.
     */
    public int getMemoryCacheSize() {
        return mMemoryCacheSize;
    }

    public static class Builder {

        private int mMemoryCacheSize;

        public Builder(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass is the app's heap limit in megabytes.
            int memoryClassMb = am != null ? am.getMemoryClass()
                    : (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
            mMemoryCacheSize = (int) (memoryClassMb * 1024L * 1024L * MEMORY_CACHE_FRACTION);
        }

        public LoginSuccessHelper build() {
            return new LoginSuccessHelper(this);
        }
    }
}
