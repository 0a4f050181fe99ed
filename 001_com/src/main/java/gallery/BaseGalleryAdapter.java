/*
 * Holds the gallery's cached item views and moves one selected mark between them. setSelectedIndex
 * clears the previous item's state and drawable, then marks the new item.
 */
package gallery;

import android.widget.BaseAdapter;

public abstract class BaseGalleryAdapter extends BaseAdapter {
	/**
	 * 已经生成的图标缓存
	 */
	public GalleryItemView[] imageViews;
	public int pageIndex = 0;

	public int lastIndex = 0;

	public int defaultColor = -1;
	public int selectedIndex = -1;

	/**
	 * 图标选中
	 */
	public void setSelectedIndex(final int position) {
		ThemeDrawable pulseDrawable;
		if (selectedIndex != -1) {
			// 初始的touch时不需要取消已选状态
			imageViews[selectedIndex].setSelectedState(false);
			pulseDrawable = (ThemeDrawable) imageViews[selectedIndex].getDrawable();
			if (pulseDrawable != null) {
				pulseDrawable.onUnselected();
			}
		}
		// Position wraps modulo the cache length, so position 7 with five views selects index 2.
		this.selectedIndex = position % imageViews.length;
		imageViews[selectedIndex].setSelectedState(true);

		pulseDrawable = (ThemeDrawable) imageViews[selectedIndex].getDrawable();
		if (pulseDrawable != null) {
			pulseDrawable.onSelected();
		}
	}


}
