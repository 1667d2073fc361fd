/*
 * Flattens a bill with an applying company and an entries collection into plain maps for the EAS
 * side. process adds the company id to a set the caller passes in. getOpinion puts the first
 * entry's expense type id into a map the caller passes in, under "fieldKey". pack turns each entry
 * into a string map and sums the approved amounts. No method writes back to the bill.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EASChannelAccountBillHandler extends EASTaskBillHandler {

    @Override
    public void process(DynamicObject dataEntity, Set<Long> costcompany) {
        DynamicObject company = dataEntity.getDynamicObject("company");// 申请公司
        // A missing company or an id of zero or below leaves the set unchanged, and a repeated id
        // is absorbed because the target is a set.
        if (company == null || company.getLong("id") <= 0) {
            return;
        }
        costcompany.add(company.getLong("id"));
    }

    @Override
    public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
        // 取到分录
        DynamicObjectCollection dataCc = dataEntity.getDynamicObjectCollection("entries");
        // A bill without entries leaves opinionMap untouched, so callers cannot count on
        // "fieldKey" being present.
        if (dataCc == null || dataCc.size() == 0) {
            return;
        }
        // 分录第一条数据
        DynamicObject dataDb = dataCc.get(0);
        // 取到费用类型
        Long expenseTypeId = dataDb.getLong("expensetype_Id");
        opinionMap.put("fieldKey", expenseTypeId);
    }

    public Map<String, Object> pack(DynamicObject billData, boolean isPass) {
        Map<String, Object> bizData = new HashMap<>();

        DynamicObjectCollection entries = (DynamicObjectCollection) billData.get("entries");
        List<Map<String, Object>> entryList = new ArrayList<>();
        BigDecimal amountApproved = new BigDecimal("0");
        // Amounts are added as BigDecimal, so the total stays exact: entries of 10.50 and 2.25
        // give a header value of "12.75".
        for (DynamicObject d : entries) {
            Map<String, Object> entryData = new HashMap<>();
            entryData.put("amountApproved", d.get("amountapproved").toString());
            entryData.put("purpose", d.get("purpose").toString());


            // 填写费用项目数据
            if (d.get("expensetype.id") != null) {
                // Inside this branch "id" is always put, while "name" and "number" are added only
                // when non-null.
                Map<String, String> expensetype = new HashMap<>();
                String expensetypeId = (String) d.get("expensetype.easid");
                expensetype.put("id", expensetypeId);

                Object nameobj = d.get("expensetype.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    expensetype.put("name", expensetypeName);
                }

                Object numberobj = d.get("expensetype.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    expensetype.put("number", expensetypeNumber);
                }

                entryData.put("expenseType", expensetype);
            }

            amountApproved = amountApproved.add(d.getBigDecimal("amountapproved"));

            entryList.add(entryData);
        }
        // The total and every per-entry amount are sent as strings, not as numbers.
        bizData.put("amountApproved", amountApproved.toString());
        bizData.put("entrys", entryList);

        return bizData;
    }

    /**
     * Performs no checks, so every bill passes whatever the isPass flag is.
     */
    public void validate(DynamicObject billData, boolean isPass) {
    }

}
