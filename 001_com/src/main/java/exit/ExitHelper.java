package exit;

/**
 * Holds the hooks that are told when the app exits; the shelf clears them after exiting.
 */
public class ExitHelper {

    public interface ExitListener {
        void onExit();
    }

    public interface ExitCallback {
        void onExitFinished();
    }

    public static final ExitHelper INSTANCE = new ExitHelper();

    public ExitListener listener;
    public ExitCallback callback;

    public static ExitHelper getInstance() {
        return INSTANCE;
    }

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    public void setCallback(ExitCallback callback) {
        this.callback = callback;
    }
}
