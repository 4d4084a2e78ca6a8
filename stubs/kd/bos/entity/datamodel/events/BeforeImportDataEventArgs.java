/* Stand-in for the kd.bos platform (not the platform itself): one source row of an import, before its bill is built. */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source, sourceData, option);
    }
}
