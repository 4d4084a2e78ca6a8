/*
 * Writes one fa_illegaloperatelog row per call, stamped with the current user from RequestContext
 * and the current time, and saves it at once through SaveServiceHelper.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 固定资产操作日志
 */
public class FaOperateLogUtil {

    /**
     * 记录非法操作日志(fa_illegaloperatelog)
     *
     * @param orgId      核算组织
     * @param entityId   单据标识
     * @param operateKey 操作标识
     * @param message    日志内容
     */
    public static void insetFaIllegalOperateLog(String orgId, String entityId, String operateKey, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fa_illegaloperatelog");
        // orgId arrives as text and must parse as a decimal long; otherwise Long.valueOf throws
        // NumberFormatException before anything is saved.
        log.set("org", Long.valueOf(orgId));
        log.set("entityid", entityId);
        log.set("operatekey", operateKey);
        log.set("message", message);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
