package kd.ssc.task.business.workbill.fieldcfg;

/**
 * 币别字段配置
 *
 *
 */
public class CurrencyFieldCfg extends BasedataFieldCfg {

}
