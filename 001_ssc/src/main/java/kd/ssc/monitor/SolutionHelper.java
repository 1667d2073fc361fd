/*
 * Opens the solution linked to a scenario definition. It reads the ssc_scenario_def record for
 * defId and shows a tip when no solution is linked. Otherwise it opens the ssc_solution bill
 * read-only in a new main tab and passes the definition's preset flag along.
 */
package kd.ssc.monitor;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SolutionHelper {
	public static void openSolutionForm(IFormView formView, Long defId) {
		QFilter filter = new QFilter("id", "=", defId);
		QFilter[] qFilters = { filter };
		DynamicObject scenarioDefDo = QueryServiceHelper.queryOne("ssc_scenario_def",
				"id,createorg,preset,solution",
				qFilters);
		boolean isPreset = scenarioDefDo.getBoolean("preset");
		// Only id, createorg, preset and solution are selected, and only preset and solution are
		// used below.
		Long solutionId = scenarioDefDo.getLong("solution");
		// 如果solutionId为0，则视作还没有创建解决方案，提示提示语
		if (solutionId == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("当前场景无解决方案，如需维护，需切换至场景定义进行新增维护。", "SolutionHelper_0", "ssc-task-common"));
		}
		else {
			//存在solutionId的情况下,打开解决方案
			BillShowParameter billShowParameter = new BillShowParameter();
			// 设置所要打开的单据主键及表单标识
			billShowParameter.setPkId(solutionId);
			// VIEW status opens the solution for reading, not editing.
			billShowParameter.setStatus(OperationStatus.VIEW);
			billShowParameter.setFormId("ssc_solution");
			// 设置弹出页面打开方式
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 添加自定义参数
			billShowParameter.setCustomParam("isPreset", isPreset);
			// 在新标签页显示解决方案
			formView.showForm(billShowParameter);
		}
	}
}
