package logreport;

import logtask.ReportTask;

/**
 * A kind of log report: its key (the daily quota is kept per key), its level (2 also goes to the
 * silent uploader) and the task class that carries it.
 */
public interface ReportCategory {

    String getKey();

    int getLevel();

    Class<? extends ReportTask> getTaskClass();
}
