package logreport;

import logtask.ReportTask;

/**
 * Delivers a report task; runs on a pool thread.
 */
public interface ReportSender {

    void send(ReportTask task);
}
