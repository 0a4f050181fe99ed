/*
 * Holds the current report source, page and serial in static fields, which setContext replaces
 * together.
 */
package app.report2;

public class ReportContext {

    public static String reportSource;

    public static String reportPage;

    public static String reportSerial;

    public static void setContext(String source, String page, String serial) {
        reportSource = source;
        reportPage = page;
        reportSerial = serial;
    }

}
