/*
 * An ImageView showing the like icon whose tint reflects the liked state and the reading night
 * mode. setLiked stores the flag and picks a color filter: the accent color (night variant in
 * night mode) when liked, and a night icon color or no filter when not. A like with isFormUser
 * true also plays a pulse: scale to 1.3 over 300 ms after a 22 ms delay, then back to 1 over 250
 * ms, the second animator started from the first one's end callback.
 */
package com.torbedor.iReader.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class LikeView extends ImageView {

	/**
	 * Set only by setLiked and reported by isLiked.
	 */
	public boolean liked;

	public LikeView(Context context) {
		super(context);
		initIcon(context);
	}

	public LikeView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initIcon(context);
	}

	public LikeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initIcon(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LikeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initIcon(context);
	}

	private void animateScaleUp() {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", 1f, 1.3f), PropertyValuesHolder.ofFloat("scaleY", 1f, 1.3f)).setDuration(300);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Chaining on the end callback makes the shrink start only after the grow
				// finishes.
				animateScaleDown();
			}
		});
		animator.setStartDelay(22);
		animator.start();
	}

	private void animateScaleDown() {
		// A new animator is built and started each time; no reference is kept.
		ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", 1.3f, 1f), PropertyValuesHolder.ofFloat("scaleY", 1.3f, 1f)).setDuration(250).start();
	}

	private void initIcon(Context context) {
		// Every constructor sets the same drawable; the liked state changes only its tint.
		setImageResource(R.drawable.icon_like);
	}


	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked, boolean isFormUser) {
		this.liked = liked;
		if (liked) {
			if (isFormUser) {
				if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
					setColorFilter(PluginRely.getColor(R.color.common_accent_primary_night));
				} else {
					setColorFilter(PluginRely.getColor(R.color.common_accent_primary));
				}
				animateScaleUp();
			} else {
				if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
					setColorFilter(PluginRely.getColor(R.color.common_accent_primary_night));
				} else {
					setColorFilter(PluginRely.getColor(R.color.common_accent_primary));
				}
			}
		} else {
			if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
				setColorFilter(PluginRely.getColor(R.color.nightReadIcon));
			} else {
				// In day mode an unliked icon is shown with its own colors.
				clearColorFilter();
			}
		}
	}
}
