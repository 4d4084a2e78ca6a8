/*
 * Stand-in for the kd.bos platform (not the platform itself): the cache of the objects read from a
 * table. The stand-in store keeps no such cache (every load reads the store), so there is nothing
 * to drop.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String tableName;

    public DataEntityCacheManager(String tableName) {
        this.tableName = tableName;
    }

    /** Drops the cached objects of the table. */
    public void removeByDt() {
    }
}
