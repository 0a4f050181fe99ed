/*
 * Binds the header card of the TTS player list, a VoicePlay bean, to a PlayerHeaderLayout and
 * handles its clicks. bindData stores the bean in voicePlay and does a full bind. bindPartial
 * applies string payloads that refresh only the chapter, the shelf button, the voice name or the
 * human-read entry. onClick drops quick repeat taps, then routes to the shelf action, book detail,
 * speed settings, the source text or the human-read player. Several of these paths cast the
 * presenter to TtsPlayerPresenter, and all of them do nothing until bindData has set voicePlay.
 */
package com.torbedor.iReader.read.Tts.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Tts.bean.HolderBean;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.read.Tts.holder.BaseHolder;
import com.torbedor.iReader.read.Tts.ui.view.PlayerHeaderLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import tts2.TtsPlayerPresenter;

import java.util.List;

import app.page.PageRouter;

public class PlayerHeaderHolder extends BaseHolder<PlayerHeaderLayout> implements View.OnClickListener {
    /**
     * Last bean given to bindData; it stays null until the first full bind, and bindPartial does
     * not replace it.
     */
    public TTSPlayPage.VoicePlay voicePlay;

    public PlayerHeaderHolder(Context context, BasePresenter presenter) {
        super(new PlayerHeaderLayout(context), presenter);
    }

    private void loadCover(String cover) {
        view.coverView.setCover(24, cover);
    }

    /**
     * A book already on the shelf opens its detail page instead. A successful add flips the local
     * flag and the button at once, so the view matches without a rebind; a failed add shows a
     * toast and leaves both unchanged.
     */
    private void toggleBookShelf() {
        if (presenter != null && voicePlay != null) {
            if (voicePlay.isInBookShelf) {
                openBookDetail();
            } else {
                if (((TtsPlayerPresenter) presenter).addToBookShelf()) {
                    voicePlay.isInBookShelf = true;
                    view.setInShelf(true);
                } else {
                    PluginRely.showToast("参数错误，请返回重试");
                }
            }
        }
    }

    /**
     * The activity comes from the presenter's view, so nothing happens unless the presenter is a
     * TtsPlayerPresenter with a non-null view. The book id is sent as a string under "bookid".
     */
    private void openBookDetail() {
        if (presenter != null && voicePlay != null) {
            if (presenter instanceof TtsPlayerPresenter) {
                if (((TtsPlayerPresenter) presenter).getView() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("bookid", voicePlay.bookId + "");
                    //处理书籍详情页
                    PageRouter.openUrl(((TtsPlayerPresenter) presenter).getView().getActivity(),
                            PluginUtil.makePluginUrl("pluginweb_pub_bookdetail", "BookDetailFragment"),
                            bundle);
                }
            }
        }
    }

    @Override
    public void bindData(HolderBean holderBean, int position) {
        // The base bind runs first. A bean that is not a VoicePlay leaves voicePlay, the view and
        // the click listener untouched.
        super.bindData(holderBean, position);
        if (holderBean instanceof TTSPlayPage.VoicePlay) {
            voicePlay = (TTSPlayPage.VoicePlay) holderBean;
            view.bindPlayPage((TTSPlayPage.VoicePlay) holderBean);
            view.setClickListener(this);
            loadCover(voicePlay.bookCoverUrl);
        }
    }

    @Override
    public void bindPartial(HolderBean holderBean, int position, List<Object> payloads) {
        // The adapter sends empty payloads to a full bind instead, so this method only handles
        // real partial updates.
        if (payloads == null || payloads.isEmpty()) {
            return;
        }
        // The cast assumes only header beans reach this holder.
        TTSPlayPage.VoicePlay voicePlay = (TTSPlayPage.VoicePlay) holderBean;
        if (voicePlay == null)
            return;
        Object object = payloads.get(0);
        // Both branches apply every payload in order; for example,
        // ["updatePlayerChapter","updatePlayerVoice"] sets the chapter title and then the voice
        // name.
        if (payloads.size() > 1) {
            for (Object playload : payloads) {
                updatePlayerView(voicePlay, playload);
            }
        } else {
            updatePlayerView(voicePlay, object);
        }
    }

    /**
     * Payloads are matched with equals against four fixed strings, and any other object is
     * ignored.
     */
    private void updatePlayerView(TTSPlayPage.VoicePlay voicePlay, Object playload) {
        if ("updatePlayerChapter".equals(playload)) {// 更新播放界面章节
            view.setChapterTitle(voicePlay.chapterName);
        } else if ("updatePlayerAdd2Shelf".equals(playload)) {// 更新放入书架按钮状态
            view.setInShelf(voicePlay.isInBookShelf);
        } else if ("updatePlayerVoice".equals(playload)) {// 更新发音人名
            view.setVoiceName(voicePlay.voiceName, voicePlay.isForbidTTS);
        } else if ("updatePlayerManRead".equals(playload)) {// 更新人声朗读
            view.setManReadVisible(voicePlay.isShowManRead);
        }
    }

    /**
     * Runs only when manReadId is positive. It opens ClubPlayerFragment with albumId set to
     * manReadId and isPlay set to true. It then suspends TTS playback and finishes the player's
     * activity.
     */
    public void openClubPlayer() {
        if (presenter != null && presenter.isViewAttached()) {
            if (voicePlay != null && voicePlay.manReadId > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("albumId",voicePlay.manReadId);
                bundle.putInt("reqType", 26);
                bundle.putBoolean("isPlay", true);
                // This uses APP.getCurrActivity rather than the presenter's view, and passes -1 as
                // the request code.
                PageRouter.openUrlWithRequestCode(false, APP.getCurrActivity(),
                        PageRouter.buildPluginUrl("pluginweb_pub_bookstore") + "/" + "ClubPlayerFragment",
                        bundle, -1);
                if (presenter instanceof TtsPlayerPresenter) {
                    ((TtsPlayerPresenter) presenter).suspendPlayback();
                    if (((TtsPlayerPresenter) presenter).getView() != null) {
                        ((TtsPlayerPresenter) presenter).getView().finish();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (presenter != null && presenter.isViewAttached()) {
            // A click that Util.inQuickClick flags is dropped before any routing.
            if (Util.inQuickClick()) {
                return;
            }
            // Views are matched by identity. The book name and the whole card both open the detail
            // page.
            if (v == view.shelfButton) {
                toggleBookShelf();
            } else if (v == view.bookNameView || v == view.cardLayout) {
                openBookDetail();
            } else if (v == view.voiceLayout) {
                ((TtsPlayerPresenter) presenter).showSpeedSettings();
            } else if (v == view.originalTextLayout) {
                ((TtsPlayerPresenter) presenter).openBookOrBrowser();
            } else if (v == view.manReadLayout) {
                openClubPlayer();
            }
        }
    }
}
