/* Stand-in for the kd.bos platform (not the platform itself): the rows picked in a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
