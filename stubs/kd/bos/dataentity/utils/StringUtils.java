/* Stand-in for the kd.bos platform (not the platform itself): text checks. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A value is blank when it is null or its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }
}
