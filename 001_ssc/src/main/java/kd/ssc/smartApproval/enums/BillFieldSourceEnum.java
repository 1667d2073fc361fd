/*
 * Catalogs the source fields of a business bill, each with a string code, a stored field name, a
 * mapped or unmapped tag and a localized label. Three static lookups resolve a constant or its
 * label from the code, the field name or the label text. Each lookup scans values() in declaration
 * order and returns null when nothing matches. Only the first four constants are tagged Mapped.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 业务单据来源字段
 * */
public enum BillFieldSourceEnum {

    /**
     * Codes run from "0" to "30" in declaration order, one per constant, so
     * getBillFieldSource("3") returns fid.
     */
    fmoney("0","fmoney", BillFieldMappedTypeEnum.Mapped,new MultiLangEnumBridge("报销金额","BillFieldSourceEnum_0","ssc-task-common")),
    ffeetype("1","ffeetype",BillFieldMappedTypeEnum.Mapped,new MultiLangEnumBridge("业务类型","BillFieldSourceEnum_1","ssc-task-common")),
    fisneedimage("2","fisneedimage",BillFieldMappedTypeEnum.Mapped,new MultiLangEnumBridge("是否需要影像上传","BillFieldSourceEnum_2","ssc-task-common")),
    fid("3","fid",BillFieldMappedTypeEnum.Mapped,new MultiLangEnumBridge("任务id","BillFieldSourceEnum_3","ssc-task-common")),
    fbilltypeid("4","fbilltypeid",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("业务单据","BillFieldSourceEnum_4","ssc-task-common")),
    forgid("5","forgid",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("组织","BillFieldSourceEnum_5","ssc-task-common")),
    fsscid("6","fsscid",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("共享中心","BillFieldSourceEnum_6","ssc-task-common")),
    fimageok("7","fimageok",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("影像是否OK","BillFieldSourceEnum_7","ssc-task-common")),
    fcreatorid("8","fcreatorid",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("创建人","BillFieldSourceEnum_8","ssc-task-common")),
    fcreatetime("9","fcreatetime",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("创建时间","BillFieldSourceEnum_9","ssc-task-common")),
    frecordtype("10","frecordtype",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("单据类型","BillFieldSourceEnum_10","ssc-task-common")),
    fcreditlevel("11","fcreditlevel",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("信用等级","BillFieldSourceEnum_11","ssc-task-common")),
    fcreditvalue("12","fcreditvalue",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("信用分数","BillFieldSourceEnum_12","ssc-task-common")),
    fuser("13","fuser",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("用户","BillFieldSourceEnum_13","ssc-task-common")),
    funqualifiedtotalnum("14","funqualifiedtotalnum",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("总不合格次数","BillFieldSourceEnum_14","ssc-task-common")),
    fyzjimported("15","fyzjimported",BillFieldMappedTypeEnum.UnMapped, new MultiLangEnumBridge("是否云之家同步","BillFieldSourceEnum_15","ssc-task-common")),
    forgpatternid("16","forgpatternid",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("组织形态","BillFieldSourceEnum_16","ssc-task-common")),
    fispurchase("17","fispurchase",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("是否采购组织","BillFieldSourceEnum_17","ssc-task-common")),
    fissale("18","fissale",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("是否销售组织","BillFieldSourceEnum_18","ssc-task-common")),
    fisinventory("19","fisinventory",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("是否库存组织","BillFieldSourceEnum_19","ssc-task-common")),
    fisaccounting("20","fisaccounting",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("是否核算组织","BillFieldSourceEnum_20","ssc-task-common")),
    fcreatetime_org("21","fcreatetime_org",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("组织创建时间","BillFieldSourceEnum_21","ssc-task-common")),
    fisbizorg("22","fisbizorg",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("业务组织","BillFieldSourceEnum_22","ssc-task-common")),
    fgender("23","fgender",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("性别","BillFieldSourceEnum_23","ssc-task-common")),
    fusertype("24","fusertype",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("人员类型","BillFieldSourceEnum_24","ssc-task-common")),
    fcreatetime_user("25","fcreatetime_user",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("用户创建时间","BillFieldSourceEnum_25","ssc-task-common")),
    fstate("26","fstate",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("最终状态","BillFieldSourceEnum_26","ssc-task-common")),
    withdrawal("27","fwithdrawal",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("批退原因","BillFieldSourceEnum_27","ssc-task-common")),
    breakrule("28","fbreakrule",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("通过但有问题项","BillFieldSourceEnum_28","ssc-task-common")),
    operation("29","foperation",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("不通过的操作类型","BillFieldSourceEnum_29","ssc-task-common")),
    ruleresult("30","fruleresult",BillFieldMappedTypeEnum.UnMapped,new MultiLangEnumBridge("智能数据洞察检查结果","BillFieldSourceEnum_30","ssc-task-common"));




    private String value ;
    /**
     * This is the column name that getBillFieldSourceName matches. It equals the constant name for
     * codes "0" to "26", while the last four constants store their name with an f prefix, for
     * example withdrawal stores fwithdrawal.
     */
    private String fieldName;
    private BillFieldMappedTypeEnum mappedType;

    /**
     * The null initializer is always replaced, because the constructor assigns the argument after
     * field initializers run.
     */
    private MultiLangEnumBridge bridge=null;

    private  BillFieldSourceEnum(String value,String fieldName,BillFieldMappedTypeEnum mappedType, MultiLangEnumBridge bridge){
        this.value = value;
        this.fieldName = fieldName;
        this.mappedType = mappedType;
        this.bridge = bridge;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
    public String getValue(){
        return this.value;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns Mapped only for fmoney, ffeetype, fisneedimage and fid, and every other constant is
     * UnMapped.
     */
    public BillFieldMappedTypeEnum getMappedType(){return this.mappedType ;}

    /**
     * The label comes from bridge.loadKDString at call time. It is the same text that
     * getBillFieldSourceName returns and that getBillFieldSourceByName matches.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Compares the code through getValue().equals, so a null or unknown code falls through to
     * null. Codes are unique, so at most one constant can match.
     */
    public static BillFieldSourceEnum getBillFieldSource(String value){
        for(BillFieldSourceEnum fieldSource : BillFieldSourceEnum.values()){
            if (fieldSource.getValue().equals(value)){
                return fieldSource;
            }
        }
        return  null;
    }

    /**
     * 根据字段名称获取枚举名称
     *
     * @param fieldName 字段名称
     * @return 字段在枚举中的描述
     */
    public static String getBillFieldSourceName(String fieldName){
        // Matches the stored field name, not the constant name, so "fwithdrawal" yields the
        // withdrawal label while "withdrawal" yields null. A null argument also yields null.
        for(BillFieldSourceEnum fieldSource : BillFieldSourceEnum.values()){
            if (fieldSource.getFieldName().equals(fieldName)){
                return  fieldSource.bridge.loadKDString();
            }
        }
        return  null;
    }

    /**
     * Works as the reverse of getBillFieldSourceName by comparing the argument with each label as
     * loadKDString returns it at call time, so the label of fmoney maps back to fmoney. A field
     * name such as "fmoney" does not match, and a null argument returns null because equals never
     * matches null.
     */
    public static BillFieldSourceEnum getBillFieldSourceByName(String fieldName){
        for(BillFieldSourceEnum fieldSource : BillFieldSourceEnum.values()){
            if (fieldSource.bridge.loadKDString().equals(fieldName)){
                return  fieldSource;
            }
        }
        return  null;
    }
}
