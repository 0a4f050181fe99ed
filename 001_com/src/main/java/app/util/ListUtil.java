package app.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List helpers.
 */
public class ListUtil {

    /**
     * The items of list that are not in other, in list's order. A null list gives an empty
     * result; a null other removes nothing.
     */
    public static <T> List<T> diff(List<T> list, List<T> other) {
        List<T> result = new ArrayList<T>();
        if (list == null) {
            return result;
        }
        Set<T> exclude = other == null ? new HashSet<T>() : new HashSet<T>(other);
        for (T item : list) {
            if (!exclude.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
