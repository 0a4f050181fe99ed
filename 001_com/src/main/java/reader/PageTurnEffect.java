package reader;

/**
 * Draws a page-turn effect over the reader. The engine's page messages drive it: onRefresh when
 * the page is redrawn (the two values of the message and the reader's zoom), onMove while the
 * page is dragged (the drag position).
 */
public interface PageTurnEffect {

    void onRefresh(int first, int second, float scaleFactor);

    void onMove(int position);
}
