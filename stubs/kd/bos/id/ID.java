/* Stand-in for the kd.bos platform (not the platform itself): new keys, from the stand-in store's sequence. */
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
