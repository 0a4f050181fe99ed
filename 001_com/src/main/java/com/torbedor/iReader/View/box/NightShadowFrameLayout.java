/*
 * Draws a black mask over its children in night mode with the same fade and invalidation handling
 * as NightReadFrameLayout, but stronger, reading the mEnableNight field directly and reading no
 * attributes. It registers no theme listener, so a mode change shows up on its next redraw. Each
 * draw also compares the mode with the last one seen and asks SystemBarUtil to recolor the
 * navigation bar when it differs.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.View.box.listener.NightAnimationInterface;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;

import hg.NoteUtils;

public class NightShadowFrameLayout extends FrameLayout implements NoteUtils,
		NightAnimationInterface {

	public Paint maskPaint;
	public float dimAlpha;

	public boolean fadeIn = true;
	public boolean nightAnimating = false;
	public int nightAnimCount;
	public Boolean lastNightMode = null;

	public boolean animating = false;

	public NightShadowFrameLayout(Context context) {
		super(context);
		initMask();
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMask();
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initMask();
	}

	private void initMask() {

		lastNightMode = null;
		mSwitchOn = true;

		maskPaint = new Paint();
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(Color.argb(Math.round(153f), 0, 0, 0));
		dimAlpha = 1.0f;
		fadeIn = true;
		nightAnimating = false;

	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (mSwitchOn) {
			if (nightAnimating
					|| ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {

				float alpha = 0;
				if (nightAnimating) {
					alpha = dimAlpha;
				} else {
					if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
						alpha = 1;
					}
				}

				// At full night this gives round(255 × 0.6) = 153.
				int value = Math.round(255 * alpha * 0.6f);
				int color = Color.argb(value, 0, 0, 0);

				maskPaint.setColor(color);

				canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);

			}
		}

		// lastNightMode starts null, so the first draw always adjusts the navigation bar; later
		// draws do so only after the mode flips.
		if (lastNightMode == null
				|| lastNightMode.booleanValue() != ConfigMgr.getInstance()
						.getGeneralConfig().mEnableNight) {
			SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
			lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		}
	}

	/**
	 * Returning null while animating stops the invalidation walk, so ancestors are not redrawn
	 * until onAnimating(false) posts new invalidations.
	 */
	@Override
	public ViewParent invalidateChildInParent(final int[] location,
			final Rect dirty) {
		// while animating, do not pass the invalidation up
		if (animating) {
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	public boolean mSwitchOn;

	/**
	 * Only gates the mask, not the navigation bar update; no redraw is posted.
	 */
	public void setSwitch(boolean on) {
		mSwitchOn = on;
	}

	@Override
	public void onAnimating(boolean isAnim) {
		animating = isAnim;
		if (!isAnim) {
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void startNightAnim(boolean fadeIn) {
		// Each call supersedes earlier ones: older animators still run, but their update and end
		// callbacks see a different id and do nothing.
		this.nightAnimCount++;
		final int animationId = nightAnimCount;
		this.nightAnimating = true;
		this.fadeIn = fadeIn;
		clearAnimation();
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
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
				// dimAlpha rises from 0 to 1 on a fade-in and falls from 1 to 0 on a fade-out.
				if (NightShadowFrameLayout.this.fadeIn) {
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
