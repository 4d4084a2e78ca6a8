package kd.fi.fa.business.busypluginswitch;

/**
 * 财务相关的过滤字段。
 */
public class FinSwitchConstants {

    /** 账簿折旧用途的"税务折旧"标识 */
    public static final String depreUseTaxdepre = "depreuse.taxdepre";
}
