/*
 * Supplies the report grid's rows: it makes the area filter follow the knowledge's own area, then
 * groups QA log entries by knowledge, area and subject, counting asks and the satisfied ones. The
 * column names it outputs are the ones the form plugin reads for the satisfaction percentage and
 * the subject ring.
 */
package kd.ssc.task.formplugin.smartcs.rpt;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 知识问答
 */
public class RptKnowledgeQAQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {

        // 过滤信息
        FilterInfo filter = queryParam.getFilter();

        // 领域过滤条件改为按知识所属领域过滤
        List<QFilter> qFilters = filter.getQFilters();
        qFilters.forEach(p -> {
            if ("area.id".equals(p.getProperty())) {
                // The filter is moved to the area of the asked knowledge record.
                p.__setProperty("knowledge.area.id");
            }
        });

        String algoKey = this.getClass() + ".query()";
        String selFields = "id,knowledge,knowledge.area knowlarea,knowledge.group.name subject,feedback";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "som_knowledge_qa_log",
                selFields,
                qFilters.toArray(new QFilter[qFilters.size()]),
                null);
        // A feedback value below 2 counts as satisfied and anything else as not satisfied, and
        // satisfynum is asks minus the unsatisfied ones. Example: feedback 0, 1, 2, 2, 1 gives 5
        // asks, 2 unsatisfied and 3 satisfied. Rows are ordered by ask count, then by satisfied
        // count.
        DataSet resultSet = dataSet.groupBy(new String[]{"knowledge", "knowlarea", "subject"})
                .count("asknum")
                // feedback 转为整数后比较
                .sum("case when cast(feedback as integer) < 2 then 0 else 1 end", "notsatisfynum")
                .finish()
                .select(new String[]{"knowledge", "knowlarea", "subject", "asknum", "asknum - notsatisfynum as satisfynum"})
                .orderBy(new String[]{"asknum desc", "satisfynum desc"});

        return resultSet;
    }


}
