package com.torbedor.iReader.read.Tts.bean;

import java.io.Serializable;

/**
 * Where listening stopped in a book: the book, its file and cover, the spoken position and its
 * chapter. Saved as JSON by TtsUtils.saveBean and passed to the player page as a Serializable.
 */
public class TTSSaveBean implements Serializable {
    public int bookID;
    public String filePath;
    public String bookCoverPath;
    public String curPositon;
    public String curChapterName;
    public int curChapterIndex;
    /**
     * The book may not be read aloud.
     */
    public boolean forbid;

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getBookCoverPath() {
        return bookCoverPath;
    }

    public void setBookCoverPath(String bookCoverPath) {
        this.bookCoverPath = bookCoverPath;
    }

    public String getCurPositon() {
        return curPositon;
    }

    public void setCurPositon(String curPositon) {
        this.curPositon = curPositon;
    }

    public String getCurChapterName() {
        return curChapterName;
    }

    public void setCurChapterName(String curChapterName) {
        this.curChapterName = curChapterName;
    }

    public int getCurChapterIndex() {
        return curChapterIndex;
    }

    public void setCurChapterIndex(int curChapterIndex) {
        this.curChapterIndex = curChapterIndex;
    }

    public boolean isForbid() {
        return forbid;
    }

    public void setForbid(boolean forbid) {
        this.forbid = forbid;
    }
}
