/*
 * Ties the shared bookshelf presenter chain to the all-books shelf fragment; its view-created hook
 * only calls the superclass and adds no behaviour of its own.
 */
package app.bookshelf.presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfAllFragment;

public class BookShelfAllPresenter extends BookShelfAllPresenter2<BookShelfAllFragment> {
    public BookShelfAllPresenter(BookShelfAllFragment bookShelfAllFragment) {
        super(bookShelfAllFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
