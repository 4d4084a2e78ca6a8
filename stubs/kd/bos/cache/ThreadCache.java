/* Stand-in for the kd.bos platform (not the platform itself): values kept for one thread's work (an import batch). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static <T> T get(String key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    /** As get(key, supplier); the flag (whether to keep the value) is always taken as yes here. */
    public static <T> T get(String key, Supplier<T> supplier, boolean keep) {
        return get(key, supplier);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
