/*
 * List adapter that shows each bookmark's summary, save time and reading percentage. The list is
 * held by reference, so removeItem changes the caller's list. After release drops the list,
 * getCount reports 0 and getItem returns null.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class BookMarkAdapter extends NoteListAdapter {
	
	/**
	 * Can be null after release, and every read checks for that.
	 */
	public ArrayList<BookMark> mBookMarks;
	
	public BookMarkAdapter(Context context, ArrayList<BookMark> bookmarks) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.type = TYPE_BOOKMARK;
		mBookMarks = bookmarks;
	}
	
	@Override
	public void removeItem(Object item) {
		mBookMarks.remove(item);
	}

	@Override
	public void release() {
		mBookMarks = null;
	}
	
	@Override
	public int getCount() {
		return null == mBookMarks ? 0 : mBookMarks.size();
	}

	@Override
	public Object getItem(int position) {
		// A position beyond the list size yields null, and getView then leaves the row's text
		// unchanged.
		return mBookMarks != null && mBookMarks.size() > position ? 
				mBookMarks.get(position) : null;
	}

	
	public class MarkViewHolder{
		public TextView contentView;
		public TextView dateView;
		public TextView percentView;
	}
	
	@SuppressLint({ "DefaultLocale", "InflateParams" }) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MarkViewHolder holder = null;
		// A new row is inflated and its three text views are cached in a holder. Recycled rows
		// bring their holder back through the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.pop_read_mark_item,
					null);
			TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView dateView = (TextView) convertView.findViewById(R.id.item_content_date_id);
			TextView percentView = (TextView) convertView.findViewById(R.id.item_content_p_id);
			holder = new MarkViewHolder();
			holder.contentView = contentView;
			holder.dateView = dateView;
			holder.percentView = percentView;
		} else {
			holder = (MarkViewHolder) convertView.getTag();
		}

		BookMark bookMark = (BookMark) getItem(position);
		if (bookMark != null) {
			// Formats with the shared Util date and formatter rather than with new objects.
			Util.mDate.setTime(bookMark.mDate);
			String timeString = Util.mDateFormatter.format(Util.mDate);

			holder.contentView.setText(bookMark.mSummary);
			holder.dateView.setText(timeString);
			// mPercent is a fraction, so 0.4567 becomes "45.67%".
			holder.percentView.setText(String.format("%.2f%%", bookMark.mPercent * 100));
		}
		// Setting the tag on every call makes sure a newly inflated row carries its holder for
		// reuse.
		convertView.setTag(holder);
		return convertView;
	}

}
