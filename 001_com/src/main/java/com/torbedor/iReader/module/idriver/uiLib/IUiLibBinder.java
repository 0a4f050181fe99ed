/*
 * Defines a factory, extending IBinder, from which callers get this library's UI components. Most
 * of them are built against a supplied Context, and some are picked by an extra int argument. The
 * book-news view factory carries a VersionCode annotation.
 */
package com.torbedor.iReader.module.idriver.uiLib;

import android.content.Context;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

public interface IUiLibBinder extends IBinder {

    ICommentView getCommentView(Context context);

    IAudioCardView getAudioCardView(Context context, int type);

    IBookRecView getBookRecView(Context activity, int i);

    IAudioPlayList getAudioPlayList();

    IVideoCardView getVideoCardView(Context activity);

    @VersionCode(20400)
    ICommonBookNewsView getCommonBookNewsView(Context activity, int i);
}
