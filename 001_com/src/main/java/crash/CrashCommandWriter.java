/*
 * Drops an empty marker file named "0_<currentTimeMillis>" into the "apminsight/crashCommand"
 * directory that CrashCommandProcessor scans. requestWrite lets only the first caller in the
 * process try the write, and writeCrashCommand returns true only when crash config is enabled and
 * file creation does not throw.
 */
package crash;

import apm.PlatformInfo;
import crashconfig.CrashConfig;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashCommandWriter {

    public static AtomicBoolean writeGuard = new AtomicBoolean(false);

    /**
     * The check and the set sit in one synchronized block, so two racing callers cannot both pass.
     * Once the flag is set, later calls return false even if the first write failed.
     */
    public static boolean requestWrite() {
        synchronized (writeGuard) {
            if (writeGuard.get()) {
                return false;
            }
            writeGuard.set(true);
        }
        return writeCrashCommand();
    }

    public static boolean writeCrashCommand(){
        if(!CrashConfig.isEnabled()){
            return false;
        }
        try{
            File path = new File(PlatformInfo.getAppContext().getFilesDir(), "apminsight/crashCommand");
            path.mkdirs();
            // Command "0" before the underscore is the only one CrashCommandProcessor hands to
            // handleCommand.
            String fileName = String.valueOf(0) + "_" + System.currentTimeMillis();
            File crashCmd = new File(path, fileName);
            crashCmd.createNewFile();
            return true;
        } catch (Throwable t) {

        }
        return false;
    }
}
