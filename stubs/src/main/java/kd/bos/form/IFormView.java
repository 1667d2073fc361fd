/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    <T> T getService(Class<T> type);

    void addPlugin(IFormPlugin plugin);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void setVisible(Boolean visible, String... keys);

    void setVisible(Boolean visible, int row, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void openUrl(String url);

    void download(String url);

    void setFormTitle(LocaleString title);

    void setStatus(kd.bos.bill.OperationStatus status);

    kd.bos.bill.OperationStatus getStatus();

    void refresh();

    String getServiceAppId(String pageId);

    void createControlIndex(java.util.List<Control> controls);
}
