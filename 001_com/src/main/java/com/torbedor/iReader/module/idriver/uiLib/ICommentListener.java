package com.torbedor.iReader.module.idriver.uiLib;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.uiLib.bean.CommentInfo;

/**
 * Told by an ICommentView when its editor is to be shown or hidden, when the comment is deleted
 * and when its like data changes.
 */
public interface ICommentListener {

    void showEditor(int winX, int winY);

    void hideEditor();

    void delete();

    Object transactObject(int what, Object arg, Callback callback);

    void updateData(CommentInfo commentInfo);
}
