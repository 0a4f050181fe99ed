/*
 * Maps a refresh-style constant to a new indicator view implementing IRefreshProgressView, built
 * from only the given Context.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.callback.IRefreshProgressView;
import android.support.extend.swipeRefreshLayout.view.RefreshBookAnimLayout;
import android.support.extend.swipeRefreshLayout.view.RefreshMaterialImageView;
import android.support.extend.swipeRefreshLayout.view.RefreshMaterialLayout;
import android.support.extend.swipeRefreshLayout.view.RefreshProgressLabelLayout;

public class RefreshViewFactory
{
	/**
	 * Style codes accepted by createRefreshView, numbered 0 to 3.
	 */
	public static final int REFRESH_STYLE_MATERIAL = 0;
	public static final int REFRESH_STYLE_MATERIAL_LAYOUT = 1;
	public static final int REFRESH_STYLE_PROGRESS_LABLE = 2;
	public static final int REFRESH_STYLE_BOOK_ANIM = 3;

	/**
	 * 创建下拉刷新动画view
	 */
	public static IRefreshProgressView createRefreshView(Context context, int type)
	{
		IRefreshProgressView view;
		// Unknown style values fall back to the same material image view as
		// REFRESH_STYLE_MATERIAL, so the result is never null.
		switch (type)
		{
			case REFRESH_STYLE_MATERIAL:
				view = new RefreshMaterialImageView(context);
				break;
			case REFRESH_STYLE_MATERIAL_LAYOUT:
				view = new RefreshMaterialLayout(context);
				break;
			case REFRESH_STYLE_PROGRESS_LABLE:
				view = new RefreshProgressLabelLayout(context);
				break;
			case REFRESH_STYLE_BOOK_ANIM:
				view = new RefreshBookAnimLayout(context);
				break;
			default:
				view = new RefreshMaterialImageView(context);
				break;
		}

		return view;
	}
}
