/*
 * Supplies UI-library views and the audio play list from the bound UI binder. Every one of them
 * comes back as null when no binder is present. The proxy reports the fixed module id
 * "pluginweb_pub_uiLib".
 */
package com.torbedor.iReader.module.proxy;

import android.content.Context;

import com.torbedor.iReader.module.idriver.uiLib.IAudioCardView;
import com.torbedor.iReader.module.idriver.uiLib.IAudioPlayList;
import com.torbedor.iReader.module.idriver.uiLib.IBookRecView;
import com.torbedor.iReader.module.idriver.uiLib.ICommentView;
import com.torbedor.iReader.module.idriver.uiLib.ICommonBookNewsView;
import com.torbedor.iReader.module.idriver.uiLib.IUiLibBinder;
import com.torbedor.iReader.module.idriver.uiLib.IVideoCardView;
import com.torbedor.iReader.reject.VersionCode;

/**
 * UiLib */
public class UiLibProxy extends Proxy<IUiLibBinder> implements IUiLibBinder {

    /**
     * Callers must null-check each returned view, since an unbound proxy gives no placeholder
     * view.
     */
    @Override
    public IAudioCardView getAudioCardView(Context context, int type) {
        return mBinder != null ? mBinder.getAudioCardView(context, type) : null;
    }

    @Override
    public IAudioPlayList getAudioPlayList() {
        // Takes no context, unlike the view getters, and likewise returns null when unbound.
        return mBinder != null ? mBinder.getAudioPlayList() : null;
    }

    @Override
    public IBookRecView getBookRecView(Context context, int type) {
        return mBinder != null ? mBinder.getBookRecView(context, type) : null;
    }

    @Override
    public ICommentView getCommentView(Context context) {
        return mBinder != null ? mBinder.getCommentView(context) : null;
    }

    /**
     * Carries the VersionCode annotation with 20400. Apart from that, it delegates and falls back
     * to null like its neighbours.
     */
    @Override
    @VersionCode(20400)
    public ICommonBookNewsView getCommonBookNewsView(Context context, int type) {
        return mBinder != null ? mBinder.getCommonBookNewsView(context, type) : null;
    }

    @Override
    public IVideoCardView getVideoCardView(Context context) {
        return mBinder != null ? mBinder.getVideoCardView(context) : null;
    }

    @Override
    public String getModuleId() {
        return "pluginweb_pub_uiLib";
    }
}
