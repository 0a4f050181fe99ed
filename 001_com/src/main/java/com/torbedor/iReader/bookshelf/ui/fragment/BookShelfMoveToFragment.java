/*
 * Shows a "move to" picker as a sheet that slides up over a fading mask when the page resumes and
 * slides down when it finishes. initViews sizes the sheet to leave the top 30% of the screen clear
 * and builds a three-column grid whose first row is full width. Sizes, the current folder id and
 * the move listener come from the presenter, which onAttach creates. The animating flag is shared
 * by the show and hide paths, so a new animation never starts on top of a running one.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.adapter.BookshelfMoveToAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.bookshelf.presenter.BookShelfMoveToPresenter;

public class BookShelfMoveToFragment extends BaseFragment<BookShelfMoveToPresenter> {
    /**
     * Duration in milliseconds for both the show and the hide animation.
     */
    public static final int ANIMATION_DURATION = 400;

    public View maskView;
    public ImageView closeButton;
    public RecyclerView recyclerView;
    public View contentView;
    /**
     * Both the top margin of the sheet and the distance it travels when sliding in or out.
     */
    public int contentTopMargin;

    /**
     * True while a show or hide animation runs; the show path skips and the hide path returns
     * while it is set.
     */
    public boolean animating;

    public BookshelfMoveToAdapter moveToAdapter;

    @Override
    public int onCreateAnimation(boolean enter) {
        // anim_none stands in for the fragment transition, so only the animators in this class
        // move the sheet.
        return R.anim.anim_none;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new BookShelfMoveToPresenter(this));
    }

    @Override
    public boolean onBackPress() {
        // Back goes through finish, so it plays the hide animation; returning true consumes the
        // press.
        finish();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookshelf_move_to, null);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showWithAnimation();
    }

    private void showWithAnimation() {
        // Runs only while the mask is fully transparent, so a resume while the sheet is already
        // visible does not replay the slide-in.
        if (maskView.getAlpha() == 0 && !animating) {
            animating = true;
            ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 0, 1);
            // Starts the sheet exactly one screen-minus-margin below its place. For a 2000px
            // screen the margin is 600px, so it moves from 1400 to 0.
            ObjectAnimator backViewAnimator = ObjectAnimator.ofFloat(contentView, "translationY", DeviceInfor.DisplayHeight() - contentTopMargin, 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(ANIMATION_DURATION);
            animatorSet.playTogether(maskAnimator, backViewAnimator);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });
            animatorSet.start();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The hide animation starts after super.finish. If a show animation is still running, no
        // hide animation is played.
        hideWithAnimation();
    }

    private void hideWithAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 1, 0);
        ObjectAnimator backViewAnimator = ObjectAnimator.ofFloat(contentView, "translationY", 0, DeviceInfor.DisplayHeight() - contentTopMargin);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.playTogether(maskAnimator, backViewAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        animatorSet.start();
    }

    private void initViews(View view) {
        maskView = view.findViewById(R.id.bookshelf_moveto_mask);
        closeButton = view.findViewById(R.id.bookshelf_moveto_close);
        contentView = view.findViewById(R.id.bookshelf_moveto_layout_content);
        recyclerView = view.findViewById(R.id.bookshelf_moveto_recyclerview);

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        maskView.setAlpha(0);

        // 30% of the display height, truncated; for 2000px this gives 600px.
        contentTopMargin = (int) (DeviceInfor.DisplayHeight() * 0.3);
        ViewGroup.MarginLayoutParams contentLp = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
        contentLp.topMargin = contentTopMargin;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 spans all three columns as a header row; every other item takes one
                // column.
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setPadding(mPresenter.bookCoverMarginHor, 0, mPresenter.bookCoverMarginHor, 0);

        // Presenter fields are read here, so the presenter set in onAttach must have them ready
        // before the view is created.
        moveToAdapter = new BookshelfMoveToAdapter(getActivity(), mPresenter.bookCoverWidth, mPresenter.bookCoverMarginHor, mPresenter.bookCoverItemMarginHor, mPresenter.curFolderId, mPresenter.moveToListener);
        recyclerView.setAdapter(moveToAdapter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 920038:
                // Marks the folder page to refresh and consumes the message; all other messages go
                // to the base class.
                BookShelfFolderFragment.needRefresh = true;
                return true;
            default:
                return super.handleMessage(msg);
        }
    }
}
