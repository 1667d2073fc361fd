/*
 * Embeds a child indicator form in this bill and writes manually entered values from that child
 * back into the bill's stored JSON on save or submit. openRuleView opens "som_monitorindex" inside
 * the "monitorindexsubflex" container, passing columnInfo and rowData from the JSON in
 * indicatortext_tag. It caches the child page id under "showPage", which beforeDoOperation needs
 * to reach the child model. That method merges the child's entry rows into rowData and stores the
 * full JSON in indicatortext_tag, with a copy cut to 255 characters in indicatortext. After a
 * submit the child form is opened again so it picks up the new bill status.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;

/**
 * @description 指标填报，
 */
public class ReportFormPlugin extends AbstractBillPlugIn {
	//填报对应模板值，作为标签保存起，用于后续查看
	@Override
	public void afterBindData(EventObject e) {
		// The tag holds a JSON object whose "columnInfo" and "rowData" entries are JSON strings;
		// when it is blank, the child form gets no column or row parameters.
		String indicatorInfo = (String)this.getModel().getValue("indicatortext_tag");
		openRuleView(indicatorInfo);
	}

	/**
	 * Acts only on save and submit. It cancels the operation when the child view cannot be found
	 * or has no entry rows, and lets it continue unchanged when the child is not loaded or the tag
	 * is empty.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IPageCache pageCache = this.getView().getPageCache();
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.equals("save",operateKey) || StringUtils.equals("submit",operateKey)) {
			String showPage = pageCache.get("showPage");
			// The page id comes from openRuleView; if the child was never shown the cached id
			// finds no view, so the operation is cancelled.
			IFormView view = this.getView().getView(showPage);
			if(Objects.isNull(view)){
				args.setCancel(true);
				return;
			}
			IDataModel model = view.getModel();
			boolean dataLoaded = model.isDataLoaded();
			// A child model that is not loaded leaves the stored tag as it is and lets the
			// operation go ahead.
			if (!dataLoaded) { //从填报标签 取值
				return;
			}
			DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
			if (CollectionUtils.isEmpty(dynamicObjects)) { //子页面没有数据，不允许提交
				args.setCancel(true);
				return;
			}
			Object indicatorTextTag = this.getModel().getValue("indicatortext_tag");
			if (ObjectUtils.isEmpty(indicatorTextTag)) { //无填报数据，不处理
				return;
			}
			// The values under "rowData" and "columnInfo" are JSON strings themselves, so each is
			// parsed a second time.
			Map<String,String> indicatorInfo = (Map<String, String>) SerializationUtils.fromJsonString(indicatorTextTag.toString(), Map.class);
			Map<String,String> rowData = (Map<String, String>) SerializationUtils.fromJsonString(indicatorInfo.get("rowData"), Map.class);
			List<Map<String, Object>> columnInfo = (List<Map<String, Object>>) SerializationUtils.fromJsonString(indicatorInfo.get("columnInfo"), List.class);
			// Keys each column by columnId to a pair of (columnNumber, columnType);
			// Collectors.toMap throws IllegalStateException if two columns share a columnId.
			Map<Object, Tuple2<String, String>> columnMap = columnInfo.stream()
					.collect(Collectors.toMap(m -> m.get("columnId"),
							m -> new Tuple2(m.get("columnNumber").toString(), m.get("columnType").toString())));
			for (DynamicObject dy : dynamicObjects) {
				// rowData is keyed by the row's "monitor" value, and each value is a JSON string
				// mapping columnId to that row's indicator value.
				Map<String,Object> indicators = (Map<String, Object>) SerializationUtils.fromJsonString(rowData.get(dy.get("monitor")), Map.class);
				//手工录入的数据，需手动设置值
				for (Map.Entry<Object,Tuple2<String,String>> entry : columnMap.entrySet()) {
					Object columnId = entry.getKey();
					Tuple2<String, String> tuple2 = entry.getValue();
					String number = tuple2.t1;
					String type = tuple2.t2;
					// Only manual columns are overwritten; other columns keep the values already
					// in rowData. For example, column id "c1" with number "f1" of the manual type
					// sets indicators["c1"] to the child row's "f1" field.
					if (!StringUtils.equals(IndicatorsTypeEnum.MANUAL.getType(),type)) { //非手工录入，不需要手动处理
						continue;
					}
					indicators.put(columnId.toString(), dy.getString(number));
					// rowData is serialized again after each column, so it always holds the latest
					// map for this monitor.
					rowData.put(dy.getString("monitor"), SerializationUtils.toJsonString(indicators));
				}
			}
			indicatorInfo.put("rowData",SerializationUtils.toJsonString(rowData));
			String info = SerializationUtils.toJsonString(indicatorInfo);
			this.getModel().setValue("indicatortext_tag",info);
			// indicatortext keeps at most the first 255 characters, while the full JSON stays in
			// the tag.
			this.getModel().setValue("indicatortext",info.length() > 255 ? info.substring(0,255) : info);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// After a submit, the child is reopened so the "reportStatus" it receives reflects the new
		// bill status.
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if(operateKey.equals("submit")){
            String indicatorInfo = (String)this.getModel().getValue("indicatortext_tag");
            openRuleView(indicatorInfo);
        }
	}

	/**
	 * Builds and shows the child form. The page id is cached before showForm so that later
	 * operations on this bill can look up the child view.
	 */
	private void openRuleView(String info){
		FormShowParameter paramEdit = new FormShowParameter();
		paramEdit.setFormId("som_monitorindex");
		paramEdit.getOpenStyle().setTargetKey("monitorindexsubflex");
		paramEdit.getOpenStyle().setShowType(ShowType.InContainer);
		//默认查询处理
		if (StringUtils.isNotBlank(info)) {
			Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(info, Map.class);
			paramEdit.setCustomParam("columnInfo", map.get("columnInfo"));
			paramEdit.setCustomParam("rowData", map.get("rowData"));
		}
		// Passed even when blank, so the child always receives a detailParams entry.
		paramEdit.setCustomParam("detailParams",info);
		//单据状态，用于控制数据填报 状态
		paramEdit.setCustomParam("reportStatus",(String)this.getModel().getValue("billstatus"));
		//页面缓冲
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put("showPage", paramEdit.getPageId());
		this.getView().showForm(paramEdit);
	}
}
