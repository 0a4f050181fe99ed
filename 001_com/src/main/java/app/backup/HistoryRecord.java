/*
 * Plain holder for one history row: its id and info text.
 */
package app.backup;

public class HistoryRecord {

    public int recordId;
    public String info;
}
