/*
 * Defines the statistics parameters used when calculating management indicators, each with a code,
 * a multilingual name and the table its data comes from. The static helpers expose all constants
 * in declaration order. They return them either as tree nodes or as code and name arrays that run
 * in parallel, so index i in getCodeArray and getNameArray refers to the same parameter.
 */
package kd.ssc.enums.achieve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 统计管理指标计算参数枚举
 *
 */
public enum TargetCalculateParEnum {

    /**
     * 任务处理数
     */
    TaskNum("tasknum", new MultiLangEnumBridge("任务处理数", "TargetCalculateParEnum_0", "ssc-task-common"),"ssc_workloadonline") ,
    /**
     * 任务标准工作量
     */
    StandardNum("standardnum", new MultiLangEnumBridge("任务标准工作量", "TargetCalculateParEnum_1", "ssc-task-common"),"ssc_workloadonline") ,
    /**
     * 质检次数
     */
    QualityCount("qualitycount", new MultiLangEnumBridge("质检次数", "TargetCalculateParEnum_2", "ssc-task-common"),"ssc_taskeffectquality") ,
    /**
     * 质检不合格次数
     */
    UnqualifiedCount("unqualifiedcount", new MultiLangEnumBridge("质检不合格次数", "TargetCalculateParEnum_3", "ssc-task-common"),"ssc_taskeffectquality") ,

    /**
     * 超期任务数
     */
    OverTasknum("overtasknum",new MultiLangEnumBridge("超期任务数", "TargetCalculateParEnum_4", "ssc-task-common"),"ssc_taskeffectquality"),

    /**
     * 在岗时长
     */
    OndutyTime("ondutytime",new MultiLangEnumBridge("在岗时长", "TargetCalculateParEnum_5", "ssc-task-common"),"ssc_userondutytime");



    /**
     * 编码
     */
    private String code;

    /**
     * 名称
     */
    private MultiLangEnumBridge bridge;

    /**
     * 对应库表
     */
    private String tableName;


    TargetCalculateParEnum(String code, MultiLangEnumBridge bridge, String tableName) {
        this.code = code;
        this.bridge = bridge;
        this.tableName = tableName;
    }



    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Not unique per constant: TaskNum and StandardNum both read ssc_workloadonline, and three
     * quality parameters share ssc_taskeffectquality.
     */
    public String getTableName() {
        return tableName;
    }


    /**
     * 获取枚举的所有树节点
     */
    public static List<TreeNode> getAllTreeNodes(){
        // The capacity of 8 only pre-sizes the list; it still grows if more constants are added.
        List<TreeNode> treeNodes = new ArrayList<>(8);
        for(TargetCalculateParEnum targetCalPar: TargetCalculateParEnum.values()){
            // The name is loaded through the bridge when this method runs, not when the enum is
            // initialized.
            TreeNode treeNode = new TreeNode("", targetCalPar.getCode(), targetCalPar.getBridge().loadKDString());
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * Built from values(), so its length always equals the number of constants (six here) and it
     * keeps their declaration order.
     */
    public static String[] getCodeArray(){
        TargetCalculateParEnum[] calPars = TargetCalculateParEnum.values();
        String[] codes = new String[calPars.length];
        for(int i = 0;i < calPars.length;i ++){
            codes[i] = calPars[i].getCode();
        }

        return codes;
    }

    public static String[] getNameArray(){
        TargetCalculateParEnum[] calPars = TargetCalculateParEnum.values();
        String[] names = new String[calPars.length];
        for(int i = 0;i < calPars.length;i ++){
            // Uses the same order as getCodeArray, so names[i] labels codes[i]; each name is
            // resolved at call time.
            names[i] = calPars[i].getBridge().loadKDString();
        }

        return names;
    }

}
