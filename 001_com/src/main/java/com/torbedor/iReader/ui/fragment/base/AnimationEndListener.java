/*
 * Waits for a view's exit Animation to end, then posts a RemoveViewTask on the application's main
 * handler 80 ms later to take that view out of its FragmentViewContainer.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.view.View;
import android.view.animation.Animation;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * 关闭动画结束后延迟移除对应的View
 */
public class AnimationEndListener implements Animation.AnimationListener {
  /**
   * Both fields are read by RemoveViewTask when it runs.
   */
  public final FragmentViewContainer container;
  public final View view;

  public AnimationEndListener(FragmentViewContainer _c, View _v) {
      container = _c;
      view = _v;
  }

  @Override
  public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        IreaderApplication.getInstance().getMainHandler().postDelayed(new RemoveViewTask(this), 80);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
