/*
 * Plain holder pairing a row's title view with its chapter and position.
 */
package reader.popup;

import android.widget.TextView;

import com.torbedor.iReader.JNI.parser.ChapterItem;

public class ChapterItemHolder {
    public TextView titleView;
    public ChapterItem chapterItem;
    public int position;
}
