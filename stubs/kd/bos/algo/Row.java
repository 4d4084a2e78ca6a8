/* Stand-in for the kd.bos platform (not the platform itself): a row of a query's data set. */
package kd.bos.algo;

public interface Row {
    Long getLong(String field);

    String getString(String field);
}
