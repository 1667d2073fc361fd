/*
 * Reads and writes task_partaskinst records, each one a parallel task flow instance tied to a
 * shared center, a task type and a business bill. Creation stamps the start time and PROCESSING
 * status and returns the new primary key, or -1 on failure. updateInstStatus later stamps the end
 * time for any other status. The lookup methods return the instance id, whether it is archived
 * (FAILED or REPULSE) or its flow definition id.
 */
package kd.ssc.task.partask.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;

public class ParTaskFlowInstServiceImpl implements ParTaskFlowInstService {

	private static final Log log = LogFactory.getLog(ParTaskFlowInstServiceImpl.class);

	@Override
	public void updateInstStatus(long instId, FlowInstEnum flowInstEnum) {

		//查询并行任务实例
		DynamicObject flowInst = BusinessDataServiceHelper.loadSingle(instId, "task_partaskinst", "ptstatus, ptendtime");

		//更新实例的状态
		flowInst.set("ptstatus", flowInstEnum.getValue());

		// Any status other than PROCESSING ends the instance, so ptendtime records the moment of
		// this update.
		if (flowInstEnum != FlowInstEnum.PROCESSING) {
			//更新实例结束时间为当前时间
			flowInst.set("ptendtime", new Date());
		}

		SaveServiceHelper.save(new DynamicObject[]{flowInst});
	}

	@Override
	public Long CreateParTaskIns(Long sscid, Long billtype, String billId, Long flowCode, Long workFlowId) {
		return saveIns(sscid, billtype, billId, flowCode, workFlowId);
	}

	@Override
	public Long findParTaskIns(String sscid, Long billtype, String billId) {
		QFilter[] qFilters = new QFilter[]{
			new QFilter("sscid", "=", sscid),
			new QFilter("billtype", "=", billtype),
			new QFilter("billid", "=", billId),
		};
		//查询并行任务实例
		@SuppressWarnings("rawtypes")
		List results = QueryServiceHelper.queryPrimaryKeys("task_partaskinst", qFilters, null, 1);
		// -1 signals that no instance exists for this center, task type and bill; at most one key
		// is fetched, so if there are duplicates only one of them is returned.
		if (results.isEmpty()) {
			return -1L;
		}
		return (Long) results.get(0);
	}

	@Override
	public boolean isParTaskInsFiled(Long insId) {
		int status = BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst").getInt("ptstatus");
		// Only FAILED and REPULSE count as archived; every other status, including PROCESSING,
		// returns false.
		if (FlowInstEnum.FAILED.getValue() == status || FlowInstEnum.REPULSE.getValue() == status) {
			return true;
		}
		return false;
	}

	@Override
	public Long getFlowIdWithInsId(Long insId) throws KDException {
		// The existence check makes a missing instance surface as a KDException with a readable
		// message rather than failing on the load below.
		if (!QueryServiceHelper.exists("task_partaskinst", insId)) {
			throw new KDException(ResManager.loadKDString("多级任务实例不存在", "ParTaskFlowInstServiceImpl_0", "ssc-task-common", new Object[0]));
		}
		return BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst").getLong("flowcode.id");
	}

	private Long saveIns(Long sscid, Long billtype, String billId, Long flowCode, Long workflowId) {
		Object[] result = null;
		try {

			//创建一条全新的对象
			DynamicObject saveIns = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
			// 设置属性值
			saveIns.set("sscid", sscid);

			saveIns.set("billtype", billtype);

			saveIns.set("billid", billId);

			saveIns.set("flowcode", flowCode);

			saveIns.set("workflowid", workflowId);

			String billTypeName = BusinessDataServiceHelper.loadSingle(billtype, "task_taskbill").getString("bindbill.name");
			if (billTypeName == null) {
				billTypeName = "";
			}
			// Example: task type name Expense, bill 1001 and flow 5 give Expense-1001SSC5; a null
			// name gives -1001SSC5.
			saveIns.set("subject", billTypeName + "-" + billId + "SSC" + flowCode);

			saveIns.set("ptstarttime", new Date());

			saveIns.set("ptstatus", FlowInstEnum.PROCESSING.getValue());

			//保存并行任务实例记录
			result = SaveServiceHelper.save(new DynamicObject[] { saveIns });
		} catch (Exception e) {
			// Any failure while building or saving the instance is logged and reported as -1
			// instead of an id.
			log.error("创建并行任务实例并写库异常：" + e.getMessage(), e);
			return -1L;
		}
		// The first element of the save result is the stored instance, whose primary key is
		// returned.
		DynamicObject insInfo = (DynamicObject) result[0];

		return (Long) insInfo.getPkValue();
	}

}
