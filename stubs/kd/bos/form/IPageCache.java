/* Stand-in for the kd.bos platform (not the platform itself): a form's page cache, a string map. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();
}
