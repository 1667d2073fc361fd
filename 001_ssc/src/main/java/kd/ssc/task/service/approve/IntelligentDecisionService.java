package kd.ssc.task.service.approve;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 *
 * 智能洞察
 *
 **/
public interface IntelligentDecisionService {


    /**
     * 智能洞察分析
     * @param taskId
     * @param invoRecognize
     * @param billDataEntity 业务单据数据
     * @param schemaList
     * @return
     */
    DecisionResult decisionAnalysis(Long taskId, String invoRecognize, DynamicObject billDataEntity,  List<String> schemaList);

}
