package kd.fi.fa.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 固定资产常用过滤条件
 */
public class FaQFilter {

    /**
     * 单据选择实物卡片的公共条件: 已审核、非备份、业务状态为就绪(没有被其他单据占用)的卡片; 组织条件由调用方加。
     *
     * @param filters  过滤条件, 在其中追加
     * @param orgId    组织
     * @param entityId 单据实体
     */
    public static void realCardF7CommonFilter(List<QFilter> filters, long orgId, String entityId) {
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("isbak", "=", false));
        filters.add(new QFilter("bizstatus", "=", "READY"));
    }
}
