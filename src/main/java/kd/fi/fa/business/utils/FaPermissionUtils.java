/*
 * Narrows organizations to those that have asset books and are also in the current user's
 * permission list for an entity, and picks a default among them. Both public list methods go
 * through bookAndPermissionOrgs and differ only in the book filter and the permission item.
 * getDefaultAcctOrg picks from a list like the ones they return.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 固定资产权限工具类
 */
public class FaPermissionUtils {

    /**
     * 有资产账簿, 且当前用户在其上有该实体权限的组织。
     *
     * @param pageId   页面
     * @param entityId 实体
     * @return 组织id
     */
    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityId) {
        // A null book filter and null permission item mean every book counts, whatever its status.
        return bookAndPermissionOrgs(null, entityId, null);
    }

    /**
     * 默认核算组织: 当前用户的主组织在其中时取主组织, 否则取第一个。
     *
     * @param orgIds 可选的组织
     * @return 组织id, 没有可选组织时为 null
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(UserServiceHelper.getCurrentUserId());
        // The user's main organization wins when present; otherwise the first element is used,
        // which follows the order of the book query.
        return orgIds.contains(mainOrgId) ? mainOrgId : orgIds.get(0);
    }

    /**
     * 有已启用资产账簿, 且当前用户在其上有该实体权限项的组织。
     *
     * @param pageId     页面
     * @param entityId   实体
     * @param permItemId 权限项
     * @return 组织id
     */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permItemId) {
        // Only books whose status is "C" count here.
        return bookAndPermissionOrgs(new QFilter("status", "=", "C").toArray(), entityId, permItemId);
    }

    /**
     * 有(满足条件的)资产账簿, 且当前用户在其上有该实体权限(项)的组织。
     */
    private static List<Long> bookAndPermissionOrgs(QFilter[] bookFilters, String entityId, String permItemId) {
        // The LinkedHashSet drops organizations that have several books but keeps query order,
        // which decides the fallback of getDefaultAcctOrg.
        Set<Long> bookOrgs = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "org", bookFilters)) {
            bookOrgs.add(book.getLong("org"));
        }
        List<Long> permOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), entityId, permItemId);
        List<Long> orgs = new ArrayList<>(bookOrgs);
        // The intersection keeps book order. For example, book orgs [3,1,2] and permitted [2,3]
        // give [3,2].
        orgs.retainAll(permOrgs);
        return orgs;
    }
}
