package stats;

import readlog.ReadLogListener;

/**
 * Reading statistics of the reader; release ends the current reading session and reports it.
 */
public class ReadStats {

    private static final ReadStats INSTANCE = new ReadStats();

    public static ReadStats getInstance() {
        return INSTANCE;
    }

    public void release() {
        ReadLogListener session = ReadLogListener.current;
        if (session != null) {
            session.release(true);
        }
    }
}
