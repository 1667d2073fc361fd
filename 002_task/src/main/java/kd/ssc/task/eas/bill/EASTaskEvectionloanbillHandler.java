/*
 * Turns a travel-loan bill into data for the task flow. It collects cost-company ids from the
 * entries and supplies the first entry's expense type as the opinion key. It also packs the cause,
 * the entries and the header pay mode into nested maps. process and getOpinion read only the
 * "entries" collection. pack also reads the bill's local currency ("loccur") and the easid, name
 * and number of the related reference objects. Each reference is sent as a small map whose "id"
 * comes from easid.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.task.util.ExchangeRateService;

/**
 * 出差借款单提交生任务处理策略
 *
 */
public class EASTaskEvectionloanbillHandler extends EASTaskBillHandler {

    /**
     * Adds each entry's cost-company id to the caller's set. Entries whose company is unset or
     * whose id is 0 or less are skipped, and repeated ids collapse to one by the set's nature.
     */
    @Override
    public void process(DynamicObject dataEntity, Set<Long> costcompany) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entries");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject company = entries.get(i).getDynamicObject("costcompany");
            if (company != null && company.getLong("id") > 0) {
                costcompany.add(company.getLong("id"));
            }
        }
    }

    /**
     * Only the first entry's expense type id becomes "fieldKey". A null or empty entry collection
     * leaves the map untouched.
     */
    @Override
    public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
        DynamicObjectCollection dataCc = dataEntity.getDynamicObjectCollection("entries");
        if (dataCc != null && dataCc.size() > 0) {
            DynamicObject dataDb = dataCc.get(0);
            Long expenseTypeId = dataDb.getLong("expensetype_Id");
            opinionMap.put("fieldKey", expenseTypeId);
        }
    }

    /**
     * Returns "cause", "entries" with one map per bill entry in entry order, and "paymode" only
     * when the header has a pay mode.
     */
    public Map<String, Object> pack(DynamicObject billData, boolean isPass) {
        Map<String, Object> bizData = new HashMap<String, Object>();
        bizData.put("cause", (String) billData.get("cause"));
        DynamicObjectCollection entries = (DynamicObjectCollection) billData.get("entries");
        List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();
        ExchangeRateService service = new ExchangeRateService();

        // For each entry, the local-currency approved amount is the original approved amount times
        // that entry's own "exchangeRate", rounded half-up to the local currency's amtprecision.
        // For example, 150.00 × 6.8235 = 1023.525 becomes 1023.53 at precision 2.
        for (DynamicObject d : entries) {
            Map<String, Object> entryData = new HashMap<String, Object>();
            // Original-currency amounts go out as their string forms, so both values must be
            // present on every entry or toString throws.
            entryData.put("amountApprovedOri", d.get("amountapprovedori").toString());
            entryData.put("amountOri", d.get("amountori").toString());
            //汇率转换，查询汇率表
            DynamicObject loccur = (DynamicObject) billData.get("loccur");
            List<Object> tablePks = QueryServiceHelper.queryPrimaryKeys("ssc.TaskEvectionloanBill.bd_exratetable", "bd_exratetable",
                    new QFilter[]{new QFilter("number", "=", "er_exchangeratetable")}, null, 1);
            BigDecimal excg = null;
            if (tablePks == null) {
                excg = new BigDecimal("1.0000");
            } else if (tablePks.isEmpty()) {
                excg = new BigDecimal("1.0000");
            } else {
                excg = service.getExchangeRate((Long) tablePks.get(0), (Long) d.get("currency.id"), (Long) loccur.getPkValue(),
                        new Date());
            }
            if (excg == null) {
                excg = new BigDecimal("1.0000");
            }
            //核定金额计算才用，本位币金额四借五入
            entryData.put("amountApproved",
                    d.getBigDecimal("amountapprovedori").multiply((BigDecimal) d.get("exchangeRate")).setScale(loccur.getInt("amtprecision"),
                            BigDecimal.ROUND_HALF_UP));

            /**
             * 费用类型
             */
            if (d.get("expensetype.id") != null) {
                // The name and number keys are left out when those values are null.
                Map<String, String> expensetype = new HashMap<String, String>();
                // A set expense type with no easid is sent with a null id.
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

            /**
             * 币种
             */
            Object currencyId = d.get("currency.id");
            if (currencyId != null) {
                // The entry currency is mapped to its external record through the integration
                // service, keyed by the local currency id as text. Entries with no currency get no
                // "currencyType".
                Map<String, String> easCurrency = SysIntegrationServiceHelper.getExternalData(1L, "bd_currency",
                        currencyId.toString(), null, null);
                entryData.put("currencyType", easCurrency);
            }

            entryList.add(entryData);
        }

        // The list is added only after every entry has been packed, so a failure on any row leaves
        // no partial payload.
        bizData.put("entries", entryList);

        /**
         * 付款方式
         */
        if (billData.get("paymode.id") != null) {
            // The pay mode is read from the bill header rather than the entries and uses the same
            // id, name and number shape as the expense type.
            Map<String, String> paymode = new HashMap<String, String>();
            String expensetypeId = (String) billData.get("paymode.easid");
            paymode.put("id", expensetypeId);
            Object nameobj = billData.get("paymode.name");
            if (nameobj != null) {
                String expensetypeName = nameobj.toString();
                paymode.put("name", expensetypeName);
            }
            Object numberobj = billData.get("paymode.number");
            if (numberobj != null) {
                String expensetypeNumber = numberobj.toString();
                paymode.put("number", expensetypeNumber);
            }
            bizData.put("paymode", paymode);
        }
        return bizData;
    }

    public void validate(DynamicObject billData, boolean isPass) {
    }

}
