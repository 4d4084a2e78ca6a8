/* Stand-in for the kd.bos platform (not the platform itself): collection checks. */
package kd.bos.orm.util;

import java.util.Collection;

/**
 * Null collections count as empty and share no elements.
 */
public class CollectionUtils {
    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return false;
        }
        for (Object o : a) {
            if (b.contains(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
