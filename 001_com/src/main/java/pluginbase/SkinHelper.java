package pluginbase;

/**
 * Skin access handed to plugins through APP.getSkinHelper().
 */
public class SkinHelper {
}
