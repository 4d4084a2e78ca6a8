/* Stand-in for the kd.bos platform (not the platform itself): a row of a query's data set. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
