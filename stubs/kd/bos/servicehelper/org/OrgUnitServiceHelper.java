/*
 * Stand-in for the kd.bos platform (not the platform itself): organisation relations, from the
 * store's bos_org_relation records (an organisation of one view related to one of another view).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    /** The organisations of view fromViewType that relate to orgId of view viewType, orgId itself first when asked. */
    public static List<Long> getFromOrgs(String viewType, Long orgId, String fromViewType, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        for (DynamicObject r : Store.stored("bos_org_relation")) {
            if (viewType.equals(r.getString("toviewtype")) && fromViewType.equals(r.getString("fromviewtype"))
                    && r.getLong("toorg_id") == orgId && !orgs.contains(r.getLong("fromorg_id"))) {
                orgs.add(r.getLong("fromorg_id"));
            }
        }
        return orgs;
    }
}
