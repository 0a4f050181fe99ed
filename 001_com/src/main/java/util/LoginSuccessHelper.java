package util;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Collection helpers.
 */
public class LoginSuccessHelper {

    /**
     * A set holding the given values (for example a whitelist of url schemes).
     */
    public static HashSet<String> toHashSet(String[] values) {
        return new HashSet<String>(Arrays.asList(values));
    }
}
