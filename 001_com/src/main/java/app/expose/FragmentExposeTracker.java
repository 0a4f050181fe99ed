/*
 * Tracks item exposure for a fragment's expose view. For a RecyclerView, one RecyclerExposeTracker
 * is kept at key 0. For a ViewPager, one tracker is kept per page position and is created lazily
 * when that page is shown. Page selection pauses the old page's tracker and resumes or creates the
 * new one. The trackers share currentPosition, pageTrackers and scrollState, and all of them are
 * built on the main thread through posted runnables. startTracking must run first, because
 * pauseTracking and resumeTracking do nothing until it has built the tracker map. Detaching the
 * view unregisters observers, pauses the current tracker and empties the map.
 */
package app.expose;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FragmentExposeTracker {

    /**
     * Key in pageTrackers of the page now shown; pauseTracking and resumeTracking act only on this
     * entry.
     */
    public int currentPosition = 0;

    /**
     * Maps page position to its tracker, with at most one per position. trackCurrentPage returns
     * early when an entry exists, so clearing the map is the only way to rebuild a page's tracker.
     */
    public Map<Integer, RecyclerExposeTracker> pageTrackers;

    /**
     * Last ViewPager scroll state. Its initial 0 matches SCROLL_STATE_IDLE, so active page setup
     * is allowed until a scroll starts.
     */
    public int scrollState;

    /**
     * Keeps the pager's data set observer from being registered twice or unregistered when it was
     * never added.
     */
    public boolean observerRegistered = false;

    public WeakReference<BaseFragment> fragment;

    public WeakReference<View> exposeView;

    public FragmentExposeTracker(BaseFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    public ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            // Posted so the new adapter's pages are laid out before the visible page is searched.
            // The map is cleared so that every page gets a fresh tracker, starting inactive.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (exposeView == null) {
                        return;
                    }
                    pageTrackers.clear();
                    // If the view has been collected this passes null, which trackCurrentPage
                    // ignores.
                    onPageChanged((ViewPager) exposeView.get(), false);
                }
            });
        }
    };

    public DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (exposeView != null && exposeView.get() != null) {
                exposeView.get().post(new Runnable() {
                    @Override
                    public void run() {
                        // Builds an inactive tracker only for the current page, and only if that
                        // page has none yet.
                        onPageChanged((ViewPager) exposeView.get(), false);
                    }
                });
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    private void trackRecyclerView(RecyclerView recyclerView, boolean active) {
        // A lone RecyclerView always lives at key 0, so currentPosition is reset to match.
        currentPosition = 0;
        pageTrackers = new HashMap<>();

        RecyclerExposeTracker recyclerExposeTracker = new RecyclerExposeTracker();
        pageTrackers.put(currentPosition, recyclerExposeTracker);
        recyclerExposeTracker.startTracking(fragment.get(), recyclerView, active);
    }

    private void trackViewPager(ViewPager viewPager, boolean active) {
        pageTrackers = new HashMap<>();
        currentPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // The page being left is paused before currentPosition moves.
                if (pageTrackers.get(currentPosition) != null) {
                    pageTrackers.get(currentPosition).pauseTracking();
                }
                currentPosition = i;
                if (pageTrackers.get(i) == null) {
                    // A page seen for the first time gets a tracker. If the pager is still
                    // scrolling, this is deferred until the idle state below.
                    onPageChanged(viewPager, true);
                } else {
                    pageTrackers.get(i).resumeTracking();
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                scrollState = i;
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    // On idle, a page selected mid-scroll gets its tracker. Pages that already
                    // have one are skipped inside trackCurrentPage.
                    onPageChanged(viewPager, true);
                }
            }
        });
        viewPager.addOnAdapterChangeListener(adapterChangeListener);
        trackCurrentPage(viewPager, active);
    }

    /**
     * The active path is skipped while the pager is scrolling. The active path creates the tracker
     * active, the other path inactive.
     */
    private void onPageChanged(ViewPager viewPager, boolean active) {
        if (active) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        trackCurrentPage(viewPager, active);
                    }
                });
            }
        } else {
            trackCurrentPage(viewPager, false);
        }
    }

    private void trackCurrentPage(ViewPager viewPager, boolean active) {
        if (viewPager != null) {
            if (pageTrackers.get(viewPager.getCurrentItem()) != null) {
                return;
            }
            // Only a page whose view is a ViewGroup and contains a RecyclerView gets a tracker.
            // Otherwise nothing is stored and a later call tries again.
            View pageView = findVisiblePageView(viewPager);
            if (pageView instanceof ViewGroup) {
                RecyclerView recyclerView = findRecyclerView((ViewGroup) pageView);
                if (recyclerView != null) {
                    RecyclerExposeTracker recyclerExposeTracker = new RecyclerExposeTracker();
                    recyclerExposeTracker.startTracking(fragment.get(), recyclerView, active);
                    pageTrackers.put(viewPager.getCurrentItem(), recyclerExposeTracker);
                }
            }
        }

    }

    // 当前显示的页面即 left 与 ViewPager 滚动位置相同的子 View
    private View findVisiblePageView(ViewPager viewPager) {
        if (viewPager == null) {
            return null;
        }
        viewPager.getWidth();
        for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
            View child = viewPager.getChildAt(i);
            if (child.getLeft() == viewPager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Depth-first, in child order: returns the first RecyclerView found below viewGroup without
     * testing viewGroup itself.
     */
    private RecyclerView findRecyclerView(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RecyclerView) {
                return ((RecyclerView) child);
            } else if (child instanceof ViewGroup) {
                RecyclerView recyclerView = findRecyclerView((ViewGroup) child);
                if (recyclerView != null) {
                    return recyclerView;
                }
            }
        }
        return null;
    }

    public void pauseTracking() {
        if (pageTrackers == null) {
            return;
        }
        if (pageTrackers.get(currentPosition) != null) {
            pageTrackers.get(currentPosition).pauseTracking();
        }
    }

    public void resumeTracking() {
        if (pageTrackers == null) {
            return;
        }
        if (pageTrackers.get(currentPosition) != null) {
            pageTrackers.get(currentPosition).resumeTracking();
        }
    }

    public void startTracking(boolean isActive) {

        // Does nothing until the fragment is alive, attached to an activity and has an expose
        // view.
        if (fragment == null || fragment.get() == null || fragment.get().getActivity() == null || fragment.get().getExposeView() == null) {
            return;
        }
        // Calling again with the same view is ignored, so listeners are not added twice.
        if (exposeView != null && fragment.get().getExposeView() == exposeView.get()) {
            return;
        }
        exposeView = new WeakReference<>(fragment.get().getExposeView());
        // The data set observer is registered only from this callback, so it happens on an attach
        // that follows this call.
        exposeView.get().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {

                    if (exposeView == null || exposeView.get() == null) {
                        return;
                    }
                    if (!observerRegistered) {
                        observerRegistered = true;
                        if (exposeView.get() instanceof ViewPager) {
                            PagerAdapter adapter = ((ViewPager) exposeView.get()).getAdapter();
                            if (adapter != null) {
                                adapter.registerDataSetObserver(dataSetObserver);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (exposeView == null || exposeView.get() == null) {
                        return;
                    }

                    if (observerRegistered) {
                        observerRegistered = false;

                        if (exposeView.get() instanceof ViewPager) {
                            PagerAdapter adapter = ((ViewPager) exposeView.get()).getAdapter();
                            if (adapter != null) {
                                adapter.unregisterDataSetObserver(dataSetObserver);
                            }
                        }
                    }
                    // Nulling exposeView lets a later startTracking on the same view pass the
                    // check above and set tracking up again. It also makes the pending pager
                    // callbacks return early.
                    exposeView = null;
                    pauseTracking();
                    pageTrackers.clear();
                } catch (Exception e) {
                    LOG.e(e);
                }

            }
        });
        if (exposeView.get() instanceof RecyclerView) {
            trackRecyclerView((RecyclerView) exposeView.get(), isActive);
        } else if (exposeView.get() instanceof ViewPager) {
            trackViewPager((ViewPager) exposeView.get(), isActive);
        }
    }
}
