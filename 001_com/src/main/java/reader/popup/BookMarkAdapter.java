/*
 * Binds bookmark rows, each showing the bookmark summary, its formatted date and its read
 * percentage. When viewType is nonzero it is used as an ARGB color that tints all four views. Row
 * views are recycled through a ViewHolder kept in the view tag.
 */
package reader.popup;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class BookMarkAdapter extends BaseListAdapter {

    public BookMarkAdapter(List items, int viewType) {
        super(items, viewType);
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its views looked up once; the holder is attached at the end
        // of getView so that recycled rows find it.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.pop_read_mark_item, null);
            TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
            TextView dateView = (TextView) convertView.findViewById(R.id.item_content_date_id);
            TextView percentView = (TextView) convertView.findViewById(R.id.item_content_p_id);
            ImageView dividerView = (ImageView) convertView.findViewById(R.id.item_div);

            holder = new ViewHolder();
            holder.contentView = contentView;
            holder.dateView = dateView;
            holder.percentView = percentView;
            holder.dividerView = dividerView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BookMark bookMark = (BookMark) getItem(position);
        if (bookMark != null) {
            // Util.mDate and Util.mDateFormatter are shared objects, so the date is set and
            // formatted back to back for each row.
            Util.mDate.setTime(bookMark.mDate);
            final String date = Util.mDateFormatter.format(Util.mDate);
            String summary = bookMark.mSummary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
                summary = core.convertStrFanJian(summary, 1);

            holder.contentView.setText(summary);
            holder.dateView.setText(date);
            // mPercent is a fraction, so 0.4567 shows as "45.67%".
            holder.percentView.setText(String.format("%.2f%%", bookMark.mPercent * 100.0f));
        }

        // Dimmer colors are derived by scaling the alpha of the given color
        if (this.viewType != 0) {
            // Example: viewType 0xFF333333 has alpha 255, giving alphaBy5 127 (0x7F) and alphaBy1
            // 25 (0x19), so the divider becomes 0x19333333 and the date and percent text
            // 0x7F333333. The unsigned shift keeps alpha within 0 to 255 even though the int is
            // negative.
            final int alphaBy5 = (int) ((this.viewType >>> 24) * 0.5f);
            final int alphaBy1 = (int) ((this.viewType >>> 24) * 0.1f);
            holder.dividerView.setBackgroundColor((alphaBy1 << 24) + (this.viewType & 0xffffff));
            holder.contentView.setTextColor(this.viewType);
            holder.dateView.setTextColor((alphaBy5 << 24) + (this.viewType & 0xffffff));
            holder.percentView.setTextColor((alphaBy5 << 24) + (this.viewType & 0xffffff));
        }

        convertView.setTag(holder);
        return convertView;
    }

    public class ViewHolder {
        public TextView contentView;
        public TextView dateView;
        public TextView percentView;
        public ImageView dividerView;
    }
}
