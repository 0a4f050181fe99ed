package tracker;

import readlog.ReadLogListener;

/**
 * The reader's handle on the current reading session (ReadLogListener.current): timing, flushing
 * and the debug-log long press go to whichever session is current, and do nothing without one.
 */
public class ReadTracker extends ReadLogListener {

    private static final ReadTracker INSTANCE = new ReadTracker();

    private ReadTracker() {
        super();
    }

    public static ReadTracker getInstance() {
        return INSTANCE;
    }

    @Override
    public void startTiming() {
        ReadLogListener session = current;
        if (session != null) {
            session.resume();
        }
    }

    @Override
    public void pauseTiming() {
        ReadLogListener session = current;
        if (session != null) {
            session.pause();
        }
    }

    @Override
    public void flush() {
        ReadLogListener session = current;
        if (session != null) {
            session.flush();
        }
    }

    @Override
    public void onLongPress() {
        ReadLogListener session = current;
        if (session != null) {
            session.onLongPress();
        }
    }
}
