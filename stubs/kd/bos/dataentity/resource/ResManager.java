/* Stand-in for the kd.bos platform (not the platform itself): resource texts; the given text is the text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
