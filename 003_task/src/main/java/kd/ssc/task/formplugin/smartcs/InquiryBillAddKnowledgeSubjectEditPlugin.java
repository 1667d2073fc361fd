/*
 * When this form closes with a nonzero id, it hands the sub-category id back to the parent,
 * together with the row index that the parent cached before opening it.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * @description 问题知识添加子范畴添加模态框插件类
 */
public class InquiryBillAddKnowledgeSubjectEditPlugin extends AbstractBillPlugIn {

    //点击的行的索引
    private static final String CACHEKEY_CLICKROW_INDEX = "clickRow_index";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel dataModel = this.getModel();

        //知识库子范畴ID
        Object pkId = dataModel.getValue("id");
        if (pkId != null && Long.parseLong(pkId.toString()) != 0L) {
            // Read from the parent's page cache rather than this form's parameters, so the parent
            // must have stored clickRow_index and a parent view must exist.
            String rowIndex = this.getView().getParentView().getPageCache().get(CACHEKEY_CLICKROW_INDEX);

            Map<String, Object> returnDatas = new HashMap<String, Object>();
            returnDatas.put("pkId", pkId);
            returnDatas.put("rowIndex", rowIndex);
            this.getView().returnDataToParent(returnDatas);
        }
    }
}
