/*
 * List adapter that shows each highlight's quoted summary and its remark, using the same
 * holder-and-tag recycling as the bookmark list. The list is held by reference: removeItem edits
 * it directly, release sets it to null, and the null checks leave the adapter empty afterwards.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.ArrayList;

public class HighLightAdapter extends NoteListAdapter {
	public ArrayList<BookHighLight> highLights;
	public HighLightAdapter(Context context,ArrayList<BookHighLight> highLights) {
		this.type = TYPE_HIGHLIGHT;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.highLights = highLights;
	}
	
	@Override
	public void removeItem(Object item) {
		highLights.remove(item);
	}

	@Override
	public void release() {
		highLights = null;
	}
	
	@Override
	public int getCount() {
		return null == highLights ? 0 :highLights.size();
	}

	@Override
	public Object getItem(int position) {
		return highLights != null && highLights.size() > position ? 
				highLights.get(position) : null;
	}
	
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HighLightViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_high_lighter_item, null);
			TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView noteView = (TextView) convertView.findViewById(R.id.read_note);
			TextView bzView = (TextView) convertView.findViewById(R.id.item_content_p_id);
			// The label is set once when the row is inflated and is not kept in the holder, so
			// recycled rows keep it as it is.
			bzView.setText(convertView.getResources().getString(R.string.read_bz)+ " :"); 
			
			holder = new HighLightViewHolder();
			holder.contentView = contentView;
			holder.noteView = noteView;
		} 
		else {
			holder = (HighLightViewHolder) convertView.getTag();
		}

		// The cast works because BookHighLight is an IdeaNote, whose summary and remark fields are
		// read below. A null item leaves the old text in place.
		IdeaNote bookHighLight = (BookHighLight) getItem(position);
		if (bookHighLight != null) {
			holder.contentView.setText(bookHighLight.summary);
			holder.noteView.setText(bookHighLight.remark);
		}
		// Tagging the row on every call gives new rows their holder for later reuse.
		convertView.setTag(holder);
		return convertView;
	}
	
	public class HighLightViewHolder{
		public TextView contentView;
		public TextView noteView;
	}
}
