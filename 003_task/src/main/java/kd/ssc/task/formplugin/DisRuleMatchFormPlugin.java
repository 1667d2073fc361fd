/*
 * A task is compared side by side with a distribution-rule query row on this form. Before binding
 * data, it reads the "taskid" and "disrulequeryid" custom parameters and loads the shared center,
 * task type, bill type and organization of both records under the same aliases. It then writes
 * their names and IDs into paired labels and puts a failure icon beside each of the four ID pairs
 * that differ.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DisRuleMatchFormPlugin extends AbstractFormPlugin
{

	@Override
	public void beforeBindData(EventObject e)
	{
		super.beforeBindData(e);

		FormShowParameter showParam = this.getView().getFormShowParameter();
		// Both parameters are cast to String and parsed with Long.valueOf, so the caller must pass
		// numeric strings; a missing parameter makes the parse throw before anything is shown.
		String taskid = (String) showParam.getCustomParam("taskid");
		String disRuleQueryId = (String) showParam.getCustomParam("disrulequeryid");

		DynamicObject taskObj = getTaskData(Long.valueOf(taskid));
		DynamicObject disRuleObj = getDisRuleData(Long.valueOf(disRuleQueryId));
		setFormData(taskObj, disRuleObj);
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
	}

	private DynamicObject getTaskData(Long taskid)
	{
		String entityName = "task_task";
		QFilter idFilter = new QFilter("id", "=", taskid);
		// The aliases (sscid_id, ttype_id, btype_id, org_id and their name pairs) match those in
		// getDisRuleData, so setFormData reads both records with the same keys even though the
		// source fields differ, e.g. sscid here versus ssccenter there and billtype versus
		// taskbill.
		String selectFields = "id,sscid.id as sscid_id,sscid.name as sscid_name,tasktypeid.id as ttype_id,tasktypeid.name as ttype_name,"
				+
				"billtype.id as btype_id,billtype.name as btype_name,orgid.id as org_id,orgid.name as org_name";
		return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]
		{ idFilter });
	}

	private DynamicObject getDisRuleData(Long disRuleQueryId)
	{
		final String entityName = "task_disrule_query";
		final QFilter idFilter = new QFilter("id", "=", disRuleQueryId);
		final String selectFields = "id,ssccenter.id as sscid_id,ssccenter.name as sscid_name,tasktype.id as ttype_id,tasktype.name as ttype_name,"
				+
				"taskbill.id as btype_id,taskbill.name as btype_name,orgfield.id as org_id,orgfield.name as org_name";

		return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]
		{ idFilter });
	}

	private void setFormData(DynamicObject taskObj, DynamicObject disRuleObj)
	{
		// If either record was not found, every label and image is left unset rather than showing
		// half a comparison.
		if (taskObj == null || disRuleObj == null)
		{
			return;
		}

		//规则查询数据
		((Label) this.getControl("ssccenter_name")).setText(disRuleObj.getString("sscid_name"));
		((Label) this.getControl("ssccenter_id")).setText("ID: " + disRuleObj.getString("sscid_id"));

		((Label) this.getControl("tasktype_name")).setText(disRuleObj.getString("ttype_name"));
		((Label) this.getControl("tasktype_id")).setText("ID: " + disRuleObj.getString("ttype_id"));

		((Label) this.getControl("taskbill_name")).setText(disRuleObj.getString("btype_name"));
		((Label) this.getControl("taskbill_id")).setText("ID: " + disRuleObj.getString("btype_id"));

		((Label) this.getControl("org_name")).setText(disRuleObj.getString("org_name"));
		((Label) this.getControl("org_id")).setText("ID: " + disRuleObj.getString("org_id"));

		//当前任务数据
		((Label) this.getControl("ssccenter_name2")).setText(taskObj.getString("sscid_name"));
		((Label) this.getControl("ssccenter_id2")).setText("ID: " + taskObj.getString("sscid_id"));

		((Label) this.getControl("tasktype_name2")).setText(taskObj.getString("ttype_name"));
		((Label) this.getControl("tasktype_id2")).setText("ID: " + taskObj.getString("ttype_id"));

		((Label) this.getControl("taskbill_name2")).setText(taskObj.getString("btype_name"));
		((Label) this.getControl("taskbill_id2")).setText("ID: " + taskObj.getString("btype_id"));

		((Label) this.getControl("org_name2")).setText(taskObj.getString("org_name"));
		((Label) this.getControl("org_id2")).setText("ID: " + taskObj.getString("org_id"));

		// One failure icon is reused for all four mismatch markers, and a matching pair leaves its
		// image untouched. IDs are compared as strings, so a task center "1001" against a rule
		// center "1002" sets only ssccenter_image.
		String url = "/icons/pc/state/fail_28_28.png";
		//同比较任务数据查看与规则执行机构字段对应的值

		//当前匹配结果比较，对应的那边不一致则显示对应的X图

		if (!taskObj.getString("sscid_id").equals(disRuleObj.getString("sscid_id")))
		{
			((Image) this.getControl("ssccenter_image")).setUrl(url);
		}
		if (!taskObj.getString("ttype_id").equals(disRuleObj.getString("ttype_id")))
		{
			((Image) this.getControl("tasktype_image")).setUrl(url);
		}
		if (!taskObj.getString("btype_id").equals(disRuleObj.getString("btype_id")))
		{
			((Image) this.getControl("taskbill_image")).setUrl(url);
		}
		if (!taskObj.getString("org_id").equals(disRuleObj.getString("org_id")))
		{
			((Image) this.getControl("org_image")).setUrl(url);
		}
	}

}
