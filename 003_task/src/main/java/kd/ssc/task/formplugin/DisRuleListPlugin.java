/*
 * Task distribution rules are handled on this list page, which keeps the current shared-center ID
 * in the page cache under "sscid". The ID is seeded from the filter's default value when the
 * filter panel is built and refreshed on each matching search. After a successful operation the
 * plugin reacts by source or operate key: a Delete removes the matching rows from
 * task_disrule_query, "disrule_query" runs a one-time full sync of that table before opening it,
 * and "dismode_config" checks permission against the cached center before opening the
 * task_dis_mode bill. checkInitializeCompleted must run before initDisRuleQuery, because it loads
 * the paramObj record that initDisRuleQuery later marks as done.
 */
package kd.ssc.task.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务以规则方式自动分配列表插件
 */
public class DisRuleListPlugin extends TaskAbstractListPlugin
{

	private static final Log log = LogFactory.getLog(DisRuleListPlugin.class);

	/**
	 * Function-point ID passed as the last argument of PermissionServiceHelper.checkPermission
	 * when the dismode_config operation runs.
	 */
	public static final String DISMODE_CONFIG = "2VX1BCLSNX1=";

	/**
	 * Control-parameter record loaded by checkInitializeCompleted and saved back by
	 * initDisRuleQuery; it is null until the first check, and stays null when the isInitDisRule
	 * record is absent.
	 */
	private DynamicObject paramObj = null;

	@Override
	public void initialize()
	{
		super.initialize();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args)
	{
		super.filterContainerInit(args);

		// The cache is seeded only when no center is cached yet, so an already cached center is
		// kept.
		String ssc = (String) this.getPageCache().get("sscid");
		//若缓存中未保存共享中心id，
		if (ssc == null)
		{
			for (FilterColumn filCol : args.getCommonFilterColumns())
			{
				//从共享中心filter中获取默认共享中心ID缓存
				if ("ssccenter.name".equals(filCol.getFieldName()))
				{
					List<Object> ssccenters = filCol.getDefaultValues();
					// An empty default list ends the method with sscid unset; dismode_config then
					// shows the select-a-center tip, and the query view receives no center.
					if (ssccenters.size() == 0)
					{
						return;
					}

					// Only the first default value is cached, and it is cast to String.
					getPageCache().put("sscid", (String) ssccenters.get(0));
				}
			}
		}

	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args)
	{
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		//更新当前共享中心ID的缓存
		if (currentCommonFilter != null && "ssccenter.id".equals(currentCommonFilter.get("FieldName").get(0)))
		{
			getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));
		}

	}

	/**
	 * 执行操作后处理事件
	 * 
	 * @param e AfterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e)
	{
		super.afterDoOperation(e);

		// 如果操作成功
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess())
		{

			//规则配置页面删除规则后，同步删除规则查询页面对应的记录
			// 如果是删除操作，且删除成功
			if (e.getSource() instanceof Delete)
			{

				// Only keys that were actually deleted are used, so query rows whose task_disrule
				// points to a rule that failed to delete stay in place.
				List<Object> delIDs = e.getOperationResult().getSuccessPkIds();
				QFilter delFilter = new QFilter("task_disrule", "in", delIDs);

				DeleteServiceHelper.delete("task_disrule_query", new QFilter[]
				{ delFilter });

			}

			// 执行规则查询，首次点击“规则查询”
			// 先初始化任务规则查询表一次，标记为已初始化
			// 再打开规则查询页面
			if (e.getOperateKey().equals("disrule_query"))
			{
				// The full sync runs only while the isInitDisRule flag reads "0"; otherwise the
				// query page opens over its existing rows.
				boolean isInitCompleted = this.checkInitializeCompleted();
				if (!isInitCompleted)
				{
					this.initDisRuleQuery();
				}

				openDisRuleQueryView();
			}

			//执行任务分配配置，打开任务分配配置页面
			if (e.getOperateKey().equals("dismode_config"))
			{

				String sscId = getPageCache().get("sscid");

				// A blank value or "0" means no concrete center is selected, and the
				// Long.parseLong calls below need a numeric center ID.
				if (StringUtils.isBlank(sscId) || "0".equals(sscId))
				{
					this.getView().showTipNotification(
							ResManager.loadKDString("筛选条件请先选择一个共享中心。", "DisRuleListPlugin_1", "ssc-task-formplugin", new Object[0]));
					return;
				}

				String appId = this.getView().getFormShowParameter().getAppId();
				//获取当前操作用户id
				Long userId = RequestContext.get().getCurrUserId();

				//为 用户id_功能点id_共享中心id 三者组合判断权限
				int isPermission = PermissionServiceHelper.checkPermission(userId, Long.parseLong(sscId),
						"12", appId, "task_disrule", DISMODE_CONFIG);

				// Any permission result other than 1 is treated as denied.
				if (isPermission != 1)
				{
					this.getView()
							.showErrorNotification(
									ResManager.loadKDString("无“任务分配规则”的“分配模式配置”权限，请联系管理员。", "DisRuleListPlugin_2",
											"ssc-task-formplugin", new Object[0]));
					return;
				}

				// When the center has no distribution mode yet, disModeId stays null and
				// showDisModeBill opens a new bill instead of editing one.
				DynamicObject disMode = this.getDisModeBySscId(Long.parseLong(sscId));
				Long disModeId = null;
				if (disMode != null)
				{
					disModeId = disMode.getLong("id");
				}
				this.showDisModeBill(disModeId);
			}

		}
	}

	/**
	 * 列表项单击事件监听函数
	 * 
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);
	}

	/**
	 * 根据共享中心ID获取分配模式数据
	 * 
	 * @param sscId
	 * @return 分配模式数据，不存在时为null
	 */
	private DynamicObject getDisModeBySscId(Long sscId)
	{
		// Only the id field of the center's distribution-mode records is loaded; when several
		// match, the first returned one is used.
		QFilter qFilter = new QFilter("scenter.id", "=", sscId);

		DynamicObject[] disModeObjs = BusinessDataServiceHelper
				.load("task_dis_mode", "id", new QFilter[]
				{ qFilter });
		if (ArrayUtils.isNotEmpty(disModeObjs))
		{
			return disModeObjs[0];
		}
		else
		{
			return null;
		}
	}

	private void showDisModeBill(Long disModeId)
	{
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("task_dis_mode");
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		Map<String, Object> customParams = new HashMap<String, Object>();

		// A null or zero ID opens the modal bill in ADDNEW status, with the cached center passed
		// as the sscId custom parameter; any other ID opens that record in EDIT status with an
		// empty parameter map.
		if (disModeId == null || disModeId == 0)
		{
			// 传递共享中心和操作类型
			customParams.put("sscId", getPageCache().get("sscid"));

			billShowParameter.setStatus(OperationStatus.ADDNEW);
		}
		else
		{
			billShowParameter.setPkId(disModeId);

			billShowParameter.setStatus(OperationStatus.EDIT);
		}

		billShowParameter.setCustomParams(customParams);

		this.getView().showForm(billShowParameter);
	}

	/**
	 *点击任务规则执行后，打开任务规则查询界面
	 */
	private void openDisRuleQueryView()
	{
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("task_disrule_query");
		showParameter.setFormId("bos_list");

		// The cached center goes to the list as the sscid custom parameter, and the filter panel
		// is hidden.
		showParameter.setCustomParam("sscid", getPageCache().get("sscid"));

		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		showParameter.setShowFilter(false);
		this.getView().showForm(showParameter);

	}

	/**
	 * 检查任务规则查询表，是否数据已经初始化了
	 * 
	 */
	private boolean checkInitializeCompleted()
	{
		//默认已经初始化，不再处理
		boolean isInitCompleted = true;

		// The method defaults to completed, so a missing record or an empty or non-"0" paramvalue
		// skips the sync; only the exact value "0" returns false. Loading into the paramObj field
		// is what lets initDisRuleQuery save the flag afterwards.
		String entityName = "task_paramcontrol";
		String selectProp = "paramname,paramvalue";
		QFilter nameFilter = new QFilter("paramname", "=", "isInitDisRule");
		paramObj = BusinessDataServiceHelper.loadSingle(entityName, selectProp, new QFilter[]
		{ nameFilter });
		if (paramObj == null)
		{
			// A missing record is only logged, and returning true means the sync is never
			// triggered from here.
			log.error("共享系统控制参数isInitDisRule丢失，请尽快处理。");
			return isInitCompleted;
		}
		String isInitDisRule = paramObj.getString("paramvalue");
		if (StringUtils.isNotEmpty(isInitDisRule))
		{
			if ("0".equals(isInitDisRule))
			{
				isInitCompleted = false;
			}
		}
		return isInitCompleted;

	}

	/**
	 * 初始化更新任务规则查询表，初始化期间是全量更新
	 * 
	 */
	private void initDisRuleQuery()
	{

		QFilter disRuleFilter = null;

		DisRuleDataSyncHelper disRuleDataSync = new DisRuleDataSyncHelper();
		// 数据全量同步
		disRuleDataSync.keepDataSync(disRuleFilter);

		// The flag becomes "1" only after the sync call returns, so a sync that throws leaves it
		// at "0" and the next click runs the sync again.
		if (paramObj != null)
		{
			paramObj.set("paramvalue", "1");

			// 标记任务规则查询表已初始化
			SaveServiceHelper.save(new DynamicObject[]
			{ paramObj });
		}
	}

}
