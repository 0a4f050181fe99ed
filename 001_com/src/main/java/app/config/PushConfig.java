/*
 * Build-time constants: a debug switch, package name, build type, version name, a test switch, an
 * empty default tag and a 3000 ms timeout value.
 */
package app.config;

public final class PushConfig {
    /** 是否开启调试模式 */
    public static final boolean DEBUG = false;
    /** 包名 */
    public static final String PACKAGE_NAME = "com.pushsdk";
    /** 构建类型 */
    public static final String BUILD_TYPE = "release";
    public static final String DEFAULT_TAG = "";
    public static final int TIMEOUT_MS = 3000;
    /** 版本名 */
    public static final String VERSION_NAME = "3.0.0";
    public static final boolean ENABLE_TEST = false;
}
