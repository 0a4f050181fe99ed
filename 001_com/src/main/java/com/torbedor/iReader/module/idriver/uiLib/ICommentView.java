package com.torbedor.iReader.module.idriver.uiLib;

import android.view.View;

import com.torbedor.iReader.module.idriver.uiLib.bean.CommentInfo;

/**
 * One comment item of the UI library; its View is given by getCommentView.
 */
public interface ICommentView {

    View getCommentView();

    void setData(CommentInfo commentInfo);

    void setCommentListener(ICommentListener listener);
}
