/*
 * Per-key value in the BookAnnotations maps: entry type, row id, sync time.
 */
package app.aldarel;

public class NoteMark {
	public int type;
	public long id;
	public long date;
}
