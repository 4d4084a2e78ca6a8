/*
 * Adapts a plain DynamicObject, such as a fin card built during import, to IObjWrapper, with reads
 * and writes going straight to its properties and no model events.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以数据包(如导入时生成的财务卡片)作为计算对象。
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public Object getValue(String key) {
        return obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        obj.set(key, value);
    }
}
