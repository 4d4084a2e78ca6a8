/* Stand-in for the kd.bos platform (not the platform itself): array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** The items of the first array followed by those of the second, in an array of the first's type. */
    public static Object[] addAll(Object[] first, Object[] second) {
        Object[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
