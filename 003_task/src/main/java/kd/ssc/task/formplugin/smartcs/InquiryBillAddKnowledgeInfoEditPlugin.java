/*
 * Fills a knowledge bill opened from a parent page using the custom parameters it was opened with,
 * then passes the record's key values back to the parent when it closes. afterBindData reads the
 * area, sub-category, question and reply values. It applies them only when srcWindow is
 * "dhc_knowledge_add", and what it applies depends on the operation. beforeClosed returns the id,
 * row index, area and sub-category ids, number and question to the parent only when the record's
 * id is nonzero.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 问题知识添加F7选择面板插件类
 */
public class InquiryBillAddKnowledgeInfoEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The casts require the caller to put Long and String values under these keys, otherwise a
        // ClassCastException is thrown.
        Long areaId = (Long) customParams.get("areaId");
        Long subjectId = (Long) customParams.get("subjectId");
        String questionDesc = (String) customParams.get("questionDesc");
        String questionReply = (String) customParams.get("questionReply");

        String srcWindow = (String) customParams.get("srcWindow");
        String operation = (String) customParams.get("operation");

        // Any other or missing source window leaves the bound data and the toolbar untouched.
        if (StringUtils.isNotBlank(srcWindow) && "dhc_knowledge_add".equals(srcWindow)) {
            IDataModel dataModel = this.getModel();

            // addNew copies the question and reply text as well as area and sub-category; edit
            // sets only area and sub-category and keeps the stored text; view only disables the
            // add-row and delete-row buttons; any other operation changes nothing.
            if ("addNew".equals(operation)) {
                //添加问题和答案
                dataModel.setValue("question", questionDesc);
                dataModel.setValue("answer", questionReply);

                //添加知识领域和子范畴
                dataModel.setValue("area", areaId);
                dataModel.setValue("group", subjectId);

                //隐藏保存并新增按钮
                this.getView().setVisible(Boolean.FALSE, "bar_saveandnew");
            } else if ("edit".equals(operation)) {
                //添加知识领域和子范畴
                dataModel.setValue("area", areaId);
                dataModel.setValue("group", subjectId);

                //隐藏保存并新增按钮
                this.getView().setVisible(Boolean.FALSE, "bar_saveandnew");
            } else if ("view".equals(operation)) {
                //禁用增行、删行按钮
                this.getView().setEnable(Boolean.FALSE, "addentry", "delentry");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel dataModel = this.getModel();

        //知识库ID
        Object pkId = dataModel.getValue("id");
        // A null or zero id means there is no record to report, so the parent receives no data
        // from this close.
        if (pkId != null && Long.parseLong(pkId.toString()) != 0L) {

            // Area and group must be filled whenever the id is nonzero, because get is called on
            // them directly.
            DynamicObject area = (DynamicObject) dataModel.getValue("area");
            DynamicObject subject = (DynamicObject) dataModel.getValue("group");

            Object areaId = area.get("id");
            Object subjectId = subject.get("id");
            //行的序号
            String rowIndex = (String) this.getView().getFormShowParameter().getCustomParam("rowIndex");
            //知识编号
            Object number = dataModel.getValue("number");
            //问题内容
            Object question = dataModel.getValue("question");

            Map<String, Object> returnDatas = new HashMap<String, Object>();
            returnDatas.put("pkId", pkId);
            returnDatas.put("rowIndex", rowIndex);
            returnDatas.put("areaId", areaId);
            returnDatas.put("subjectId", subjectId);
            returnDatas.put("number", number);
            returnDatas.put("question", question);

            //返回数据到父页面
            this.getView().returnDataToParent(returnDatas);
        }
    }
}
