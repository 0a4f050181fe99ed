// Stand-in for the APM crash monitor SDK (com.apm.insight), which no registry serves: the ways
// the monitor may end the process after a crash.
package com.apm.insight;

public enum ExitType {
    NONE,
    EXCEPTION,
    KILL
}
