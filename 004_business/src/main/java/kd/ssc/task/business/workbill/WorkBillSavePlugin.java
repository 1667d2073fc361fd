/*
 * Runs after the save operation's transaction and builds a bill form model for each work bill that
 * was saved successfully. First it resolves an extension app id from the "ssc" business app record
 * through ExtAppUtil. If that id is empty, it appends a validation error to the operation result's
 * error list and builds nothing. Otherwise, for each successfully saved bill, it creates a
 * WorkBillConfigDTO from that bill and passes it to BillFormModelBuilder.
 */
package kd.ssc.task.business.workbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.workbill.builder.BillFormModelBuilder;
import kd.ssc.task.business.workbill.builder.WorkBillConfigDTOBuilder;

/**
 * 后台操作插件：操作事务提交后，为成功保存的工单构建单据模型。
 */
public class WorkBillSavePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Object> successPkIds = getOperationResult().getSuccessPkIds();
		List<ValidateResult> validateResults = operationResult.getValidateResult().getValidateErrors();


		String bizAppId = getExtBizAppId();
		if (StringUtils.isEmpty(bizAppId)) {
			ValidationErrorInfo info = new ValidationErrorInfo("", null, 0, 0, "errorcode_001", "", "创建扩展应用错误",
					ErrorLevel.Error);
			ValidateResult validateResult = new ValidateResult();
			validateResult.addErrorInfo(info);
			validateResults.add(validateResult);
			return;
		}


		for (DynamicObject workBill : dataEntities) {
			// Bills whose primary key is not among the successful ids are skipped, so a bill that
			// failed to save never gets a model.
			if (successPkIds.contains(workBill.getPkValue())) {
				WorkBillConfigDTO workBillConfigDTO = WorkBillConfigDTOBuilder.createWorkBillConfigDTO(bizAppId,
						workBill);
				BillFormModelBuilder billModelBuilder = new BillFormModelBuilder(workBillConfigDTO);
				billModelBuilder.createBillFormModel();
			}
		}

	}

	/**
	 * Loads the business app record numbered "ssc", reads its bizcloud and id values, and passes
	 * both to ExtAppUtil.getExtApp to obtain the extension app id.
	 */
	private String getExtBizAppId() {
		QFilter numberFilter = new QFilter("number", "=", "ssc");
		DynamicObject metaInfo = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "fid,bizcloud,number", new QFilter[] {numberFilter});
		String bizCloudId = metaInfo.getString("bizcloud");
		String bizAppId = metaInfo.getString("id");
		return ExtAppUtil.getExtApp(bizCloudId,bizAppId);
	}
}
