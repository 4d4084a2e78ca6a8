package kd.fi.fa.business;

/**
 * 实物卡片的业务状态, 以枚举名保存在卡片的 bizstatus 上。
 */
public enum BizStatusEnum {
    /** 已删除 */
    DELETE,
    /** 合并中 */
    MERGING
}
