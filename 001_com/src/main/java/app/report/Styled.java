package app.report;

/**
 * Implemented by types that report a style name through getStyleName.
 */
public interface Styled {
    /**
     * @return 样式名字
     */
    String getStyleName();
}
