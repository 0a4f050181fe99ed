/*
 * Shows one comment on the note detail page, using a comment view supplied by the UiLibProxy. That
 * view is wrapped in a padded vertical container with a divider underneath. The container is built
 * by a static factory, because it must exist before the superclass constructor runs; the
 * constructor then finds the comment view and divider by the ids the factory assigned. bindData
 * stores the bean, works out ownership through the NoteDetailPresenter, and hands a CommentInfo
 * plus commentListener to the comment view. The view's callbacks either go back to the presenter
 * or copy like data into the stored bean.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.uiLib.ICommentListener;
import com.torbedor.iReader.module.idriver.uiLib.ICommentView;
import com.torbedor.iReader.module.idriver.uiLib.bean.CommentInfo;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.module.proxy.UiLibProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.model.NoteDetailCommentBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.presenter.NoteDetailPresenter;

/**
 * 笔记详情页的评论栏
 */
public class NoteDetailCommentHolder extends BaseHolder<View, BasePresenter, NoteDetailCommentBean> {

    /**
     * The bean from the most recent bindData; updateData patches its like fields in place.
     */
    public NoteDetailCommentBean commentBean;
    public ICommentView commentView;
    public View commentDivider;

    public NoteDetailCommentHolder(Context context, BasePresenter presenter) {
        super(createCommentLayout(context, presenter), presenter);
        commentView = (ICommentView) itemView.findViewById(R.id.id_comment_view);
        commentDivider = itemView.findViewById(R.id.id_comment_divider);
    }

    //评论控件回调：显示、隐藏编辑框，删除评论，更新点赞数据
    public ICommentListener commentListener = new ICommentListener() {
        // Passes the window coordinates from the comment view to the presenter so it can place a
        // menu at that point.
        @Override
        public void showEditor(int winX, int winY) {
            if(presenter instanceof NoteDetailPresenter) {
                ((NoteDetailPresenter) presenter).showMenuAt(itemView, winX, winY);
            }
        }

        @Override
        public void hideEditor() {
            if(presenter instanceof NoteDetailPresenter) {
                ((NoteDetailPresenter)presenter).showMoreMenu(itemView);
            }
        }

        @Override
        public void delete() {
            // Reads the list position that bindData stored as the comment view's tag.
            if (presenter instanceof NoteDetailPresenter) {
                ((NoteDetailPresenter) presenter).setTabSelected((Integer) commentView.getCommentView().getTag());
            }
            PluginRely.showToast(R.string.note_comment_delete);
        }

        // Always returns null; no transactions are handled here.
        @Override
        public Object transactObject(int i, Object arg, Callback callback) {
            return null;
        }

        @Override
        public void updateData(CommentInfo commentInfo) {
            // Ids are compared as strings, so a CommentInfo id of 42 matches a bean id "42". Only
            // liked and likeNum are copied, and nothing happens when either object is null.
            if (commentInfo != null && commentBean != null && TextUtils.equals(commentInfo.id + "", commentBean.id)) {
                commentBean.liked = commentInfo.liked;
                commentBean.likeNum = commentInfo.likeNum;
            }
        }
    };

    //创建评论item ui
    public static View createCommentLayout(Context ctx, BasePresenter mPresenter) {
        // Static because it runs inside the super() call, before any instance state exists. Night
        // mode is taken from a NoteDetailPresenter and is false for any other presenter.
        boolean isNightMode = false;
        if (mPresenter instanceof NoteDetailPresenter) {
            isNightMode = ((NoteDetailPresenter) mPresenter).isNightMode;
        }
        ICommentView commentView = ProxyFactory.createProxy(UiLibProxy.class).getCommentView(ctx);
        // Returns null when the proxy supplies no comment view.
        if (null != commentView) {
            // The container gets 4dp of horizontal padding, and the 1-pixel divider added below
            // gets 16dp side margins.
            int margin = Util.dipToPixel(4);
            LinearLayout linearLayout = new LinearLayout(ctx);
            linearLayout.setPadding(margin, 0, margin, 0);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundColor(getThemeColor(isNightMode ? R.color.common_bg_night : R.color.common_bg));
            View v = commentView.getCommentView();
            v.setId(R.id.id_comment_view);
            linearLayout.addView(v);
            View divider = new View(ctx);
            divider.setId(R.id.id_comment_divider);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.rightMargin = lp.leftMargin = Util.dipToPixel(ctx, 16);
            divider.setBackgroundColor(getThemeColor(isNightMode ? R.color.common_divider_night : R.color.common_divider));
            linearLayout.addView(divider, lp);
            return linearLayout;
        }
        return null;
    }

    public static int getThemeColor(@ColorRes int colorId) {
        return ThemeManager.getInstance().getColor(colorId);
    }

    @Override
    public void bindData(NoteDetailCommentBean data, int position) {
        this.commentBean = data;
        boolean isLocal = false;
        String ownerId = "";
        if (presenter instanceof NoteDetailPresenter) {
            isLocal = ((NoteDetailPresenter) presenter).isMyNote();
        }
        // The comment counts as local when the presenter reports the note as the user's own, or
        // when the comment's non-empty name equals the current user name; an empty name never
        // matches.
        isLocal = isLocal || (!TextUtils.isEmpty(data.name) && data.name.equals(PluginRely.getUserName()));
        if (presenter instanceof NoteDetailPresenter) {
            ownerId = ((NoteDetailPresenter) presenter).openNoteId;
        }
        View commentView = this.commentView.getCommentView();
        // The position is stored as a tag before the listener is attached, so delete can later
        // report which entry was removed.
        commentView.setTag(position);
        CommentInfo commentInfo = data.buildCommentInfo(isLocal, ownerId, presenter instanceof NoteDetailPresenter && ((NoteDetailPresenter) presenter).isNightMode);
        this.commentView.setData(commentInfo);
        this.commentView.setCommentListener(commentListener);
    }
}
