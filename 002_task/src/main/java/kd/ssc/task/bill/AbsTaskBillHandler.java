/*
 * Abstract base for bill handlers that restates every TaskBillHandler method as abstract and adds
 * no state or default behaviour, so a concrete subclass must implement all five methods itself.
 */
package kd.ssc.task.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据处理基类：各外部系统的处理类由此派生，按单据实现各方法。
 */
public abstract class AbsTaskBillHandler implements TaskBillHandler {

    @Override
    public abstract Map<String, String> getCompanyTax(String metadatatType, String bizdata);

    @Override
    public abstract Set<Long> getCompany(String metadatatType, String bizdata);

    /**
     * The declared return type is HashMap, not Map, so an override must return a HashMap or a
     * subclass of it.
     */
    @Override
    public abstract HashMap<String, Object> getOpinionField(String metadatatType, String bizdata);

    @Override
    public abstract void validate(DynamicObject billData, boolean isPass);

    @Override
    public abstract Map<String, Object> pack(DynamicObject billData, boolean isPass);
}
