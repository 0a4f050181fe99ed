/*
 * Defines the integer view types used by HolderAdapter and the style-name strings that map to
 * them, one name per type. getStyleType is the single translation point: it reads an item's style
 * name and returns the matching type, or TYPE_NONE when there is none.
 */
package app.adapter;

import android.text.TextUtils;

import app.report.Styled;

public class StyleTypes {

    /**
     * Type values must stay distinct because HolderAdapter keys its holder classes by them; they
     * need not follow declaration order (TYPE_BOOK_NOTE is 503, TYPE_BOOK_LINE_TITLE is 504).
     */
    public static final int TYPE_BOOK_MARK = 500;
    public static final int TYPE_BOOK_MARK_TITLE = 501;
    public static final int TYPE_BOOK_LINE = 502;
    public static final int TYPE_BOOK_LINE_TITLE = 504;
    public static final int TYPE_BOOK_NOTE = 503;
    public static final int TYPE_BOOK_NOTE_DETAIL_HEAD = 505;
    public static final int TYPE_BOOK_EMPTY_FOOTER = 506;
    public static final int TYPE_NOTE_DETAIL_HEADER = 507;
    public static final int TYPE_NOTE_DETAIL_COMMENT = 508;
    public static final int TYPE_NOTE_DETAIL_LIKE = 509;


    public static final String STYLE_NAME_BOOK_MARK = "STYLE_BOOK_MARK";
    public static final String STYLE_NAME_BOOK_MARK_TITLE = "STYLE_BOOK_MARK_TITLE";
    public static final String STYLE_NAME_BOOK_LINE = "STYLE_BOOK_LINE";
    public static final String STYLE_NAME_BOOK_LINE_TITLE = "STYLE_BOOK_LINE_TITLE";
    public static final String STYLE_NAME_BOOK_NOTE = "STYLE_BOOK_NOTE";
    public static final String STYLE_NAME_BOOK_NOTE_DETAIL_HEAD = "STYLE_BOOK_NOTE_DETAIL_HEAD";
    public static final String STYLE_NAME_BOOK_EMPTY_FOOTER = "STYLE_BOOK_EMPTY_FOOTER";
    public static final String STYLE_NAME_NOTE_DETAIL_HEADER = "STYLE_NOTE_DETAIL_HEADER";
    public static final String STYLE_NAME_NOTE_DETAIL_COMMENT = "STYLE_NOTE_DETAIL_COMMENT";
    public static final String STYLE_NAME_NOTE_DETAIL_LIKE = "STYLE_NOTE_DETAIL_LIKE";

    /**
     * Returned for anything unmapped; HolderAdapter registers no holder class for it.
     */
    public static final int TYPE_NONE = -1;

    public static int getStyleType(Styled styled) {
        if (styled == null) return TYPE_NONE;
        String styleName = styled.getStyleName();
        if (TextUtils.isEmpty(styleName)) return TYPE_NONE;
        // Matching uses exact, case-sensitive string equality. For example, STYLE_BOOK_LINE gives
        // 502, while style_book_line falls through to TYPE_NONE.
        switch (styleName) {
            case STYLE_NAME_BOOK_MARK:
                return TYPE_BOOK_MARK;
            case STYLE_NAME_BOOK_MARK_TITLE:
                return TYPE_BOOK_MARK_TITLE;
            case STYLE_NAME_BOOK_LINE:
                return TYPE_BOOK_LINE;
            case STYLE_NAME_BOOK_LINE_TITLE:
                return TYPE_BOOK_LINE_TITLE;
            case STYLE_NAME_BOOK_NOTE:
                return TYPE_BOOK_NOTE;
            case STYLE_NAME_BOOK_NOTE_DETAIL_HEAD:
                return TYPE_BOOK_NOTE_DETAIL_HEAD;
            case STYLE_NAME_BOOK_EMPTY_FOOTER:
                return TYPE_BOOK_EMPTY_FOOTER;
            case STYLE_NAME_NOTE_DETAIL_HEADER:
                return TYPE_NOTE_DETAIL_HEADER;
            case STYLE_NAME_NOTE_DETAIL_COMMENT:
                return TYPE_NOTE_DETAIL_COMMENT;
            case STYLE_NAME_NOTE_DETAIL_LIKE:
                return TYPE_NOTE_DETAIL_LIKE;
        }
        return TYPE_NONE;
    }
}
