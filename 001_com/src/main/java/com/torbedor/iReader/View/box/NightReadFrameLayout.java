/*
 * Draws a translucent black mask over its children while reading night mode is on, and can fade
 * that mask in or out over 200 ms through startNightAnim. dispatchDraw takes the mask alpha from
 * dimAlpha while an animation runs and from ConfigMgr otherwise, then may add ReadCoverHelper's
 * mask color when brightness does not follow the system. While onAnimating(true) is in effect,
 * child invalidations stop here and a redraw is posted once it ends. Attributes decide whether it
 * registers with ThemeManager2, whose callback just invalidates.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.listener.NightAnimationInterface;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import app.reader.ReadCoverHelper;

import hg.NoteUtils;

import theme.ThemeManager2;

/**
 * FrameLayout that draws a night-mode mask over its children.
 */
public class NightReadFrameLayout extends FrameLayout implements NoteUtils,
		NightAnimationInterface, OnThemeChangedListener {

	public Paint maskPaint;
	/**
	 * Mask strength from 0 to 1, used only while a night animation runs.
	 */
	public float dimAlpha;

	public boolean fadeIn = true;
	public boolean nightAnimating = false;
	public boolean registerNight = false;
	public boolean registerOnTheme = false;

    /**
     * Generation counter: each startNightAnim bumps it so callbacks of superseded animators can
     * tell they are stale.
     */
    public int nightAnimCount;

	public Boolean lastNightMode = null;

	public boolean animating = false;

	public NightReadFrameLayout(Context context) {
		this(context, null);
	}

	public NightReadFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NightReadFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		this.readAttrs(context, attrs);
		lastNightMode = null;
		mSwitchOn = true;

		maskPaint = new Paint();
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(Color.argb(Math.round(153f), 0, 0, 0));
		dimAlpha = 1.0f;
		fadeIn = true;
		nightAnimating = false;
		// Registration needs nvNeedStore; nvRegisterOnTheme then chooses a theme listener over a
		// store listener.
		if (registerOnTheme) {
			if (registerNight) {
				ThemeManager2.getInstance().addThemeListener(this);
			} else {
				ThemeManager2.getInstance().addStoreListener(this);
			}
		}

	}

	private void readAttrs(Context context, AttributeSet attrs) {

		// A view built in code has no attributes, so all three flags stay false and no listener is
		// registered.
		if (context == null || attrs == null) {
			return;
		}
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.NightView, 0, 0);
		registerNight = typedArray.getBoolean(R.styleable.NightView_nvRegisterOnTheme, false);
		registerOnTheme = typedArray.getBoolean(R.styleable.NightView_nvNeedStore, false);
		brightBg = typedArray.getBoolean(R.styleable.NightView_nvBrightBackground, false);
		typedArray.recycle();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSwitchOn) {
			if (nightAnimating
					|| ConfigMgr.getInstance().getGeneralConfig()
							.isReadNightMode()) {

				float alpha = 0;
				if (nightAnimating) {
					alpha = dimAlpha;
				} else {
					if (ConfigMgr.getInstance().getGeneralConfig()
							.isReadNightMode()) {
						alpha = 1;
					}
				}

				// At full night alpha is 1 and the mask alpha is round(255 × 0.45) = 115; halfway
				// through a fade, 0.5 gives 57.
				int value = Math.round(alpha * 255f * 0.45f);
				int color = Color.argb(value, 0, 0, 0);

				maskPaint.setColor(color);
				canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
			}
		}

		// Drawn after the night mask, so it covers both the children and the mask.
		if (brightBg
				&& !ConfigMgr.getInstance().getReadConfig().isEnableBrightnessFollowSys()) {
			canvas.drawColor(ReadCoverHelper.getMaskColor());
		}
	}

	/**
	 * Returning null ends ViewGroup's walk up the parent chain, so ancestors are not redrawn for
	 * child changes during the animation.
	 */
	@Override
	public ViewParent invalidateChildInParent(final int[] location,
			final Rect dirty) {
		// while animating, do not pass the invalidation up
		return animating ? null : super.invalidateChildInParent(location, dirty);
	}

	public boolean mSwitchOn;

	public boolean brightBg;

	public void needBrightBg(boolean changeTo) {
		if (brightBg != changeTo) {
			brightBg = changeTo;
			invalidate();
		}
	}

	/**
	 * Takes effect on the next draw; no invalidation is posted.
	 */
	public void setSwitch(boolean on) {
		mSwitchOn = on;
	}

	@Override
	public void onAnimating(boolean isAnim) {
		animating = isAnim;
		// Child invalidations were swallowed while animating, so the first child and this layout
		// are redrawn on the next frame.
		if (!isAnim) {
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void onThemeChanged(boolean skin) {
		invalidate();
	}

	@Override
	public void startNightAnim(boolean fadeIn) {
		this.nightAnimCount++;
		final int animationId = nightAnimCount;
		this.nightAnimating = true;
		this.fadeIn = fadeIn;
		// clearAnimation only stops a view Animation, not earlier ValueAnimators, which keep
		// running; the id checks below turn their callbacks into no-ops.
		clearAnimation();
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the newest animator clears the flag. Example: a fade-in starts as id 1 and
				// a fade-out 100 ms later as id 2; id 1 ends at 200 ms and changes nothing, id 2
				// ends at 300 ms and returns drawing to the config.
				if (animationId == nightAnimCount) {
					nightAnimating = false;
				}
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (animationId != nightAnimCount) {
					return;
				}
				if (NightReadFrameLayout.this.fadeIn) {
					dimAlpha = (float) animation.getAnimatedValue();

				} else {
					dimAlpha = 1 - (float) animation.getAnimatedValue();

				}
				postInvalidate();
			}
		});
		animator.start();
	}
}
