/* Stand-in for the kd.bos platform (not the platform itself): collection checks, as the orm package's. */
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
