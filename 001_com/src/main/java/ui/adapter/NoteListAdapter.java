/*
 * Base for the note-list adapters. Subclasses set type to one of the byte constants and supply the
 * list behind release and removeItem, and item ids are simply positions.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.util.ArrayList;

public abstract class NoteListAdapter extends BaseAdapter {

	public static final byte TYPE_DEFAULT = 1;
	public static final byte TYPE_BOOKMARK = 2;
	public static final byte TYPE_HIGHLIGHT = 3;

	
	public ArrayList<ChapterItem> chapters;
	
	/**
	 * Stays -1 until a subclass constructor or setType assigns one of the constants.
	 */
	public byte type = -1;
	public LayoutInflater inflater;
	public Context context;
	
	
	public abstract void release();
	public abstract void removeItem(Object item);
	
	
	public void setType(byte type) {
		this.type = type;
	}
	public byte getType() {
		return type;
	}

	public NoteListAdapter(){ 
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
}
