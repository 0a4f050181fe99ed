/*
 * Single-method callback asking an implementer to reload its content.
 */
package gallery;

/**
 * 刷新接口
 */
public interface Refreshable {
    void refresh();
}
