/*
 * Reports an "expose" event for each item whose view holder comes into view in a RecyclerView laid
 * out by a LinearLayoutManager, but only while tracking is active. A scan runs on start, on
 * resume, when scrolling settles to idle, and, posted, after any adapter change. exposedIds holds
 * the ids seen on the previous scan. An item stays unreported while it remains visible and is
 * reported again after leaving view and coming back. Pausing clears that set, so a resume reports
 * everything visible again.
 */
package app.expose;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.Platform.Collection.expose.ExposeInfo;
import com.torbedor.iReader.Platform.Collection.expose.IExposeInfoProvider;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import event.EventTracker;

public class RecyclerExposeTracker {

    public WeakReference<RecyclerView> recyclerView;

    /**
     * Ids visible at the last scan; replaced wholesale after each scan.
     */
    public Set<String> exposedIds = new HashSet<>();

    public boolean observerRegistered = false;

    /**
     * While false, reportExposure returns at once; set by startTracking, pauseTracking and
     * resumeTracking.
     */
    public boolean active = false;

    public WeakReference<BaseFragment> fragment;


    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            postReport();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            postReport();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            postReport();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            postReport();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            postReport();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            postReport();
        }
    };

    private void sendExposeEvent(ExposeInfo exposeInfo) {
        if (exposeInfo != null && fragment != null && fragment.get() != null) {
            EventInfo eventInfo = new EventInfo();
            // The page comes from the live fragment; the other fields come from exposeInfo, and
            // report_type is always "expose".
            eventInfo.page = fragment.get().getEventPageUrl();
            eventInfo.res_type = exposeInfo.resType;
            eventInfo.res_name = exposeInfo.resName;
            eventInfo.report_type = "expose";
            eventInfo.res_id = exposeInfo.resId;
            eventInfo.res_pos = exposeInfo.resPosition;

            try {
                // A failure while copying extra info is logged, and the event is still reported
                // without the remaining entries.
                if (exposeInfo.extInfo != null && exposeInfo.extInfo.size() > 0) {
                    for (Map.Entry<String, String> stringStringEntry : exposeInfo.extInfo.entrySet()) {
                        eventInfo.addExtInfo(stringStringEntry.getKey(), stringStringEntry.getValue());
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            }
            EventTracker.report(eventInfo);
        }
    }

    private void reportExposure() {
        if (recyclerView == null || recyclerView.get() == null || fragment == null || fragment.get() == null || !active) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.get().getLayoutManager();
        // Other layout managers are not scanned, and exposedIds is left unchanged for them.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int first = linearLayoutManager.findFirstVisibleItemPosition();
            int last = linearLayoutManager.findLastVisibleItemPosition();
            Set<String> currentExposedIds = new HashSet<>();

            for (int position = first; position <= last; ++position) {
                RecyclerView.ViewHolder holder = recyclerView.get().findViewHolderForLayoutPosition(position);
                if (holder instanceof IExposeInfoProvider) {
                    ExposeInfo exposeInfo = ((IExposeInfoProvider) holder).exposeInfo();
                    if (exposeInfo == null || TextUtils.isEmpty(exposeInfo.id)) {
                        continue;
                    }
                    // Several holders with the same id in one scan yield one event.
                    if (currentExposedIds.contains(exposeInfo.id)) {
                        continue;
                    }
                    currentExposedIds.add(exposeInfo.id);
                    // 上次已曝光过的条目不再重复上报
                    if (exposedIds.contains(exposeInfo.id)) {
                        continue;
                    }
                    sendExposeEvent(exposeInfo);
                    // Attached entries are reached only when their parent is sent in this scan,
                    // and they are deduplicated the same way by their own ids.
                    if(exposeInfo.attachExposeInfo!=null&&exposeInfo.attachExposeInfo.size()>0){
                        for (ExposeInfo attachedInfo:exposeInfo.attachExposeInfo){
                            if(currentExposedIds.contains(attachedInfo.id)){
                                continue;
                            }
                            currentExposedIds.add(attachedInfo.id);
                            if(exposedIds.contains(attachedInfo.id)){
                                continue;
                            }
                            sendExposeEvent(attachedInfo);
                        }
                    }
                }
            }
            exposedIds = currentExposedIds;
        }
    }

    private void postReport() {
        if (recyclerView == null || recyclerView.get() == null) {
            return;
        }
        // Defers the scan to the view's message queue instead of running it inside the adapter
        // notification.
        recyclerView.get().post(new Runnable() {
            @Override
            public void run() {
                reportExposure();
            }
        });
    }

    public void startTracking(BaseFragment fragment, RecyclerView view, boolean isActive) {
        if (fragment == null || view == null) {
            return;
        }
        this.active = isActive;
        this.fragment = new WeakReference<>(fragment);
        this.recyclerView = new WeakReference<>(view);
        // Registers adapterObserver with the adapter present at attach time and removes it on
        // detach; observerRegistered keeps each step from repeating.
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    if (recyclerView == null || recyclerView.get() == null) {
                        return;
                    }
                    if (!observerRegistered) {
                        observerRegistered = true;
                        if (recyclerView.get().getAdapter() != null) {
                            recyclerView.get().getAdapter().registerAdapterDataObserver(adapterObserver);
                        }

                    }
                } catch (Exception e) {
                    LOG.e(e);
                }

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (recyclerView == null || recyclerView.get() == null) {
                        return;
                    }
                    if (observerRegistered) {
                        observerRegistered = false;
                        if (recyclerView.get().getAdapter() != null) {
                            recyclerView.get().getAdapter().unregisterAdapterDataObserver(adapterObserver);
                        }

                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        };
        this.recyclerView.get().addOnAttachStateChangeListener(attachListener);
        // The callback fires only on later attaches, so a view that is already attached is handled
        // here directly.
        if (view.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(view);
        }
        this.recyclerView.get().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportExposure();
                }
            }
        });
        reportExposure();
    }

    public void pauseTracking() {
        active = false;
        // Clearing the set means resumeTracking reports every visible item again.
        exposedIds.clear();
    }

    public void resumeTracking() {
        active = true;
        reportExposure();
    }

}
