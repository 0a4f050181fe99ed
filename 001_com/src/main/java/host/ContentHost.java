package host;

/**
 * Marks the activity that hosts the main content (the tab pages).
 */
public interface ContentHost {
}
