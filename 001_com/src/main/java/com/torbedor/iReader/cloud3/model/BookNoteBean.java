/*
 * Plain holder of one book note's type code, summary, remark, time and chapter title, with no
 * behaviour.
 */
package com.torbedor.iReader.cloud3.model;

public class BookNoteBean {
    public int noteType;
    public String summary;
    public String remark;
    public long time;
    public String chapterTitle;
}
