package com.torbedor.iReader.plugin.search;

/**
 * One row of the book extra table: publisher, category, author, translator and player of an
 * online book, audio book or album, as the batch book-info request returns them.
 */
public class BookExtraInfo {
    public int bookId;
    public int bookType;
    public String bookName;
    public int publisherId;
    public String publisher;
    public int categoryId;
    public String categoryName;
    public String authorJson;
    public String translatorJson;
    public String player;

    public BookExtraInfo(int bookId, int bookType, String bookName, int publisherId, String publisher,
                         int categoryId, String categoryName, String authorJson, String translatorJson, String player) {
        this.bookId = bookId;
        this.bookType = bookType;
        this.bookName = bookName;
        this.publisherId = publisherId;
        this.publisher = publisher;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.authorJson = authorJson;
        this.translatorJson = translatorJson;
        this.player = player;
    }
}
