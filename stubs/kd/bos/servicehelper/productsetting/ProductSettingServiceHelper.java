/*
 * Stand-in for the kd.bos platform (not the platform itself): product settings. A feature of an
 * application is black-listed when the store holds a bos_blackfeature record for it.
 */
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductSettingServiceHelper {
    public static boolean hasBlackFeature(String app, String feature) {
        return QueryServiceHelper.exists("bos_blackfeature",
                new QFilter("app", "=", app).and("feature", "=", feature).toArray());
    }
}
