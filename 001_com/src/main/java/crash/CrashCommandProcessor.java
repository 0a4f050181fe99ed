/*
 * Scans the "apminsight/crashCommand" directory under the app's files directory and passes each
 * file whose name starts with command "0" to handleCommand, splitting the name on underscores. A
 * deletion is attempted for each file whether its command matched or not, so each command is
 * consumed at most once. A failure on one file is reported under "NPTH_CATCH", and the file is
 * still deleted before the loop moves on.
 */
package crash;

import apm.ExceptionReporter;
import apm.PlatformInfo;

import java.io.File;

public class CrashCommandProcessor {
    public static void processCommands() {
        File commandDir = new File(PlatformInfo.getContext().getFilesDir(), "apminsight/crashCommand");
        if (!commandDir.exists()) {
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read, so this guard
        // keeps the loop from throwing.
        File[] files = commandDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                // file name is "<command>_<timestamp>"
                String[] args = file.getName().split("_");
                if (args[0].equals(String.valueOf(0))) {
                    handleCommand(args);
                }
                file.delete();
            } catch (Throwable e) {
                ExceptionReporter.getInstance().report("NPTH_CATCH", e);
                try {
                    file.delete();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void handleCommand(String... args){
    }
}
