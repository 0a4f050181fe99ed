package app.theme;

/**
 * String constants for attribute names in a theme XML namespace: a flag allowing dimension
 * resource ids, dynamic visibility, dynamic background and a theme mode.
 */
public class ThemeAttrs {

    public static final String THEME_NAMESPACE = "http://schemas.android.com/android/theme";

    /**
     * 是否允许当前View使用尺寸资源 id
     */
    public static final String ENABLE_DYNC_DIMEN = "enableDyncDimen";

    /**
     * 动态指定ＶＩＥＷ的visible属性
     */
    public static final String DYNC_VISIBLE = "dyncVisible";

    /**
     * 动态指定ＶＩＥＷ的background属性
     */
    public static final String DYNC_BACKGROUND = "dyncBackground";

    public static final String THEME_MODE = "themeMode";
}
