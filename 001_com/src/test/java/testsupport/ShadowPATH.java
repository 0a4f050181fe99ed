package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.torbedor.iReader.app.PATH;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.TempDirectory;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * PATH in the tests (named in robolectric.properties). The app keeps its own files (internal
 * plug-ins, books, caches, logs) under a fixed "/data/data/&lt;package&gt;/", which under Robolectric
 * is the machine's disk: shared by every run, and not writable on every machine. Here that
 * "/data/data/" is a folder of this JVM, deleted when the JVM ends, and FreshStart empties it at
 * each start of the app. PATH's code runs as written; only the folder moves.
 */
@Implements(PATH.class)
public class ShadowPATH {

    private static final String DEVICE = "/data/data/";

    /** Where a device has "/data/data/". */
    public static final String DATA_DATA = new TempDirectory("app-disk").getBasePath() + DEVICE;

    private static String moved(String path) {
        return DATA_DATA + path.substring(DEVICE.length());
    }

    @Implementation
    protected static String getDataDataRoot() {
        return moved(reflector(Original.class).getDataDataRoot());
    }

    @Implementation
    protected static boolean isInternalBook(String path) {
        boolean here = path != null && path.startsWith(DATA_DATA);
        return reflector(Original.class).isInternalBook(here ? DEVICE + path.substring(DATA_DATA.length()) : path);
    }

    @Implementation
    protected static String getCollectApk() {
        return moved(reflector(Original.class).getCollectApk());
    }

    @Implementation
    protected static String getInstallApk() {
        return moved(reflector(Original.class).getInstallApk());
    }

    @Implementation
    protected static String getCloudCachePath() {
        return moved(reflector(Original.class).getCloudCachePath());
    }

    @ForType(PATH.class)
    interface Original {
        @Static @Direct String getDataDataRoot();

        @Static @Direct boolean isInternalBook(String path);

        @Static @Direct String getCollectApk();

        @Static @Direct String getInstallApk();

        @Static @Direct String getCloudCachePath();
    }
}
