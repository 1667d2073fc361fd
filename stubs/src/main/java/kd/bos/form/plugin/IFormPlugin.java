/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The lifecycle a form plugin goes through; the view calls these. */
public interface IFormPlugin extends kd.bos.form.IConfirmCallBack {
    void setView(IFormView view);

    IFormView getView();

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterCopyData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }
}
