package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 字段分类
 *
 */
public class FieldTypeConsts {
  /** 文本 */
  public static final String TEXT = "Text";
  /** 超长文本 */
  public static final String LARGETEXT = "LargeText";
  /** 多语言文本 */
  public static final String MULILANGTEXT = "MuliLangText";
  /** 多行文本 */
  public static final String TEXTAREA = "TextArea";
  /** 单据编号 */
  public static final String BILLNO = "BillNo";

  /** 小数 */
  public static final String DECIMAL = "Decimal";
  /** 整数 */
  public static final String INTEGER = "Integer";
  /** 大整数 */
  public static final String BIGINTEGER = "BigInt";
  /** 金额 */
  public static final String AMOUNT = "Amount";
  /** 价格 */
  public static final String PRICE = "Price";
  /** 数量 */
  public static final String QTY = "Qty";

  /** 日期时间 */
  public static final String DATETIME = "DateTime";
  /** 日期 */
  public static final String DATE = "Date";
  /** 创建日期 */
  public static final String CREATEDATE = "CreateDate";
  /** 修改日期 */
  public static final String MODIFYDATE = "ModifyDate";
  /** 日期范围 */
  public static final String DATERANGE = "DateRange";

  /** 时间 */
  public static final String TIME = "Time";
  /** 时间段 */
  public static final String TIMERANGE = "TimeRange";

  /** 复选框 */
  public static final String CHECKBOX = "CheckBox";

  /** 组合 */
  public static final String COMBO = "Combo";
  /** 多选组合 */
  public static final String MULCOMBO = "MulCombo";
  /** 单据状态 */
  public static final String BILLSTATUS = "BillStatus";

  /** 基础资料 */
  public static final String BASEDATA = "Basedata";

  /** 人员， F7 */
  public static final String USER = "User";
  /** 组织，F7 */
  public static final String ORG = "Org";
  /** 修改人 */
  public static final String MODIFIER = "Modifier";
  /** 创建人 */
  public static final String CREATER = "Creater";
  /** 币别 */
  public static final String CURRENCY = "Currency";
  /** 会计科目 */
  public static final String ACCOUNT = "Account";
  /** 客户 */
  public static final String CUSTOMER = "Customer";
  /** 供应商 */
  public static final String SUPPLIER = "Supplier";
  /** 物料 */
  public static final String MATERIEL = "Materiel";
  /** 单位 */
  public static final String UNIT = "Unit";
  /** 辅助资料 */
  public static final String ASSISTANT = "Assistant";

}
