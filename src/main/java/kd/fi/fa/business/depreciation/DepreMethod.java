package kd.fi.fa.business.depreciation;

import java.util.Set;

/**
 * 折旧方法(fa_depremethod)的类型。
 */
public class DepreMethod {

    /** 按日折旧的折旧方法类型, 与系统预置的相同 */
    public static final Set<String> DAYDEPRE_SET = SystemDepreMethod.DAYDEPRE_SET;
}
