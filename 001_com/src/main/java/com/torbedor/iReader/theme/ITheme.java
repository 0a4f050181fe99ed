package com.torbedor.iReader.theme;

/**
 * A skin of the app: the names of the built-in skins and the skin bookkeeping.
 */
public interface ITheme {

    /**
     * Name of the built-in look, which uses the app's own resources.
     */
    String DEFAULT_SKIN_NAME = "default";

    /**
     * Name of the skin bundled in the assets as zy.skin.
     */
    String WHITE_SKIN_NAME = "white";

    void addThemeByThemeName(String name);

    void updateThemeByThemeName(String name);

    void deleteThemeByThemeName(String name);

    /**
     * True when the given skin name means the app's own resources are in use.
     */
    boolean isCurrDefaultSkin(String skinName);
}
