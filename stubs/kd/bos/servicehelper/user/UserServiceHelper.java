/*
 * Stand-in for the kd.bos platform (not the platform itself): users, from the store's bos_user
 * records; the rows of a user's entry "entryentity" are the organisations (departments) the user
 * belongs to, the first one not marked part-time (parttime) being the main one.
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static DynamicObject getCurrentUser(String fields) {
        return Store.load("bos_user", getCurrentUserId());
    }

    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        long first = 0L;
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            if (first == 0L) {
                first = row.getLong("dept_id");
            }
            if (!row.getBoolean("parttime")) {
                return row.getLong("dept_id");
            }
        }
        return first;
    }

    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                orgs.add(row.getLong("dept_id"));
            }
        }
        return orgs;
    }
}
