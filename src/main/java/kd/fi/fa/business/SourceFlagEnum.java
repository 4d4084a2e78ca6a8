package kd.fi.fa.business;

/**
 * 实物卡片的来源, 以枚举名保存在卡片的 sourceflag 上。
 */
public enum SourceFlagEnum {
    /** 租赁合同 */
    LEASECONTRACT,
    /** 初始化租赁合同 */
    INITLEASECONTRACT
}
