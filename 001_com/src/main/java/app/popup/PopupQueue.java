/*
 * Shows at most one popup at a time from a shared pending list. enqueue adds a popup once and
 * shows it immediately if nothing is current and canShow passes. showNext and ensureShowing later
 * pick the popup with the lowest priority number. A popup stays in pending while it is shown and
 * leaves only through dismissPopup or a failed canShow.
 */
package app.popup;

import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.main.MainTabs;

import app.promo.PhoneTimeTip;

import guide.GuidePopManager;

import popup.Popup;

public class PopupQueue {

    public static PopupQueue instance = new PopupQueue();

    public List<Popup> pending = new ArrayList<>();
    public Popup current;

    public static PopupQueue getInstance() {
        return instance;
    }

    public boolean hasPending() {
        return pending.size() != 0;
    }

    public boolean hasCurrent() {
        return current != null;
    }

    public void dismissPopup(Popup popup) {
        if (popup == null) {
            return;
        }

        if (pending.contains(popup)) {
            pending.remove(popup);
        }

        popup.dismiss();
        // current is cleared whichever popup is passed, so dismissing a pending popup also frees
        // the slot.
        current = null;
    }

    public void enqueue(Popup popup) {
        if (popup == null) {
            return;
        }

        if (!pending.contains(popup)) {
            pending.add(popup);
        }

        if (current == null) {
            if (canShow(popup)) {
                showPopup(popup);
            }
        }
    }

    /**
     * Requires a live fragment, no global or phone-time dialog showing, the shelf tab selected
     * with MainTabFragment on top of the cover stack, and a guide count of zero, then the popup's
     * own check. A collected fragment also removes the popup from pending.
     */
    private boolean canShow(Popup popup) {
        BaseFragment fragment = popup.getFragment();

        if (fragment == null) {
            if (pending.contains(popup)) {
                pending.remove(popup);
            }
            return false;
        }

        if (GlobalFieldRely.isShowingGlobalDialog || PhoneTimeTip.dialogShowing) {
            return false;
        }

        if (!MainTabs.isShelfTab()) {
            return false;
        }

        if(!(fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)){
            return false;
        }

        if (GuidePopManager.guideCount != 0) {
            return false;
        }

        return popup.canShowNow();
    }

    public void showNext() {
        if (pending.size() == 0) {
            return;
        }

        Popup next = pickHighestPriority();

        // A picked popup that cannot show is dropped from pending rather than retried.
        if (next != null && canShow(next)) {
            next.show();
            current = next;
        } else {
            if (next != null) {
                pending.remove(next);
            }
        }
    }

    public void showPopup(Popup popup) {
        if (popup == null) {
            current = null;
            return;
        }

        popup.show();
        current = popup;
    }

    private Popup pickHighestPriority() {
        Popup highest = null;

        for (Popup popup : pending) {
            // The comparison is strict, so lower numbers win and ties keep the earlier-enqueued
            // popup. Example: priorities 3, 1, 1 pick the first popup with priority 1.
            if (highest == null || popup.getPriority() < highest.getPriority()) {
                highest = popup;
            }
        }

        return highest;
    }

    public void ensureShowing() {
        if (current == null) {
            showNext();
        } else if (!current.isShowing()) {
            // A current popup that is no longer visible is shown again without rechecking canShow.
            showPopup(current);
        }
    }
}
