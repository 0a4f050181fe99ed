package com.torbedor.iReader.Plug.Tts;

/**
 * One segment of text handed to the plugin player. mPos is the host's position object for the
 * segment, which the plugin passes back untouched in its callbacks; mId tags special segments.
 */
public class TTSContent {
    public String mId;
    public Object mPos;
    public String mContent;

    public TTSContent(Object pos, String content) {
        this.mPos = pos;
        this.mContent = content;
    }
}
