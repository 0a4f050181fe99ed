/*
 * Subclasses PlayerState only to add the constant STATE_CODE, set to 5.
 */
package app.voice3;

import com.torbedor.iReader.voice.media.PlayerState;

public class VoicePlayerState extends PlayerState {

    public static final int STATE_CODE = 5;
}
