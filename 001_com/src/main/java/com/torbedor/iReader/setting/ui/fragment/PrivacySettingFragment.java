/*
 * Shows privacy switches that start in a loading state and are filled in when
 * PrivacySettingPresenter, created in onAttach, calls showContent; showLoadError switches the
 * empty view to its error state instead. A tap on the empty view returns to loading and asks the
 * presenter to reload. Three switches are toggled by handing the row to the presenter. The note
 * switch is stored through the presenter and then flipped on screen by the fragment.
 */
package com.torbedor.iReader.setting.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;

import settings.presenter.PrivacySettingPresenter;

public class PrivacySettingFragment extends BaseFragment<PrivacySettingPresenter> {
    public CommonEmptyView emptyView;
    public View scrollView;
    public SettingItemView noteView;
    public SettingItemView shelfBookView;
    public SettingItemView readRankView;
    public SettingItemView personRecommendView;
    /**
     * These tags are set on the shelf row and the personal-recommend row. Both rows go to
     * toggleRecommend with the row itself, so the tags keep them distinguishable.
     */
    public static final String autoPrivateFlagTag = "autoPrivateFlag";
    public static final String flagTag = "flag";

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == noteView) {
                // The new value is derived from the switch's current state. It is stored through
                // the presenter first, then shown on the switch.
                boolean target = !noteView.isSwitchOn();
                mPresenter.setNoteDefaultPrivate(target);
                noteView.setSwitchChecked(target);
            } else if (v == shelfBookView) {
                mPresenter.toggleRecommend(shelfBookView);
            } else if (v == readRankView) {
                mPresenter.toggleAnonymousRank(readRankView);
            } else if (v == personRecommendView) {
                mPresenter.toggleRecommend(personRecommendView);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_privacy, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        emptyView = rootView.findViewById(R.id.common_empty_view);
        scrollView = rootView.findViewById(R.id.setting_scrollview);
        noteView = rootView.findViewById(R.id.setting_note);
        shelfBookView = rootView.findViewById(R.id.setting_shelf_book);
        readRankView = rootView.findViewById(R.id.setting_read_rank);
        personRecommendView = rootView.findViewById(R.id.setting_person_recommend);

        // Retry path: the view returns to the loading state before the reload request, so content
        // stays hidden until the next showContent.
        emptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingState();
                mPresenter.loadSettings();
            }
        });
        noteView.setOnClickListener(clickListener);
        shelfBookView.setTag(autoPrivateFlagTag);
        shelfBookView.setOnClickListener(clickListener);
        readRankView.setOnClickListener(clickListener);
        personRecommendView.setTag(flagTag);
        personRecommendView.setOnClickListener(clickListener);

        // The content stays hidden until showContent is called. No settings request is made here.
        showLoadingState();
    }

    private void showLoadingState() {
        emptyView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        emptyView.loading();
    }

    /**
     * Argument order matters: the personal-recommend flag comes first and the auto-private flag
     * last. The note switch does not take a parameter; its state is read from the presenter.
     */
    public void showContent(boolean hasNoPersonRecommend, boolean hasRankApi, boolean isOpenPrivacy, boolean isAutoPrivate) {
        emptyView.loadSuccess();
        scrollView.setVisibility(View.VISIBLE);

        noteView.setSwitchChecked(mPresenter.isNoteDefaultPrivate());
        shelfBookView.setSwitchChecked(isAutoPrivate);
        // When hasRankApi is false the rank row is hidden, but its switch is still set from
        // isOpenPrivacy.
        readRankView.setVisibility(hasRankApi ? View.VISIBLE : View.GONE);
        readRankView.setSwitchChecked(isOpenPrivacy);
        personRecommendView.setSwitchChecked(hasNoPersonRecommend);
    }

    public void showLoadError() {
        // Only the empty view changes here; the scroll view's visibility is left as it was.
        emptyView.loadError();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new PrivacySettingPresenter(this));
    }

    @Override
    public String getEventPageName() {
        return APP.getString(R.string.privacy_setting_page_name);
    }

    @Override
    public String getTitle() {
        return APP.getString(R.string.title_privacy_setting);
    }
}
