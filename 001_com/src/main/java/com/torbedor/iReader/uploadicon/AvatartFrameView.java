/*
 * Shows a circular avatar with a frame bitmap drawn over it, with the avatar shrunk inward to
 * leave room. The inset is derived from the view width once it is known, either in onLayout or on
 * first demand, and both the image and border rectangles are recomputed from it. The frame starts
 * as a bundled default and can be replaced by a remote frame, either from a URL or from the frame
 * AvatarManager reports. Remote frames are loaded through VolleyLoader under a cache key kept in
 * the view's tag, so a late response for an older URL is ignored.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import avatar.AvatarFrame;
import avatar.AvatarManager;

import app.util.BitmapUtil;

/*
 * 头像角标
 */
public class AvatartFrameView extends CircleImageView
{
    public static final float DEFAULT_FRAME_INSET = 16f;
    public static final float DEFAULT_FRAME_SIZE = 106f;
    
    /**
     * Drawn last in onDraw, stretched over frameRect; null means only the avatar is drawn.
     */
    public Bitmap mFrameBitmap;
    public Rect frameRect;
    public Paint mPaint;
    /**
     * Gap between the view edge and the avatar on each side; 0 means it has not been computed yet.
     */
    public float frameInset;
    
    /**
     * When true, each setup() replaces the frame with the one from AvatarManager.
     */
    public boolean useSelfFrame = true;
    
    public boolean borderInitialized;
    public AvatartFrameView(Context context)
    {
        super(context);
    }

    @Override
    public void init()
    {
        super.init();
        // The default frame is set here, so a frame shows before any remote frame arrives.
        loadDefaultFrame();
        frameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    
    public AvatartFrameView(Context context, boolean useSelfFrame)
    {
        super(context);
        this.useSelfFrame = useSelfFrame;
    }
    public AvatartFrameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AvatartFrameView, 0, 0);
        // Reads the first attribute of the AvatartFrameView styleable, defaulting to true when it
        // is absent.
        useSelfFrame = a.getBoolean(0, true);
        a.recycle();
    }
 
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The frame is drawn after the base image so it sits on top.
        drawFrame(canvas);        
    }

    public void drawFrame(Canvas canvas)
    {
        if (mFrameBitmap != null)
        {
            canvas.drawBitmap(mFrameBitmap, null, frameRect, mPaint);
        }
    }
    
    @Override
    public boolean shouldDrawBorder()
    {
        // Turns off border drawing in the base view; the frame bitmap takes its place.
        return false;
    }
    
    private void ensureFrameInset()
    {
        if (frameInset == 0f)
        { // 尚未初始化
            // Forcing covers calls made before onLayout has set the inset; callers check for a
            // non-zero width first, so the result is not zero.
            initBorder(true);
            
        }
    }
    
    @Override
    public void generateBorderRect()
    {
        if(!hasWidth()) {
            return;
        }
        ensureFrameInset();
        // Both rectangles lose the inset on every side. For example, a width of 212 gives an inset
        // of 16, a 180x180 border rect, a border radius of (180 - 4) / 2 = 88 and a drawable
        // radius of 90.
        float size = frameInset * 2;
        mBorderRect.set(0, 0, getWidth() - size, getHeight() - size);
        mBorderRadius = Math.min(
                (mBorderRect.height() - mBorderWidth) / 2.0f,
                (mBorderRect.width() - mBorderWidth) / 2.0f);

        mDrawableRect.set(0, 0, getWidth() - size, getHeight() - size);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);

    }
    @Override
    public void generateImageRect()
    {
        if(!hasWidth()) {
            return;
        }
        ensureFrameInset();
        // With a width of 212 and an inset of 16, this is (16, 16, 196, 196), centring the avatar
        // inside the frame.
        mRect.set(frameInset, frameInset, getWidth() - frameInset , getHeight() -frameInset);
    }
    
    private void initBorder(boolean force) {
        if((!borderInitialized && hasWidth()) || force) {
            // The inset is 16/106 of half the width. A 212-pixel view gives 106 * 16 / 106 = 16,
            // and the border width is a quarter of that, 4.
            frameInset = getWidth() / 2f * (DEFAULT_FRAME_INSET / DEFAULT_FRAME_SIZE);
            mBorderWidth = frameInset / 4f;
            mBorderColor = Color.WHITE;
            setBorderPaint();
            borderInitialized = true;
        }
    }
    
    private boolean hasWidth() {
        return getWidth() != 0;
    }

    @Override 
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout but does the work only once, the first time a width is known; later
        // size changes keep the first inset.
        initBorder(false);
    }
    
    private void loadDefaultFrame()
    {
       mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
       postInvalidate();
    }
    
    private void updateFrameRect()
    {
        if(!hasWidth()) {
            return;
        }
        // The frame covers the whole view, unlike the avatar, which is inset.
        frameRect.set(0, 0, getWidth(), getHeight());
        if(useSelfFrame) {
            setSelfFrame();
        }
    }
    @Override
	public void setup(Bitmap bitmap) {
		// Runs whenever a new avatar bitmap is set, so the frame is refreshed with it.
		super.setup(bitmap);
		updateFrameRect();
	}
    
    public void setFrame(String url)
    {
    	// The default frame shows until the download finishes or fails.
    	loadDefaultFrame();
    	// The same key formula is used in setSelfFrame, so a frame downloaded here is found there
    	// without a network request.
    	final String cacheKey = PATH.getCacheDir()+MD5.getMD5(url+ APP.getPackageName().hashCode());
    	// The tag holds the key of the newest request; both callbacks compare against it so an
    	// older request cannot overwrite a newer frame.
    	setTag(R.id.bitmap_str_key, cacheKey);
    	VolleyLoader.getInstance().get(url, cacheKey , new ImageListener() {
			
			@Override
			public void onErrorResponse(ErrorVolley error) {
				if(cacheKey.equals(getTag(R.id.bitmap_str_key))) {
					callLoadDefaultFrame(AvatartFrameView.this);
				}
			}
			
			@Override
			public void onResponse(ImageContainer container, boolean isImmediate) {
				// Recycled or null bitmaps are dropped, and so is a response whose key no longer
				// matches the tag.
				if(!BitmapUtil.isRecycledOrNull(container.mBitmap) && container.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
				    mFrameBitmap = container.mBitmap;
					postInvalidate();
				}
			}
		});
    }
    
    public void setSelfFrame() {
        AvatarFrame item = AvatarManager.getInstance().getAvatarFrame();
        // A missing or invalid frame falls back to the bundled default.
        if(item != null && item.isValid()) {
            String cacheKey = PATH.getCacheDir()+MD5.getMD5(item.url+ APP.getPackageName().hashCode());
            // Looks in the loader's cache first; on a miss the frame is downloaded through
            // setFrame.
            Bitmap bm = VolleyLoader.getInstance().get(getContext(), cacheKey);
            if(bm!=null) {
                mFrameBitmap =bm;
                setTag(R.id.bitmap_str_key, cacheKey);
                postInvalidate();
            } else {
                setFrame(item.url);
            }
        } else {
            loadDefaultFrame();
        }
    }
    
    public static void callLoadDefaultFrame(final AvatartFrameView avatartFrameView)
    {
    	avatartFrameView.loadDefaultFrame();
    }
 
}
