package app.jump;

/**
 * Remembers whether the shelf layout has been built. Shelf fragments set it when they create
 * their view.
 */
public class ShelfLayoutHelper {

    public static volatile boolean layoutEnabled;

    public static void setLayoutEnabled(boolean enabled) {
        layoutEnabled = enabled;
    }
}
