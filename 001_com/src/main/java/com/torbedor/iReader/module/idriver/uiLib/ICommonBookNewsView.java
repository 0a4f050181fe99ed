/*
 * Defines a book-news view component: a caller gives it a listener, takes the Android View to put
 * on screen, and feeds it one CommonBookNewsInfo item plus an options Bundle.
 */
package com.torbedor.iReader.module.idriver.uiLib;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.module.idriver.uiLib.bean.CommonBookNewsInfo;

public interface ICommonBookNewsView {

    void setListener(ICommonBookNewsListener listener);

    View getBookNewsView();

    void setData(CommonBookNewsInfo item, Bundle options);
}
