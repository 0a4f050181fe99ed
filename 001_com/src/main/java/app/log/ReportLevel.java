/*
 * Three report severities, each carrying its lowercase name in the value field.
 */
package app.log;

/**
 * 上报等级
 *
 */
public enum ReportLevel {

    /**
     * error
     */
    ERROR("error"),
    /**
     * warning
     */
    WARNING("warning"),
    /**
     * info
     */
    INFO("info");

    public final String value;

    ReportLevel(String value) {
        this.value = value;
    }
}
