/*
 * Shows a book's refund screen and hands each user action to a RefundPresenter created in the
 * constructor. onCreateView inflates the layout, looks up every view in initView, wires the clicks
 * and only then asks the presenter to load. The presenter's fields are read when updateState moves
 * the screen between loading, error and content. startRefundAnimation records the refund, fades
 * and shrinks the cover, and closes the fragment when the animation ends. bindClickListeners and
 * updateState use the fields that initView fills, so initView must run before either of them.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.BookCoverView;
import com.torbedor.iReader.ui.view.widget.CommonDefaultPage;
import com.torbedor.iReader.ui.view.widget.CommonLoadingPage;

import app.presenter.RefundPresenter;

import app.util.StringUtil;

public class RefundFragment extends BaseFragment<RefundPresenter> {

    /**
     * The presenter is attached here rather than in onCreateView, so mPresenter exists before any
     * lifecycle callback reads it, including getEventPageKey.
     */
    public RefundFragment() {
        setPresenter(new RefundPresenter(this));
    }

    public View rootView;

    /**
     * The loading page starts out visible (see initView), so isLoading reports true until
     * updateState hides it.
     */
    public CommonLoadingPage loadingPage;
    public CommonDefaultPage defaultPage;

    /**
     * Container for all book details; only the successful branch of updateState makes it visible.
     */
    public View contentRoot;
    public BookCoverView bookCover;
    public TextView bookName;
    public TextView bookAuthor;

    public TextView marvellousText;

    public TextView readCount;
    public TextView readTimeHour;
    public View readTimeHourUnit;
    public TextView readTimeMinute;
    public View readTimeMinuteUnit;
    public TextView readSpeed;
    public TextView readNote;
    public View jumpReport;

    public ViewGroup bookCoverLayout;
    public ViewGroup marvellousLayout;
    public ViewGroup readEmptyLayout;
    public ViewGroup readLayout;
    public ViewGroup readNoteLayout;
    public ViewGroup noticeLayout;

    public View bottomLeftView;
    public View bottomRefundView;

    /**
     * Kept in a field so getAnimatorSet can hand the running refund animation to callers; it stays
     * null until startRefundAnimation runs.
     */
    public AnimatorSet animatorSet;

    private void initView(){
        defaultPage = rootView.findViewById(R.id.common_layout_default);
        loadingPage = (CommonLoadingPage) rootView.findViewById(R.id.common_layout_loading);
        contentRoot = rootView.findViewById(R.id.refund_content_root);

        // The screen opens in the loading state, and the error page gets its no-network image and
        // text now, so it is ready whenever updateState shows it.
        loadingPage.setVisibility(View.VISIBLE);
        defaultPage.setImageTips(R.drawable.empty_nonet, R.string.common_error_page_net);

        bookCoverLayout = contentRoot.findViewById(R.id.refund_layout_bookcover);

        bookCover = contentRoot.findViewById(R.id.refund_bookcover);
        bookName = contentRoot.findViewById(R.id.refund_bookname);
        bookAuthor = contentRoot.findViewById(R.id.refund_bookauthor);

        marvellousLayout = contentRoot.findViewById(R.id.refund_layout_marvellous);
        marvellousText = contentRoot.findViewById(R.id.refund_marvellous);

        readEmptyLayout = contentRoot.findViewById(R.id.refund_layout_read_empty);
        readLayout = contentRoot.findViewById(R.id.refund_layout_read);
        readCount = contentRoot.findViewById(R.id.refund_read_count);
        readSpeed = contentRoot.findViewById(R.id.refund_read_speed);
        readTimeHour = contentRoot.findViewById(R.id.refund_read_time_hour);
        readTimeHourUnit = contentRoot.findViewById(R.id.refund_read_time_hour_unit);
        readTimeMinute= contentRoot.findViewById(R.id.refund_read_time_minute);
        readTimeMinuteUnit = contentRoot.findViewById(R.id.refund_read_time_minute_unit);
        readNoteLayout = contentRoot.findViewById(R.id.refund_read_note_layout);
        readNote = contentRoot.findViewById(R.id.refund_read_note);
        jumpReport = contentRoot.findViewById(R.id.refund_jump_report);

        noticeLayout = contentRoot.findViewById(R.id.refund_layout_notice);

        bottomLeftView = contentRoot.findViewById(R.id.refund_bottom_left);
        bottomRefundView = contentRoot.findViewById(R.id.refund_bottom_refund);
    }

    /**
     * Clicking the error page calls startLoading again, so after a failed load the user can retry
     * by tapping it.
     */
    private void bindClickListeners(){
        defaultPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.startLoading();
            }
        });

        bottomLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.submitRefund();
            }
        });

        bottomRefundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.queryRefund();
            }
        });

    }

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_close_icon);
    }

    /**
     * Entering returns a style resource and leaving returns an animation resource; both ids come
     * from the same R class, so the base class must accept either kind.
     */
    @Override
    public int onCreateAnimation(boolean enter) {
        if(enter) {
            return R.style.pushBottomInAnimation;
        }else {
            return R.anim.push_bottom_out;
        }
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public String getEventPageName() {
        return "退还页";
    }

    /**
     * The event key carries the presenter's bookId, so mPresenter must be set, as the constructor
     * ensures.
     */
    @Override
    public String getEventPageKey() {
        return "id=" + mPresenter.bookId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView has to run before bindClickListeners, and both before loadInfo, so every view
        // field is set before a click or a load result can reach it.
        rootView = inflater.inflate(R.layout.refund, null);
        initView();
        bindClickListeners();
        mPresenter.loadInfo();
        return rootView;
    }

    /**
     * Closing through the toolbar goes through the presenter's cancelAndFinish rather than
     * finishing directly.
     */
    @Override
    public void onNavigationClick(View v) {
        mPresenter.cancelAndFinish();
    }

    public AnimatorSet getAnimatorSet() {
        return animatorSet;
    }

    /**
     * True exactly while the loading page is visible; updateState(true, ...) turns it on and
     * either non-loading branch turns it off.
     */
    public boolean isLoading(){
        if(loadingPage.getVisibility() == View.VISIBLE){
            return true;
        }
        return  false;
    }

    /**
     * The refund is recorded through RefundManager before any animation starts, so it is already
     * recorded even if the animation is cancelled.
     */
    public void startRefundAnimation(){

        RefundManager.refundSuccess(24, mPresenter.bookId);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(bookCoverLayout, "alpha", 1.0f, 0.0f);

        // Pivots are set to the centre of the laid-out cover, so the scale animations shrink it
        // towards its middle rather than its top-left corner; integer division means a width of
        // 301 gives a pivot of 150.
        bookCoverLayout.setPivotX(bookCoverLayout.getWidth() / 2);
        bookCoverLayout.setPivotY(bookCoverLayout.getHeight() / 2);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(bookCoverLayout, "scaleX", 1.0f, 0.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(bookCoverLayout, "scaleY", 1.0f, 0.0f);

        // Fade and both scale animations share one 1200 ms duration and run together, so the cover
        // vanishes as it shrinks.
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(1200);
        animatorSet.playTogether(alphaAnim, animatorX, animatorY);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // Only a natural end of the animation closes the fragment, after showing the success
            // toast.
            @Override
            public void onAnimationEnd(Animator animator) {
                APP.showToast(R.string.refund_refund_success);
                finish();
            }

            // On cancel the same toast is shown, but finish is not called, so the screen stays
            // open.
            @Override
            public void onAnimationCancel(Animator animator) {
                APP.showToast(R.string.refund_refund_success);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animatorSet.start();
    }

    /**
     * When show_loading is true, success is ignored and only the loading page is shown. Otherwise
     * a false success shows the error page, and a true success fills the content from the
     * presenter's fields.
     */
    public void updateState(boolean show_loading, boolean success){
        if(show_loading){
            defaultPage.setVisibility(View.GONE);
            loadingPage.setVisibility(View.VISIBLE);
        }else {
            if(!success){
                loadingPage.setVisibility(View.GONE);
                defaultPage.setVisibility(View.VISIBLE);
            }else {
                loadingPage.setVisibility(View.GONE);
                contentRoot.setVisibility(View.VISIBLE);

                bookCover.setStyle(3);
                bookCover.setCover(24, mPresenter.bookId);

                bookName.setText(mPresenter.bookName);
                bookAuthor.setText(mPresenter.bookAuthor);

                // The highlight section shows only when marvellousContent has text; empty content
                // hides the whole block.
                if (StringUtil.isEmpty(mPresenter.marvellousContent)) {
                    marvellousLayout.setVisibility(View.GONE);
                } else {
                    marvellousLayout.setVisibility(View.VISIBLE);
                    marvellousText.setText(mPresenter.marvellousContent);
                }

                // A negative readTime shows the empty-reading layout in place of the statistics;
                // zero still shows the statistics.
                if(mPresenter.readTime < 0){
                    readEmptyLayout.setVisibility(View.VISIBLE);
                    readLayout.setVisibility(View.GONE);
                }else {
                    readEmptyLayout.setVisibility(View.GONE);
                    readLayout.setVisibility(View.VISIBLE);

                    // The report link and click handler are set up only when readTime is above 60;
                    // at exactly 60 the time shows as 1 hour but no report link appears.
                    if(mPresenter.readTime > 60){
                        jumpReport.setVisibility(View.VISIBLE);
                        readLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPresenter.openReadReport();
                            }
                        });
                    }else {
                        jumpReport.setVisibility(View.GONE);
                    }

                    readCount.setText(String.valueOf(mPresenter.readWordNum));
                    readSpeed.setText(String.valueOf(mPresenter.readingSpeed));

                    // Below 60 only minutes show and the hour views are hidden; otherwise readTime
                    // is split into hours and minutes, for example 135 gives 2 hours and 15
                    // minutes.
                    if(mPresenter.readTime < 60){
                        readTimeHour.setVisibility(View.GONE);
                        readTimeHourUnit.setVisibility(View.GONE);
                        readTimeMinute.setText(String.valueOf(mPresenter.readTime));
                    }else {
                        readTimeHour.setVisibility(View.VISIBLE);
                        readTimeHourUnit.setVisibility(View.VISIBLE);
                        readTimeHour.setText(String.valueOf(mPresenter.readTime / 60));

                        // The minute part hides when it is zero, so 120 shows just 2 hours.
                        int minute = mPresenter.readTime % 60;
                        if(minute > 0){
                            readTimeMinute.setVisibility(View.VISIBLE);
                            readTimeMinuteUnit.setVisibility(View.VISIBLE);
                            readTimeMinute.setText(String.valueOf(minute));
                        }else {
                            readTimeMinute.setVisibility(View.GONE);
                            readTimeMinuteUnit.setVisibility(View.GONE);
                        }
                    }

                    // The notes row appears only when noteTotalNum is positive.
                    if(mPresenter.noteTotalNum > 0){
                        readNoteLayout.setVisibility(View.VISIBLE);
                        readNote.setText(String.valueOf(mPresenter.noteTotalNum));
                    }else {
                        readNoteLayout.setVisibility(View.GONE);
                    }
                }

                // One LayoutParams instance with a 4 dp top margin is shared by every notice line
                // added below.
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = Util.dipToPixel(4);

                // Each notice string becomes its own 12 sp hint-coloured TextView appended to
                // noticeLayout; existing children are not removed, so every successful call
                // appends another full set.
                int size = mPresenter.noticeList.size();
                for (int index = 0; index < size; index++) {
                    TextView itemView = new TextView(getActivity());
                    itemView.setTextSize(12);
                    itemView.setTextColor(getActivity().getResources().getColor(R.color.common_text_hint));
                    itemView.setIncludeFontPadding(false);
                    itemView.setLineSpacing(CONSTANT.DP_LINE_SPACE_12, 1);
                    itemView.setText(mPresenter.noticeList.get(index));
                    itemView.setLayoutParams(textParams);
                    noticeLayout.addView(itemView);
                }
            }
        }
    }
}
