/*
 * Plain holder for one note's detail: book name and author, note type and text, related bookmarks,
 * comments, and like and comment info.
 */
package app.linkage;

import app.model.IdeaNote;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.model.NoteDetailCommentInfo;
import com.torbedor.iReader.ui.model.NoteDetailLikeInfo;

import java.util.List;

public class NoteDetailData {
    public String bookName;
    public String author;
    public int noteType;
    public String noteContent;
    public List<BookMark> bookmarks;
    public List<IdeaNote> comments;
    public NoteDetailLikeInfo likeInfo;
    public NoteDetailCommentInfo commentInfo;
}
