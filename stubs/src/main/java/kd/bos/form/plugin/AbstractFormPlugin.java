/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** Base of form plugins: every lifecycle method does nothing until a plugin overrides it. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.<T>getControl(key);
    }

    /** Registers this plugin as click listener of the controls with these keys. */
    public void addClickListeners(String... keys) {
        if (keys == null || !(this instanceof ClickListener)) {
            return;
        }
        for (String k : keys) {
            Control c = getControl(k);
            if (c != null) {
                c.addClickListener((ClickListener) this);
            }
        }
    }

    /** Registers this plugin as item click listener of the controls (toolbars, menus) with these keys. */
    public void addItemClickListeners(String... keys) {
        if (keys == null || !(this instanceof ItemClickListener)) {
            return;
        }
        for (String k : keys) {
            Control c = getControl(k);
            if (c != null) {
                c.addItemClickListener((ItemClickListener) this);
            }
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterCopyData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }

    @Override
    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent e) {
    }

    @Override
    public void click(EventObject e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
