/*
 * Adapts a form data model to IObjWrapper so the fin card calculations read and write through the
 * model, where each set goes through model.setValue and fires field change events.
 */
package kd.fi.fa.business.calc;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 以界面模型作为计算对象: 通过模型赋值, 会触发字段的值变化事件。
 */
public class DataModelWrapper implements IObjWrapper {

    private final IDataModel model;

    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public Object getValue(String key) {
        return model.getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }
}
