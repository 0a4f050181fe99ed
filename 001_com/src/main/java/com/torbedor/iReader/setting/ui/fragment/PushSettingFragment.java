/*
 * Shows notification settings in one of two forms. The first is a fixed pre-layout with a system
 * push row and a calendar row. The second is a RecyclerView driven by PushSettingAdapter, used
 * once a JSON result with an enabled push section arrives in showPushList. Whether preLayout is
 * VISIBLE decides which form is live, and toggleCalendarPush and updateSwitchState write to the
 * pre-layout rows or to the adapter accordingly. Loads go through requestPushSettings to
 * PushSettingPresenter. handleMessage applies the calendar toggle or shows a failure toast for two
 * message codes.
 */
package com.torbedor.iReader.setting.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.model.SettingHelper;
import com.torbedor.iReader.setting.ui.adapter.PushSettingAdapter;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import settings.presenter.PushSettingPresenter;

import org.json.JSONObject;

public class PushSettingFragment extends BaseFragment<PushSettingPresenter> {
    public View preLayout;
    public SettingItemView systemPushView;
    public SettingItemView calendarPushView;
    public View retryView;
    public RecyclerView recyclerView;

    public PushSettingAdapter pushAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_push, container, false);
        initViews(view);
        return view;
    }

    /**
     * Flips the stored calendar setting relative to SettingHelper's value, not the switch's
     * visible state. It then mirrors the new value onto whichever form is showing; with the list
     * form and no adapter, only the config changes.
     */
    private void toggleCalendarPush() {
        boolean target = !SettingHelper.getSwitchPushCalendar();
        ConfigMgr.getInstance().getGeneralConfig().changePushCalendar(target);
        if (preLayout.getVisibility() == View.VISIBLE) {
            calendarPushView.setSwitchChecked(target);
        } else {
            if (pushAdapter != null) {
                pushAdapter.setCalendarSwitchOn(target);
            }
        }
    }

    private void requestPushSettings() {
        // The retry row is hidden while a load runs. INVISIBLE keeps its space in the layout.
        retryView.setVisibility(View.INVISIBLE);
        mPresenter.loadPushSettings();
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == systemPushView) {
                // The system row is refreshed only when clickSwitchPush returns true. onResume
                // refreshes it as well.
                if (SettingHelper.clickSwitchPush()) {
                    updateSwitchState();
                }
            } else if (v == calendarPushView) {
                // The tag holds the Boolean last written by updateSwitchState and is null before
                // that method writes it; the null is passed on unchanged. The visible calendar
                // switch is not flipped here.
                Boolean isPush = (Boolean) systemPushView.getTag();
                SettingHelper.clickPushCalendar(isPush, !calendarPushView.isSwitchOn());
            } else if (v == retryView) {
                requestPushSettings();
            }
        }
    };

    private void initViews(View rootView) {
        preLayout = rootView.findViewById(R.id.setting_push_pre_layout);
        systemPushView = rootView.findViewById(R.id.setting_push_system);
        calendarPushView = rootView.findViewById(R.id.setting_push_calendar);
        retryView = rootView.findViewById(R.id.setting_push_retry);
        recyclerView = rootView.findViewById(R.id.setting_push_recyclerview);

        systemPushView.setOnClickListener(clickListener);
        calendarPushView.setOnClickListener(clickListener);
        retryView.setOnClickListener(clickListener);

        // The switch state is filled in before the request, so the pre-layout shows current values
        // while the list loads.
        updateSwitchState();
        requestPushSettings();
    }

    private void updateSwitchState() {
        boolean target = SettingHelper.getSwitchPush();
        if (preLayout.getVisibility() == View.VISIBLE) {
            // The tag caches the last value applied. For example, if the tag is true and
            // getSwitchPush returns true, the method returns at once. A first call with no tag
            // always writes the description and the calendar switch.
            if ((systemPushView.getTag() instanceof Boolean) && ((Boolean) systemPushView.getTag()) == target) {
                return;
            }
            systemPushView.setTag(target);
            systemPushView.setRightDesc(SettingHelper.getSwitchPushDesc(target));
            // The calendar switch shows on only when system push is also on. System push false
            // forces it off whatever the calendar setting is.
            calendarPushView.setSwitchChecked(target && SettingHelper.getSwitchPushCalendar());
        } else {
            if (pushAdapter != null) {
                pushAdapter.updatePushEnabled(target);
            }
        }
    }

    public void showRetry() {
        retryView.setVisibility(View.VISIBLE);
    }

    public void showPushList(JSONObject root) {
        Context context = getContext();
        // Each load builds a new adapter that replaces any earlier one. Its non-null presence is
        // what the other methods check before using it.
        pushAdapter = new PushSettingAdapter(context, root);
        // When the push section is disabled, the pre-layout stays and the retry row becomes GONE,
        // not just INVISIBLE as in requestPushSettings.
        if (pushAdapter.isPushSectionEnabled()) {
            preLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(pushAdapter);
            // Called only after the RecyclerView is visible, because getExposeView returns the
            // RecyclerView only in that state.
            onExposeViewReady();
        } else {
            retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 920031:
                toggleCalendarPush();
                handled = true;
                break;
            case 920032:
                APP.showToast(R.string.tips_setting_fail);
                handled = true;
                break;
            default:
                break;
        }
        // Codes handled here return true without calling the base class. All other codes are
        // passed on to super.
        return handled || super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 28672 with RESULT_OK triggers a reload. Any other result is ignored.
        if (requestCode == 28672
                && resultCode == Activity.RESULT_OK) {
            requestPushSettings();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new PushSettingPresenter(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the system push state on return, since its value is read from SettingHelper
        // each time.
        updateSwitchState();
    }

    @Override
    public String getEventPageName() {
        return APP.getString(R.string.push_setting_page_name);
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.setting_message_notifacation);
    }

    @Override
    public View getExposeView() {
        // Returns null while the list form is not showing, including before initViews has set
        // recyclerView.
        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
            return recyclerView;
        }
        return null;
    }
}
