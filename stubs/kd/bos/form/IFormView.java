/* Stand-in for the kd.bos platform (not the platform itself): what a form shows a person. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    <T> T getService(Class<T> serviceClass);

    IFormView getViewNoPlugin(String pageId);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void setStatus(kd.bos.bill.OperationStatus status);
}
