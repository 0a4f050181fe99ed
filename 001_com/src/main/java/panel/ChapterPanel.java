package panel;

/**
 * A chapter panel shown beside the page; refresh brings it up to the reader's current chapter.
 */
public interface ChapterPanel {

    void refresh();
}
