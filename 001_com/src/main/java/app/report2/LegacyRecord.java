/*
 * Deprecated plain holder of four string fields with no behavior.
 */
package app.report2;

import com.torbedor.iReader.reject.VersionCode;

@Deprecated
@VersionCode(780)
public class LegacyRecord {
    public String path;
    public String author;
    public String url;
    public String title;
}
