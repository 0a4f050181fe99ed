package context;

import android.content.Context;

/**
 * What a scene works in: the app context it reads resources and files through.
 */
public class SceneContext {
    public final Context context;

    public SceneContext(Context context) {
        this.context = context;
    }
}
