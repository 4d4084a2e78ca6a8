/* Stand-in for the kd.bos platform (not the platform itself): text checks, as the dataentity package's. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
