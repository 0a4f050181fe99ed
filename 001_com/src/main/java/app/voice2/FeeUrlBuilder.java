package app.voice2;

/**
 * Body of the audio fee and token requests (order template, DRM token): form fields naming the
 * album type, the album, the audio and the quality asked for.
 */
public class FeeUrlBuilder {

    public static String build(int type, int bookId, int chapterId, int quality) {
        StringBuilder body = new StringBuilder();
        body.append("resType=").append(type);
        body.append("&bookId=").append(bookId);
        body.append("&programId=").append(chapterId);
        body.append("&quality=").append(quality);
        return body.toString();
    }
}
