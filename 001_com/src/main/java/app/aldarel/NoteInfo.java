/*
 * Plain holder for a note's unique key, type, position and book id.
 */
package app.aldarel;

/**
 * Book note information
 *
 */
public class NoteInfo {
	public String unique;
	public int type;
	public String position;
	public String bookId;
}
