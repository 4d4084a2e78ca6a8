package kd.fi.fa.common.util;

import java.io.Serializable;

/**
 * 二元组
 *
 * @param <T1> 第一个值的类型
 * @param <T2> 第二个值的类型
 */
public class Tuple<T1, T2> implements Serializable {

    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
