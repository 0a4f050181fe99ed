/*
 * Defines the callback that a book-news view uses to report a click on an item, with a click type,
 * and to report status changes in its data set.
 */
package com.torbedor.iReader.module.idriver.uiLib;

import android.view.View;

import com.torbedor.iReader.module.idriver.uiLib.bean.CommonBookNewsInfo;

public interface ICommonBookNewsListener {

    void onClick(View view, CommonBookNewsInfo commonBookNewsInfo, int clickType);

    void notifyDataSetChange(int status);
}
