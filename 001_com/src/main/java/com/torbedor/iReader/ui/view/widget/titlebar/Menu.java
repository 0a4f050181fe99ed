/*
 * Abstract base for title-bar menu items that holds the click listener, margins, paddings, a weak
 * context reference and a cached view of type T. Subclasses implement getMenuView to build and
 * cache that view from these fields once setContextRef has supplied a context, and layout code
 * reads the margins back through the getters. resetMenuRightMargin is a static helper that raises
 * the right margin of a view laid out with TitleBar.LayoutParams to at least DEFAULT_MARGIN after
 * conversion.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public abstract class Menu<T extends View>
{
    /**
     * In dp; the builders convert it with Util.dipToPixel.
     */
    public static final int DEFAULT_PADDING = 13;

    /**
     * View cache filled by getMenuView and reused on later calls.
     */
    public T                   mView;

    public OnMenuItemListener  mOnMenuItemListener;

    public int                 mPaddingTop;

    public int                 mPaddingLeft;

    public int                 mPaddingRight;

    public int                 mPaddingBottom;

    public int                 mBottomMargin;

    public int                 mLeftMargin;

    public int                 mRightMargin;

    public int                 mTopMargin;

    /**
     * In dp; converted before it is compared in resetMenuRightMargin.
     */
    public final static int    DEFAULT_MARGIN     = 3;

    /**
     * A weak reference keeps the menu from holding the context alive; once it is cleared, the
     * subclasses' getMenuView returns null.
     */
    public WeakReference<Context> mContextRef;

    public Menu()
    {
    }

    public Menu(OnMenuItemListener onMenuItemListener, int marginLeft, int marginRight)
    {
        // The short form sets the top and bottom margins to 0.
        this(onMenuItemListener,marginLeft, 0, marginRight, 0);
    }

    public Menu(OnMenuItemListener onMenuItemListener, int marginLeft, int marginTop,
                   int marginRight, int marginBottom)
    {
        mOnMenuItemListener = onMenuItemListener;
        mLeftMargin = marginLeft;
        mRightMargin = marginRight;
        mTopMargin = marginTop;
        mBottomMargin = marginBottom;
    }

    public int getBottomMargin()
    {
        return mBottomMargin;
    }

    public int getLeftMargin()
    {
        return mLeftMargin;
    }

    public int getRightMargin()
    {
        return mRightMargin;
    }

    public int getTopMargin()
    {
        return mTopMargin;
    }

    /**
     * Returns true only when all four sides are nonzero, so a single zero side makes it false.
     */
    public boolean hasPadding()
    {
        return mPaddingLeft != 0 && mPaddingTop != 0 && mPaddingRight != 0
                && mPaddingBottom != 0;
    }

    public void setContextRef(Context context)
    {
        mContextRef = new WeakReference<Context>(context);
    }

    public static void resetMenuRightMargin(View v){
        if(v==null){
            return;
        }
        Class<TitleBar.LayoutParams> clazz=TitleBar.LayoutParams.class;
        ViewGroup.LayoutParams layoutParams=v.getLayoutParams();
        // Only TitleBar.LayoutParams are changed, and the margin never shrinks: if dipToPixel
        // returns 6, a right margin of 0 becomes 6 while 10 stays 10. setLayoutParams reapplies
        // the params so the change takes effect.
        if(clazz.isInstance(layoutParams)){
            TitleBar.LayoutParams layoutParamscast=(TitleBar.LayoutParams)layoutParams;
            layoutParamscast.rightMargin=Math.max(layoutParamscast.rightMargin,Util.dipToPixel(APP.getAppContext(),DEFAULT_MARGIN));
            v.setLayoutParams(layoutParamscast);
        }
    }

    public abstract T getMenuView();

    public interface OnMenuItemListener
    {
        public void onMenuItemClick(View view);
    }

}
