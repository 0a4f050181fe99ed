package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * The app's dialog window, built with newDialog(context)...create(). setRootView shows a view
 * as the whole dialog; setContent puts the view in a frame that carries the background, corner
 * radius and content height.
 */
public class ZYDialog extends Dialog {

    /**
     * Tag that marks the list whose item clicks go to the OnZYItemClickListener.
     */
    public static final String TAG_ZY_ITEM_CLICK = "ZYDialog.itemClick";

    public OnZYKeyListener mOnZYKeyListener;

    public ZYDialog(Context context, int theme) {
        super(context, theme);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    /**
     * Marks the list inside a dialog's view whose item clicks are reported through
     * setOnZYItemClickListener.
     */
    public static void setTagOnZYItemClick(View view) {
        view.setTag(TAG_ZY_ITEM_CLICK);
    }

    static AdapterView<?> findTaggedAdapterView(View view) {
        if (view instanceof AdapterView && TAG_ZY_ITEM_CLICK.equals(view.getTag())) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = findTaggedAdapterView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mOnZYKeyListener != null && mOnZYKeyListener.onKeyCallback(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mOnZYKeyListener != null && mOnZYKeyListener.onKeyCallback(this, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public static class Builder {
        public Context mContext;
        public int mTheme = 0;
        public int mGravity = Gravity.CENTER;
        public boolean mTransparent = false;
        public int mWindowFormat = Integer.MIN_VALUE;
        public View mContent;
        public View mRootView;
        public int mContentHeight = 0;
        public int mWindowWidth = Integer.MIN_VALUE;
        public int mBackgroundResId = 0;
        public float mRadius = 0;
        public boolean mCanceledOnTouchOutside = true;
        public boolean mCancelable = true;
        public float mDimAmount = -1;
        public int mAnimationId = 0;
        public boolean mUseAnimation = true;
        public int mOffsetX = 0;
        public int mOffsetY = 0;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public OnZYKeyListener mOnZYKeyListener;
        public OnZYItemClickListener mOnZYItemClickListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * With a transparent dialog no background is drawn behind the content.
         */
        public Builder setTransparent(boolean transparent) {
            mTransparent = transparent;
            return this;
        }

        public Builder setWindowFormat(int format) {
            mWindowFormat = format;
            return this;
        }

        public Builder setContent(View content) {
            mContent = content;
            return this;
        }

        public Builder setContentHeight(int height) {
            mContentHeight = height;
            return this;
        }

        public Builder setRootView(View rootView) {
            mRootView = rootView;
            return this;
        }

        public Builder setWindowWidth(int width) {
            mWindowWidth = width;
            return this;
        }

        public Builder setBackgroundResource(int resId) {
            mBackgroundResId = resId;
            return this;
        }

        public Builder setRadius(float radius) {
            mRadius = radius;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setDimAmount(float amount) {
            mDimAmount = amount;
            return this;
        }

        /**
         * A window animation style.
         */
        public Builder setAnimationId(int animationId) {
            mAnimationId = animationId;
            return this;
        }

        public Builder setUseAnimation(boolean useAnimation) {
            mUseAnimation = useAnimation;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            mOffsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            mOffsetY = offsetY;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setOnZYKeyCallbackListener(OnZYKeyListener listener) {
            mOnZYKeyListener = listener;
            return this;
        }

        public Builder setOnZYItemClickListener(OnZYItemClickListener listener) {
            mOnZYItemClickListener = listener;
            return this;
        }

        public ZYDialog create() {
            final ZYDialog dialog = new ZYDialog(mContext, mTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view;
            if (mRootView != null) {
                view = mRootView;
                detach(view);
            } else {
                FrameLayout frame = new FrameLayout(mContext);
                if (mBackgroundResId != 0) {
                    frame.setBackgroundResource(mBackgroundResId);
                } else if (!mTransparent) {
                    frame.setBackgroundColor(Color.WHITE);
                }
                if (mRadius > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final float radius = mRadius;
                    frame.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View v, Outline outline) {
                            outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                        }
                    });
                    frame.setClipToOutline(true);
                }
                if (mContent != null) {
                    detach(mContent);
                    frame.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            mContentHeight > 0 ? mContentHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view = frame;
            }
            dialog.setContentView(view);

            if (mOnZYItemClickListener != null) {
                AdapterView<?> list = findTaggedAdapterView(view);
                if (list == null && mContent instanceof AdapterView) {
                    list = (AdapterView<?>) mContent;
                }
                if (list != null) {
                    final OnZYItemClickListener itemClickListener = mOnZYItemClickListener;
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                            itemClickListener.onItemClick(dialog, parent, itemView, position, id);
                        }
                    });
                }
            }
            dialog.mOnZYKeyListener = mOnZYKeyListener;
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                if (mWindowFormat != Integer.MIN_VALUE) {
                    window.setFormat(mWindowFormat);
                }
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.gravity = mGravity;
                int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (mWindowWidth != Integer.MIN_VALUE) {
                    attrs.width = mWindowWidth;
                } else {
                    // Panels docked to the top or bottom edge span the screen width.
                    attrs.width = vertical == Gravity.BOTTOM || vertical == Gravity.TOP
                            ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                attrs.x = mOffsetX;
                attrs.y = mOffsetY;
                if (mDimAmount >= 0) {
                    attrs.dimAmount = mDimAmount;
                }
                if (!mUseAnimation) {
                    attrs.windowAnimations = 0;
                } else if (mAnimationId != 0) {
                    attrs.windowAnimations = mAnimationId;
                }
                window.setAttributes(attrs);
                if (vertical == Gravity.BOTTOM || vertical == Gravity.TOP || mWindowWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // The window's own insets would keep a full-width panel off the screen edges.
                    window.getDecorView().setPadding(0, 0, 0, 0);
                }
            }
            return dialog;
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
