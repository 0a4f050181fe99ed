/*
 * Pairs one parsed list of BookDetail items with the PageInfo from the same response. The parser
 * builds it through the no-argument constructor and the setters, while the two-argument
 * constructor sets both at once.
 */
package app.message.model;

import java.util.List;

/**
 * <p>
 * Description: (分页数据)
 */
public class BookListPage {
    public List<BookDetail> bookList;
    public PageInfo page;

    public BookListPage() {
    }

    public List<BookDetail> getBookList() {
        return bookList;
    }

    public PageInfo getPage() {
        return page;
    }

    public void setBookList(List<BookDetail> bookList) {
        this.bookList = bookList;
    }

    public void setPage(PageInfo page) {
        this.page = page;
    }

    public BookListPage(List<BookDetail> bookList, PageInfo page) {
        this.bookList = bookList;
        this.page = page;
    }
}
