/*
 * Posted after an exit animation, it allows removals on the container again and then removes the
 * animated view through removeViewInLayout.
 */
package com.torbedor.iReader.ui.fragment.base;

public class RemoveViewTask implements Runnable {
  public final AnimationEndListener listener;

  public RemoveViewTask(AnimationEndListener _l) {
      listener = _l;
  }

  @Override
  public void run() {
    listener.container.canRemoveView = true;
    listener.container.removeViewInLayout(listener.view);
    }
}
