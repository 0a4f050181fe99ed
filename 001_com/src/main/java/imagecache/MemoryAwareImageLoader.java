package imagecache;

import android.content.ComponentCallbacks2;

import imageloader.NoteUtils;

/**
 * Image loader that gives its memory cache back when Android asks the app to trim its memory.
 * VolleyLoader registers it with registerComponentCallbacks.
 */
public class MemoryAwareImageLoader extends NoteUtils implements ComponentCallbacks2 {

    public MemoryAwareImageLoader(MemoryCache cache) {
        super(cache);
    }

    @Override
    public void onTrimMemory(int level) {
        // Hiding the UI alone is no reason to drop the cache; running low or being in the
        // background is.
        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) {
            onLowMemory();
        }
    }
}
