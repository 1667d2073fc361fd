/*
 * Packs a payment bill with a currency rate into EAS settlement data. process and getOpinion
 * mirror the other bill handlers: they collect the company id and record the first entry's expense
 * type. pack converts each entry's approved money into the local currency using the bill rate and
 * the local currency's precision. It keeps two totals, logs each converted amount and both totals,
 * and returns them with the entry maps under "settlementEntry".
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.eas.EASUtil;

public class EASPaymentBillHandler extends EASTaskBillHandler {

    private static final Log log = LogFactory.getLog(EASPaymentBillHandler.class);

    @Override
    public void process(DynamicObject dataEntity, Set<Long> costcompany) {
        DynamicObject company = dataEntity.getDynamicObject("company");// 申请公司
        // A null company or an id at or below zero is ignored, and duplicate ids merge in the set.
        if (company == null || company.getLong("id") <= 0) {
            return;
        }
        costcompany.add(company.getLong("id"));
    }

    @Override
    public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
        // 取到分录
        DynamicObjectCollection dataCc = dataEntity.getDynamicObjectCollection("entries");
        // Leaves opinionMap untouched when there are no entries.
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
        // The bill's "cause" field becomes the EAS subject.
        bizData.put("subject", (String) billData.get("cause"));

        DynamicObjectCollection entries = (DynamicObjectCollection) billData.get("entries");
        List<Map<String, Object>> entryList = new ArrayList<>();
        BigDecimal amountApprovedTotal = new BigDecimal("0");
        BigDecimal approvedTotalBCTotal = new BigDecimal("0");
        BigDecimal approvedMoneyBC = new BigDecimal("0");
        // Gives the precision for every converted amount, so "loccur" and "rate" must be set
        // whenever the bill has entries.
        DynamicObject loccur = (DynamicObject) billData.get("loccur");
        for (DynamicObject d : entries) {
            Map<String, Object> entryData = new HashMap<>();
            entryData.put("remark", d.get("purpose").toString());
            entryData.put("approvedMoney", d.get("approvedmoney").toString());
            // Converted amount = approved money × bill rate, rounded half up to the local
            // currency's precision. For example, 100.005 × 1 at precision 2 gives 100.01.
            approvedMoneyBC = ((BigDecimal) d.get("approvedmoney")).multiply((BigDecimal) billData.get("rate")).setScale(loccur.getInt("amtprecision"), RoundingMode.HALF_UP);
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("approvedTotal 分录核定金额（本位币）：").append(approvedMoneyBC);
            // One log line per entry, showing the rounded local-currency amount.
            log.info(logInfo.toString());

            entryData.put("approvedMoneyBC", approvedMoneyBC.toString());
            entryData.put("nottaxmoney", d.get("nottaxmoney").toString());
            entryData.put("taxrate", d.get("taxrate").toString());
            entryData.put("taxmoney", d.get("taxmoney").toString());

            // The id is always put in this branch, while "name" and "number" are put only when
            // non-null.
            if (d.get("expensetype.id")!=null){
                Map<String,String> expensetype  = new HashMap<>();
                String expensetypeId = (String) d.get("expensetype.easid");
                expensetype.put("id",expensetypeId);
                Object nameobj = d.get("expensetype.name");
                if(nameobj != null){
                    String  expensetypeName = nameobj.toString();
                    expensetype.put("name",expensetypeName);
                }
                Object numberobj = d.get("expensetype.number");
                if(numberobj != null){
                    String  expensetypeNumber = numberobj.toString();
                    expensetype.put("number",expensetypeNumber);
                }
                entryData.put("expenseType",expensetype);
            }

            // 产品类型：读取但不写入分录数据
            Object productTypeIdObject = d.get("producttype.id");
            if(null != productTypeIdObject){
                long projectpk = (Long)productTypeIdObject;
                EASUtil.getEASDataId("kd_producttype", projectpk);
                Object nameobj = d.get("producttype.name");
                if(nameobj != null){
                    nameobj.toString();
                }
                Object numberobj = d.get("producttype.number");
                if(numberobj != null){
                    numberobj.toString();
                }
            }

            // The local-currency total sums the already-rounded entry amounts instead of rounding
            // total × rate once. Two entries of 0.005 at rate 1 and precision 2 give 0.01 each, so
            // approvedTotalBC is 0.02 while approvedTotal is 0.010.
            amountApprovedTotal = amountApprovedTotal.add(d.getBigDecimal("approvedmoney"));
            approvedTotalBCTotal = approvedTotalBCTotal.add(approvedMoneyBC);
            entryList.add(entryData);
        }

        // Both totals are logged before they are put into the result.
        StringBuilder logInfo = new StringBuilder();
        logInfo.append("approvedTotal 核定总额：").append(amountApprovedTotal);
        log.info(logInfo.toString());
        logInfo = new StringBuilder();
        logInfo.append("approvedTotalBC 核定总额（本位币）：").append(approvedTotalBCTotal);
        log.info(logInfo.toString());

        bizData.put("approvedTotal", amountApprovedTotal.toString());
        bizData.put("approvedTotalBC", approvedTotalBCTotal.toString());
        // Unlike the account bill handlers, this one sends entries under "settlementEntry" and
        // totals under "approvedTotal" and "approvedTotalBC".
        bizData.put("settlementEntry", entryList);

        return bizData;
    }

    /**
     * No checks are performed.
     */
    public void validate(DynamicObject billData, boolean isPass) {
    }

}
