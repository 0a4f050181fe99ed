package com.torbedor.iReader.read.ui.chap.listener;

/**
 * Told when an item of a list is tapped: the item, its position, and which view or kind of tap
 * it was (the list's own code, 0 when it has none).
 */
public interface OnItemClickListener<T> {

    void onItemClick(T item, int position, int viewType);
}
