package kd.fi.fa.business.depreciation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 系统预置的折旧方法类型(fa_depremethod.type)。"5" 为工作量法。
 */
public class SystemDepreMethod {

    /** 按日折旧的折旧方法类型: 预计使用量以天计 */
    public static final Set<String> DAYDEPRE_SET = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("6")));
}
