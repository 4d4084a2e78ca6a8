/* Stand-in for the kd.bos platform (not the platform itself): the rows a query gives, read once. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    /** The data set without repeated rows. */
    DataSet distinct();
}
