/*
 * Stand-in for the kd.bos platform (not the platform itself): which records of a base data entity
 * an organisation may use. Records of an entity with a use-organisation field (useorg) belong to
 * that organisation, or to all when it is empty; other entities are shared by all organisations.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("useorg") == null) {
            return QFilter.of("1 = 1");
        }
        return new QFilter("useorg", "=", orgId).or(new QFilter("useorg", "is null", null));
    }
}
