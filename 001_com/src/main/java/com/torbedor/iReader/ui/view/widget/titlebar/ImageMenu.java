/*
 * Image-based title-bar menu item that turns a drawable, horizontal paddings, margins and an
 * optional background resource into one ImageView. getMenuView builds that view lazily, on the
 * first call made while the context passed to setContextRef is still alive, and then returns the
 * cached view. ImageMenuBuilder gathers the same values through chainable setters, starting both
 * paddings at DEFAULT_PADDING converted by Util.dipToPixel, and build hands them to the
 * constructor. setContextRef has to be called before getMenuView; until then only the cached view,
 * which is null at first, is returned.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ImageMenu extends Menu<ImageView>
{
    public Drawable drawable;
    /**
     * Pixel padding for the ImageView, held in this class rather than in the base
     * mPaddingLeft/mPaddingRight, so hasPadding does not see it.
     */
    public int paddingLeft;

    public int paddingRight;

    /**
     * A value of 0 leaves the ImageView without a background.
     */
    public int backgroundResource;

    public ImageMenu(Drawable drawable,int marginLeft, int marginRight, int paddingLeft, int paddingRight,OnMenuItemListener onMenuItemListener,
                      int backgroundResource)
    {
        super(onMenuItemListener,marginLeft, marginRight);
        this.drawable = drawable;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.backgroundResource = backgroundResource;
    }

    @Override
    public ImageView getMenuView()
    {
    	// Without a context reference no view can be built, so the cached view, null on a fresh
    	// menu, comes back unchanged.
    	if (mContextRef == null) return mView;
    	Context context = mContextRef.get();
    	// Once the context has been collected the cached view is dropped and null is returned, so
    	// a view tied to that context is not handed out again.
    	if (context == null) {
            if (mView != null) {
                mView = null;
            }
            return mView;
		}
    	
    	if (mView != null) {
    		return mView;
		}
    	
    	mView = new ImageView(context);
        mView.setImageDrawable(drawable);
        // Only left and right padding are applied; top and bottom stay 0.
        mView.setPadding(paddingLeft, 0, paddingRight, 0);
        // The click is forwarded only when a listener was given, and it passes the ImageView
        // itself to onMenuItemClick.
        if (mOnMenuItemListener != null)
        {
        	mView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    mOnMenuItemListener.onMenuItemClick(v);
                }
            });
        }
        if (backgroundResource != 0)
        {
        	mView.setBackgroundResource(backgroundResource);
        }
        return mView;
    }

    public static class ImageMenuBuilder {
        public Drawable drawable;

        public int marginLeft;
        public int marginRight;
        public OnMenuItemListener menuItemListener;
        /**
         * Computed when the builder is created, so APP must already hold a context; paddingRight
         * copies this value because field initializers run in order.
         */
        public int paddingLeft = Util.dipToPixel(APP.getAppContext(),
                Menu.DEFAULT_PADDING);
        public int paddingRight = paddingLeft;
        public int backgroundResource;

        public ImageMenu build() {
            return new ImageMenu(drawable, marginLeft, marginRight, paddingLeft,
                    paddingRight, menuItemListener, backgroundResource);
        }

        public ImageMenuBuilder drawable(Drawable val) {
            drawable = val;
            return this;
        }

        public ImageMenuBuilder drawable(int resId) {
            // mutate gives this menu its own drawable state, so later changes to it, such as
            // tinting, do not reach other users of the same resource.
            drawable = APP.getResources().getDrawable(resId).mutate();
            return this;
        }

        public ImageMenuBuilder marginLeft(int val) {
            marginLeft = val;
            return this;
        }

        public ImageMenuBuilder marginRight(int val) {
            marginRight = val;
            return this;
        }

        public ImageMenuBuilder menuItemClick(OnMenuItemListener val) {
            menuItemListener = val;
            return this;
        }

        public ImageMenuBuilder paddingLeft(int val) {
            paddingLeft = val;
            return this;
        }

        public ImageMenuBuilder paddingRight(int val) {
            paddingRight = val;
            return this;
        }

        public ImageMenuBuilder setBackgroundResource(int resid) {
            backgroundResource = resid;
            return this;
        }
    }
}
