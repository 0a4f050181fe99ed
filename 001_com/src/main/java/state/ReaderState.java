package state;

import tts2.TtsManager;

/**
 * What the reader is busy with right now, as far as other parts of the app must respect it.
 */
public class ReaderState {

    /**
     * True when the reading position of the book file must not be moved to one synced from
     * another device: while the book is being read aloud, a jump would pull the voice away from
     * where the listener is.
     */
    public static boolean isSyncDisabled(String bookFile) {
        return bookFile != null && TtsManager.isPlayingFile(bookFile);
    }
}
