/*
 * Serializable data for the TTS player page: playInfo feeds the header row, and the two
 * RecommendBeans feed recommendation rows. VoicePlay and RecommendBean are HolderBeans whose
 * getHolderType returns a PlayerRecyclerAdapter type key, and that key is how the adapter picks a
 * header or a recommend row.
 */
package com.torbedor.iReader.read.Tts.bean;

import com.torbedor.iReader.read.Tts.adapter.PlayerRecyclerAdapter;

import java.io.Serializable;
import java.util.List;

public class TTSPlayPage implements Serializable {
    public VoicePlay playInfo;
    public RecommendBean bookTypeRecommend;
    public RecommendBean recommendBook;

    public static class VoicePlay extends HolderBean implements Serializable {

        public String bookId;
        public String bookName;
        public String bookCoverUrl;
        public String chapterName;
        public String voiceName;
        /**
         * PlayerHeaderHolder sets this to true after a successful add to the shelf.
         */
        public boolean isInBookShelf;
        public boolean isForbidTTS;
        // 人声
        public boolean isShowManRead;
        /**
         * A positive value enables the human-read player and is sent to it as albumId; zero or
         * less makes that click do nothing.
         */
        public int manReadId;

        @Override
        public String getHolderType() {
            return PlayerRecyclerAdapter.TYPE_PLAYER_HEADER;
        }
    }

    public static class RecommendBean extends HolderBean implements Serializable {
        public String title;
        public List<RecommendItemBean> books;

        @Override
        public String getHolderType() {
            return PlayerRecyclerAdapter.TYPE_PLAYER_RECOMMEND;
        }
    }

    /**
     * Not a HolderBean, so these items live inside RecommendBean.books and are not rows of their
     * own.
     */
    public static class RecommendItemBean implements Serializable {
        public String id;
        public String name;
        public String cover;
        public String url;
    }
}
