package logevent;

import logreport.ReportCategory;
import logtask.ReportTask;

/**
 * The report categories the app sends through ReportLimiter.
 */
public enum ReportEvent implements ReportCategory {

    /**
     * A book failed to open.
     */
    OPEN_BOOK("open_book", 1, ReportTask.class);

    public final String key;
    public final int level;
    public final Class<? extends ReportTask> taskClass;

    ReportEvent(String key, int level, Class<? extends ReportTask> taskClass) {
        this.key = key;
        this.level = level;
        this.taskClass = taskClass;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public Class<? extends ReportTask> getTaskClass() {
        return taskClass;
    }
}
