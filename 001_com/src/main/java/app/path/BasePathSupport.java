package app.path;

/**
 * Base of PathSupport. No caller uses any path behaviour of it yet.
 */
public class BasePathSupport {
}
