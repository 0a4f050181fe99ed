package com.torbedor.iReader.voice.down;

/**
 * State of an audio chapter download, as ChapterDownloadTask.setStatus maps the task codes: -2
 * DEFAULT, 1 RUN, 4 FINISH, 3 WAIT, 8 LOADING_FEE, 2 STOP, -1 ERROR.
 */
public enum DownloadStatus {
    DEFAULT,
    WAIT,
    LOADING_FEE,
    RUN,
    STOP,
    ERROR,
    FINISH
}
