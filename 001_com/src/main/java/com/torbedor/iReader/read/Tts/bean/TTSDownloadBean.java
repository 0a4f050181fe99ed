package com.torbedor.iReader.read.Tts.bean;

/**
 * State of the TTS plugin download shown on the player page: the download status code and the
 * progress as a percentage text.
 */
public class TTSDownloadBean {
    public int status;
    public String progress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
