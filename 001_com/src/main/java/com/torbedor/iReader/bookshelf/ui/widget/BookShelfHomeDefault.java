/*
 * Inflates the empty-bookshelf placeholder page into this frame layout. Tapping the placeholder
 * area calls BookUtils.notifyBookNews.
 */
package com.torbedor.iReader.bookshelf.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;

import app.bookshelf2.BookUtils;

public class BookShelfHomeDefault extends FrameLayout {

    public BookShelfHomeDefault(@NonNull Context context) {
        super(context);
        initView();
    }

    public BookShelfHomeDefault(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BookShelfHomeDefault(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
    
    /**
     * Every constructor calls this method, so the page and its click handler are present however
     * the view is created.
     */
    private void initView() {
        View view = inflate(getContext(), R.layout.shelf_home_defult_page, this);
        view.findViewById(R.id.placeholder_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BookUtils.notifyBookNews();
            }
        });
    }
}
