package app.model;

import java.io.Serializable;

/**
 * Where a highlight's idea sits in the book, kept with the highlight (ParagraphIdeaDao rows joined
 * on noteId = the highlight's row id): the chapter and paragraph it belongs to, the offset inside
 * the paragraph, and the line and position the engine reported for it.
 */
public class NoteIdea implements Serializable {

    public static final long serialVersionUID = 1L;

    /** Row id of the highlight this idea belongs to. */
    public long noteId;
    public long highlightId;
    public long bookId;
    public int chapterId;
    /** 1-based chapter index from the engine. */
    public int chapterIndex;
    /** Paragraph id; doubles as the paragraph's key in the idea counts. */
    public double paragraphId;
    public int paragraphOffset;
    public int lineNumber;
    public int position;
    public int version;
    public int versionId;
    public int floor;
    public int notesType;
    /** Id the server gave the shared idea; 0 while it was never uploaded. */
    public long remoteId;
}
