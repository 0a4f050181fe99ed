package app.path;

/**
 * Final class that adds no members to those of BasePathSupport.
 */
public final class PathSupport extends BasePathSupport {
}
