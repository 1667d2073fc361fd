/*
 * Edit-form plugin for task types that keeps the quality-judge flag and the task level consistent.
 * Setting "qualityjudge" to "1", either by hand or through import, blanks "tasklevel". During
 * import, each row's number and current-language name are checked for uniqueness within the file
 * through TaskImportHelper. After binding, edit status locks number and organization. The
 * quality-judge flag is locked once any task_taskbill_child or task_disrule record refers to this
 * task type.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class TaskTypePlugin extends AbstractFormPlugin implements ItemClickListener{

    @Override
    public void initialize() {
    	// Item clicks on the main toolbar and the advanced-container toolbar are routed to this
    	// plugin.
    	this.addItemClickListeners( new String[]{"tbmain"});
    	this.addItemClickListeners(new String[]{"advcontoolbarap"});

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
    	super.beforeImportData(e);
    	JSONObject row = (JSONObject) e.getSourceData();
    	TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
    	// The name is a multilingual JSON object; only the entry for the current request language
    	// is checked.
    	TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
    	super.afterImportData(e);
    	this.checkTaskLevelFieldAfterImport();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    	String key = e.getProperty().getName();
    	IDataModel model = (IDataModel) this.getModel();
    	if(key.equals("qualityjudge")){
    		Object newValue=e.getChangeSet()[0].getNewValue();
    		// Only a change to "1" acts; here the level is set to a single space, whereas after
    		// import it is set to an empty string.
    		if(!Objects.isNull(newValue) &&"1".equals(newValue)){
    			model.setValue("tasklevel", " ");
    		}

    	}


    }

    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	 OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
    	 // Number and organization cannot be changed while the form is in edit status.
    	 if(opStatus.equals(OperationStatus.EDIT)){
    		 this.getView().setEnable(Boolean.FALSE, new String[] {"number","orgfield"});
    	 };
    	 Object id = this.getModel().getValue("id");
    	 boolean taskbillflag = this.isExistInTaskbill(id);
    	 boolean disruleflag = this.isExistInDisrule(id);
    	 // Either lookup finding a row locks the flag, whatever the form status.
    	 if(taskbillflag || disruleflag){

    		 this.getView().setEnable(Boolean.FALSE, new String[] {"qualityjudge"});

    	 }


    }


    /**
     * Returns true when at least one task_taskbill_child record has this task type; only the id
     * column is fetched.
     */
    private boolean isExistInTaskbill(Object fid) {
        boolean flag = false;
        QFilter filter1 = new QFilter("tasktype.id", "=", fid);
        DynamicObject result =  QueryServiceHelper.queryOne("task_taskbill_child", "id", new QFilter[]{filter1});
        if ( result != null ) {
            flag = true;
        }
        return flag;
    }

    /**
     * Same check against task_disrule records.
     */
    private boolean isExistInDisrule(Object fid){
        boolean flag = false;
        QFilter filter1 = new QFilter("tasktype.id", "=", fid);
        DynamicObject result =  QueryServiceHelper.queryOne("task_disrule", "id", new QFilter[]{filter1});
        if ( result != null ) {
            flag = true;
        }
        return flag;
    }


    /**
     * Applies the quality-judge rule to imported data: when "qualityjudge" is "1" and a level is
     * present, the level is emptied.
     */
    private void checkTaskLevelFieldAfterImport() {
        IDataModel model = this.getModel();
        String qualityJudge = (String) model.getValue("qualityjudge");
        String taskLevel = (String) model.getValue("tasklevel");
        if("1".equals(qualityJudge) && StringUtils.isNotEmpty(taskLevel)){
            model.setValue("tasklevel", "");
        }

    }

}
