package app.voice2;

import android.os.Bundle;

/**
 * A book as a server answer describes it. For an audio chapter's fee or asset request: the
 * chapter, its DRM token, token type, vip code, media url and quality, the DRM state and the
 * error code and exception of a failed request. For a push about updated books: the book's name,
 * id, url, file, catalog genre and order and its newest chapter.
 */
public class BookInfo2 {
    public int bookId;
    public String bookName;
    public int chapterId;
    public int type;

    public String token;
    public String tokenType;
    public String vipCode;
    public String mediaUrl;
    public int quality;
    public int drmStatus;
    /**
     * The player may switch from a paused preview to this audio.
     */
    public boolean switchable;
    public int errorCode;
    public Exception exception;

    public int id;
    public String name;
    public String url;
    public String fileName;
    public String updateInfo;
    public String latestChapter;
    public String genreName;
    public int genreId;
    public int orderId;

    public int getChapterId() {
        return chapterId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The answer as the plugins get it; an empty Bundle for none.
     */
    public static Bundle toBundle(BookInfo2 info) {
        Bundle bundle = new Bundle();
        if (info == null) {
            return bundle;
        }
        bundle.putInt("bookId", info.bookId);
        bundle.putString("bookName", info.bookName);
        bundle.putInt("chapterId", info.chapterId);
        bundle.putInt("type", info.type);
        bundle.putString("token", info.token);
        bundle.putString("tokenType", info.tokenType);
        bundle.putString("mediaUrl", info.mediaUrl);
        bundle.putInt("quality", info.quality);
        bundle.putInt("drmStatus", info.drmStatus);
        bundle.putInt("errorCode", info.errorCode);
        if (info.exception != null) {
            bundle.putString("errorMsg", info.exception.getMessage());
        }
        return bundle;
    }
}
