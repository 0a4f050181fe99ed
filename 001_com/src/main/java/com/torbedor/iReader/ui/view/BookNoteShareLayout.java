/*
 * A scrollable share card for a book note. init inflates the annotate layout and caches its views,
 * and bindNote fills them with the nickname, cover, book name, author, note text and a formatted
 * time. As a ShareHelper.ImgShareInteract it reports ready only once the cover view has a cover.
 * Its tag holds two strings: the app name and a share QR description.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

public class BookNoteShareLayout extends ScrollView implements ShareHelper.ImgShareInteract {
    public TextView nicknameView;
    public TextView timeView;
    public TextView chapterNameView;
    public TextView quotationChapterView;
    public TextView contentView;
    public TextView quotationView;

    public BookCoverView coverView;
    public TextView authorView;
    public TextView bookNameView;


    public BookNoteShareLayout(Context context) {
        this(context, null);
    }

    public BookNoteShareLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_share_bg));
        LayoutInflater.from(context).inflate(R.layout.share_layout_annotate, this);
        nicknameView = findViewById(R.id.nickname_tv);
        timeView = findViewById(R.id.time_tv);
        chapterNameView = findViewById(R.id.line_chaptername_tv);
        quotationChapterView = findViewById(R.id.quotation_chaptername_tv);
        contentView = findViewById(R.id.content_tv);
        quotationView = findViewById(R.id.quotation_tv);

        coverView = findViewById(R.id.book_view);
        authorView = findViewById(R.id.author_tv);
        bookNameView = findViewById(R.id.bookname_tv);
        setTag(new String[]{getResources().getString(com.vellelor.iReaderFree.R.string.app_name), getResources().getString(R.string.share_book_qr_desc)});
    }

    public boolean hasCover() {
        return coverView.hasCover();
    }

    public void bindNote(String author, String bookName, String nickName, IdeaNote ideaNote, int coverWidth) {
        // A null note leaves every view as inflated.
        if (ideaNote == null) return;
        // The nickname comes from the argument first, then the logged-in nickname, and otherwise
        // the name used when not logged in.
        if (!TextUtils.isEmpty(nickName)) {
            nicknameView.setText(nickName);
        } else {
            if (PluginRely.isLoginSuccess()) {
                nicknameView.setText(PluginRely.getNickName());
            } else {
                nicknameView.setText(PluginRely.getUnloginFlowerName());
            }
        }

        String timeText;
        // The chapter name is formatted into the quotation-source template. It labels the
        // quotation for types 2 and 3 and the line chapter for other types.
        String chapterName = String.format(getResources().getString(R.string.quotation_from), ideaNote.chapterName);
        // The cover is shown at a fixed 54dp width without animation, and the note's book id is
        // narrowed to int for setCover.
        coverView.setCoverWidth(Util.dipToPixel(54), false);
        coverView.setAnimEnabled(false);
        coverView.setCover(coverWidth, (int) ideaNote.bookId);

        bookNameView.setText(bookName);
        authorView.setText(author);

        // Types 2 and 3 show the remark as content and the summary as the quotation, under the
        // write-time label. Other types show only the summary, hide both quotation views, pad the
        // quotation layout by 12dp on every side, and use the line-time label.
        if (ideaNote.notesType == 2 || ideaNote.notesType == 3) {
            contentView.setText(ideaNote.remark);
            quotationView.setText(ideaNote.summary);
            // An empty chapter name hides the quotation chapter label instead of showing the
            // template with a blank.
            if (TextUtils.isEmpty(ideaNote.chapterName)) {
                quotationChapterView.setVisibility(View.GONE);
            } else {
                quotationChapterView.setVisibility(View.VISIBLE);
                quotationChapterView.setText(chapterName);
            }
            timeText = getResources().getString(R.string.write_time);

        } else {
            chapterNameView.setVisibility(View.VISIBLE);
            quotationChapterView.setVisibility(View.GONE);
            quotationView.setVisibility(View.GONE);
            LinearLayout quotationLayout = findViewById(R.id.quatation_layout);
            int padding = Util.dipToPixel(12);
            quotationLayout.setPadding(padding, padding, padding, padding);
            chapterNameView.setText(chapterName);
            contentView.setText(ideaNote.summary);
            timeText = getResources().getString(R.string.line_time);
        }

        // ideaNote.style is formatted as a year-month-day date and then inserted into whichever
        // time label was chosen above.
        timeText = String.format(timeText, Util.getTimeFormatStr(ideaNote.style, "yyyy年MM月dd日"));
        timeView.setText(timeText);
    }

    @Override
    public boolean isReady() {
        return hasCover();
    }
}
