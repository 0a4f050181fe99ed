/*
 * Serializable description of a TTS voice, with flags for selection, empty, pointed and local
 * state. Equality compares voiceId only, so two voices with the same id are equal even when their
 * names or flags differ. Two voices whose ids are both null are also equal.
 */
package com.torbedor.iReader.read.Tts.bean;

import java.io.Serializable;

public class TTSVoice implements Serializable {

    public String voiceId;
    public String voiceName;
    public int gender;
    public boolean selected;
    /**
     * Explicitly false by default; the other flags rely on Java's default of false.
     */
    public boolean isEmpty = false;
    public boolean isPointed;
    public boolean isLocal;

    public TTSVoice(String voiceId, String voiceName) {
        this.voiceId = voiceId;
        this.voiceName = voiceName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof TTSVoice) {
            String otherId = ((TTSVoice) obj).voiceId;
            // For example, TTSVoice("a","X") equals TTSVoice("a","Y") because only the ids are
            // compared.
            return this.voiceId == null ? otherId == null : this.voiceId.equals(otherId);
        }
        return false;
    }

    public int getGender() {
        return gender;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isPointed() {
        return isPointed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setPointed(boolean pointed) {
        isPointed = pointed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    /**
     * Leaves the id and the name null, so under equals this voice matches any other voice with a
     * null id.
     */
    public TTSVoice() {
    }
}
