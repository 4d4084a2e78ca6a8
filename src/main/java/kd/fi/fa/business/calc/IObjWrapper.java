package kd.fi.fa.business.calc;

/**
 * 财务卡片计算所读写的对象: 数据包或界面模型。
 */
public interface IObjWrapper {

    /** 取字段值 */
    Object getValue(String key);

    /** 设置字段值 */
    void setValue(String key, Object value);
}
