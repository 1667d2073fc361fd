/*
 * Holds constants and localized captions shared by the report plugins: status codes, a date
 * separator, cache key names, and getters that each wrap a resource-loaded caption in a new
 * LocaleString.
 */
package kd.ssc.task.formplugin.rpt;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 报表常量类
 */
public class RptConstant
{
  /**
   * These codes are strings, so they must be compared with String equals against string values,
   * not against numbers.
   */
  public static final String AUDITPASS = "3";
  public static final String AUDITNOPASS = "4";
  public static final String BEATBACK = "6";
  public static final String DATE_SPLIT = "/";
  
  //**********************************Cache key
  
  public static final String CACHE_SOM_RPT_QUALITYCHECKPROGRESS = "CACHE_SOM_RPT_QUALITYCHECKPROGRESS";
  /**
   * Each cache key's value is its own name, so two keys can only clash if their names are the
   * same.
   */
  public static final String CACHE_SOM_RPT_QUALITYCHECK = "CACHE_SOM_RPT_QUALITYCHECK";
  
  /**
   * Every getter builds a new LocaleString on each call and loads its text through ResManager
   * under its own resource key in the ssc-task-formplugin project, so callers never share one
   * caption object.
   */
  public static LocaleString getTasktypeName()
  {
    return new LocaleString(ResManager.loadKDString("任务类型", "RptConstant_0", "ssc-task-formplugin"));
  }
  
  public static LocaleString getBillName(){
    return new LocaleString(ResManager.loadKDString("业务单据", "RptConstant_1", "ssc-task-formplugin"));
  }
  
  public static LocaleString getOrgName(){
    return new LocaleString(ResManager.loadKDString("组织", "RptConstant_2", "ssc-task-formplugin"));
  }
  
  public static LocaleString getHandlepersonName()
  {
    return new LocaleString(ResManager.loadKDString("处理人", "RptConstant_3", "ssc-task-formplugin"));
  }
  
  public static LocaleString getQualitycheckperson()
  {
    return new LocaleString(ResManager.loadKDString("质检员", "RptConstant_4", "ssc-task-formplugin"));
  }
  
  public static LocaleString getHandlepersonNumber()
  {
    return new LocaleString(ResManager.loadKDString("处理人工号", "RptConstant_5", "ssc-task-formplugin"));
  }
  public static LocaleString getTriptypeName()
  {
    return new LocaleString(ResManager.loadKDString("出差类型", "RptConstant_6", "ssc-task-formplugin"));
  }
  public static LocaleString getExpenseitemName()
  {
    return new LocaleString(ResManager.loadKDString("费用项目", "RptConstant_7", "ssc-task-formplugin"));
  }
}
