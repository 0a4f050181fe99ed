/*
 * Builds one FrameLayout per text item when the adapter is constructed. Each layout wraps a
 * GalleryItemView showing a TextDrawable of that item, and getView hands these cached views back
 * instead of recycling. The two constructors differ only in how background resources are assigned:
 * createIconsSimple uses last and first resources, and createIconsWithEnds uses first, middle and
 * last resources. A non-empty exitString is appended before the views are built. selectedIndex is
 * only stored here; the base class's setSelectedIndex applies it to the views.
 */
package gallery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * Responsible for Gallery generation
 *
 * */
public class GalleryAdapter extends BaseGalleryAdapter {
	public FrameLayout[] itemViews;
	public List<String> items;

	/**
	 * 第一个icon的资源文件
	 */
	public int firstIconRes = -1;
	/**
	 * 中间icon的资源文件
	 */
	public int middleIconRes = -1;
	/**
	 * 最后一个icon的资源文件
	 */
	public int lastIconRes = -1;

	public GalleryAdapter(Context context, List<String> items, int index, int firstIconRes , int lastIconRes , String exitString) {
		this.firstIconRes = firstIconRes;
		this.lastIconRes = lastIconRes;
		this.items = items;
		// Adds to the very list passed in, so the caller's list gains the extra entry too.
		if (exitString != null && !exitString.equals("")) {
			this.items.add(exitString);
		}
		this.selectedIndex = index;
		defaultColor = -1;
		createIconsSimple(context);
	}

	public GalleryAdapter(Context context, List<String> items, int selectedIndex , int firstIconRes , int middleIconRes , int lastIconRes , String exitString) {
		this.firstIconRes = firstIconRes;
		this.lastIconRes = lastIconRes;
		this.middleIconRes = middleIconRes;
		this.items = items;
		if (exitString != null && !exitString.equals("")) {
			this.items.add(exitString);
		}
		this.selectedIndex = selectedIndex;
		defaultColor = -1;
		createIconsWithEnds(context);
	}

	/**
	 * 创建默认的gallery中的图片
	 */
	private  void createIconsSimple(Context context) {
		int length = items.size();
		imageViews = new GalleryItemView[length];
		itemViews = new FrameLayout[length];
		for (int i = 0; i < length; ++i) {
			itemViews[i] = new FrameLayout(context);
			itemViews[i].setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// A lone item and the final item of a longer list both use lastIconRes, and every
			// earlier item uses firstIconRes; for example, three items get first, first, last.
			if (length == 1) {
				imageViews[i] = new GalleryItemView(context, lastIconRes, defaultColor);
			} else {
				if (length > 1) {
					if (i == length - 1) {
						imageViews[i] = new GalleryItemView(context, lastIconRes, defaultColor);
					} else {
						imageViews[i] = new GalleryItemView(context, firstIconRes, defaultColor);
					}
				} else {
					imageViews[i] = new GalleryItemView(context, lastIconRes, defaultColor);
				}

			}
			// Each image slot is 120 by 40 dip, and that pixel width is also what TextDrawable
			// truncates to and centres within.
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(Util.dipToPixel(
					context, 120), Util.dipToPixel(context,40));

			// The accent colour is the one TextDrawable paints with while selected; unselected
			// text uses the secondary colour.
			imageViews[i].setImageDrawable(new TextDrawable(items.get(i),R.color.color_common_text_accent,imageParams.width));
			imageViews[i].setScaleType(ImageView.ScaleType.CENTER);
			imageParams.gravity = Gravity.CENTER;

			itemViews[i].addView(imageViews[i], imageParams);
		}
	}


	/**
	 * 创建默认的gallery中的图片
	 */
	private  void createIconsWithEnds(Context context) {
		int length = items.size();
		imageViews = new GalleryItemView[length];
		itemViews = new FrameLayout[length];
		for (int i = 0; i < length; ++i) {
			itemViews[i] = new FrameLayout(context);
			itemViews[i].setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// With three or more items the two ends get firstIconRes and lastIconRes and the inner
			// ones middleIconRes; one or two items all use middleIconRes.
			if (length == 1) {
				imageViews[i] = new GalleryItemView(context, middleIconRes, defaultColor);
			} else {
				if (length > 2) {
					if (i == 0) {
						imageViews[i] = new GalleryItemView(context, firstIconRes, defaultColor);
					} else if (i == length - 1) {
						imageViews[i] = new GalleryItemView(context, lastIconRes, defaultColor);
					} else {
						imageViews[i] = new GalleryItemView(context, middleIconRes, defaultColor);
					}
				} else {
					imageViews[i] = new GalleryItemView(context, middleIconRes, defaultColor);
				}

			}
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(Util.dipToPixel(
					context, 120), Util.dipToPixel(context,40));

			imageViews[i].setImageDrawable(new TextDrawable(items.get(i),R.color.color_common_text_accent,imageParams.width));
			imageViews[i].setScaleType(ImageView.ScaleType.CENTER);
			imageParams.gravity = Gravity.CENTER;

			itemViews[i].addView(imageViews[i], imageParams);
		}
	}

	/**
	 * Always rebuilds with the first/middle/last layout, whichever constructor built the adapter.
	 * It then clamps selectedIndex to the new last index, so 5 with three items becomes 2, and an
	 * empty list gives -1.
	 */
	public void updateItems(List<String> items, String exitString, Context mContext) {
		this.items = items;
		createIconsWithEnds(mContext);
		if (selectedIndex >= this.items.size()) {
			selectedIndex = this.items.size() - 1;
		}
	}


	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// The modulo matches setSelectedIndex's wrapping, and the same view instance comes back
		// every time for a given index.
		return itemViews[i % imageViews.length];
	}
}
