package guide;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Decides which one-time guides are due. A guide's name is its SPHelperTemp key and holds true
 * once it was shown (GuidePopManager writes it when it shows one). The start screen records
 * whether this install runs as a new user (1001) or an upgraded one (1002).
 */
public class GuideManager {
    public static final int USER_NEW = 1001;
    public static final int USER_OLD = 1002;
    public static final String KEY_USER_TYPE = "GuideUserType";
    public static final String KEY_GUIDE_VERSION = "GuideVersion";

    /** The guides GuidePopManager shows once. */
    public static final String[] GUIDES = {"GuideBookshelfSlide", "GuideReadCenter"};

    /**
     * New user: every guide is due again.
     */
    public static void showDefaultGuide() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setInt(KEY_USER_TYPE, USER_NEW);
        for (String guide : GUIDES) {
            sp.setBoolean(guide, false);
        }
    }

    /**
     * Upgraded user: guides already seen stay seen; the version they upgraded to is kept.
     */
    public static void showGuideForVersion(String version) {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setInt(KEY_USER_TYPE, USER_OLD);
        sp.setString(KEY_GUIDE_VERSION, version);
    }

    public static boolean shouldShow(String guideName) {
        return !SPHelperTemp.getInstance().getBoolean(guideName, false);
    }

    /**
     * True once per key, and only while this install runs as that user type. The caller shows the
     * guide itself, so the key is marked shown here.
     */
    public static boolean shouldShow(String key, int userType) {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        if (sp.getInt(KEY_USER_TYPE, 0) != userType) {
            return false;
        }
        String guideName = key + "_" + userType;
        if (!shouldShow(guideName)) {
            return false;
        }
        sp.setBoolean(guideName, true);
        return true;
    }

    public static boolean shouldShowGuide(String uniqueKey) {
        return shouldShow(uniqueKey, USER_OLD);
    }
}
